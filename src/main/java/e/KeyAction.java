/*
 * D-pad between the sidebar (0) and the page list (1) or poster grid (2): right leaves a tab for
 * the page, left at a row's start returns to the source bar or the current tab.
 */
package e;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class KeyAction implements View.OnKeyListener {
    public final MainActivity activity;
    public final int kind;

    public KeyAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (kind == 0) {
            if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) return false;
            if (activity.sourceBar.getVisibility() == View.VISIBLE) return activity.sourceBar.requestFocus();
            return (activity.currentPage != null && activity.currentPage.posterMode ? activity.posterGrid : activity.itemList).requestFocus();
        }
        if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT) return false;
        int position = ((AbsListView) view).getSelectedItemPosition();
        if (kind == 2 && position > 0 && position % 4 != 0) return false;
        if (activity.sourceBar.getVisibility() == View.VISIBLE) return activity.sourceBar.requestFocus();
        for (View tab : activity.tabButtons) {
            if (activity.currentSource.equals(tab.getTag())) return tab.requestFocus();
        }
        return activity.tabButtons.get(0).requestFocus();
    }
}
