/*
 * Hides a view once its minimum display time is over.
 */
package a;

import android.view.View;

public final class HideTask implements Runnable {
    public final View view;
    public final int kind;

    public HideTask(View view, int kind) {
        this.view = view;
        this.kind = kind;
    }

    @Override
    public void run() {
        view.setVisibility(View.GONE);
    }
}
