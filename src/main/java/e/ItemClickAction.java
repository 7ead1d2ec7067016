/*
 * OK on a row of the page list (0) or poster grid (1) runs the row's action.
 */
package e;

import android.view.View;
import android.widget.AdapterView;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class ItemClickAction implements AdapterView.OnItemClickListener {
    public final MainActivity activity;
    public final int kind;

    public ItemClickAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        RowItem row = (RowItem) parent.getAdapter().getItem(position);
        if (row != null && row.action != null) row.action.run();
    }
}
