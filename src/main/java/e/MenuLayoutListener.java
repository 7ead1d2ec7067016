/*
 * The clock moves with the settings panel's width, so each layout of the panel places it again.
 */
package e;

import android.view.View;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class MenuLayoutListener implements View.OnLayoutChangeListener {
    public final MainActivity activity;

    public MenuLayoutListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (right - left != oldRight - oldLeft) activity.updateClock();
    }
}
