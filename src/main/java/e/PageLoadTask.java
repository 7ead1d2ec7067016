/*
 * Runs a PageLoader on the I/O pool and shows its page, unless another page was requested since.
 * A failure shows a message page whose action loads the page again.
 */
package e;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class PageLoadTask implements Runnable {
    public final MainActivity activity;
    public final PageLoader loader;
    public final int requestId;
    public final String title;

    public PageLoadTask(MainActivity activity, PageLoader loader, int requestId, String title) {
        this.activity = activity;
        this.loader = loader;
        this.requestId = requestId;
        this.title = title;
    }

    @Override
    public void run() {
        try {
            PageState page = loader.load(title);
            activity.handler.post(() -> {
                if (requestId != activity.pageRequestId || activity.destroyed) return;
                loader.apply();
                activity.currentPage = page;
                activity.renderPage();
            });
        } catch (Exception failure) {
            activity.handler.post(() -> {
                if (requestId != activity.pageRequestId || activity.destroyed) return;
                activity.showMessage(title, MainActivity.errorMessage(failure), () -> activity.loadPageAsync(title, false, loader));
            });
        }
    }
}
