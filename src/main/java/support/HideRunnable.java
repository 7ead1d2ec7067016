/*
 * Timers of a NoticeView; case 0 hides the notice when its lifetime is over.
 */
package support;

import com.talvavel.tv.legacy.notice.NoticeView;

public final class HideRunnable implements Runnable {
    private final NoticeView view;
    private final int action;

    public HideRunnable(NoticeView view, int action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public void run() {
        if (action == 0) view.hide();
    }
}
