/*
 * A sidebar tab opens its category.
 */
package e;

import android.view.View;

import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Forwards a click to the activity's onMenuSelected with the category given at construction.
 */
public final class TabAction implements View.OnClickListener {
    public final MainActivity activity;
    public final String category;
    public final int kind;

    public TabAction(MainActivity activity, String category, int kind) {
        this.activity = activity;
        this.category = category;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        activity.onMenuSelected(category);
    }
}
