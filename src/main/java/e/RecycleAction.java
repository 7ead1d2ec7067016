/*
 * A row leaving the screen stops loading its poster.
 */
package e;

import android.view.View;
import android.widget.AbsListView;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class RecycleAction implements AbsListView.RecyclerListener {
    public final MainActivity activity;
    public final int kind;

    public RecycleAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onMovedToScrapHeap(View view) {
        Object holder = view.getTag();
        // Only views tagged with a RowAdapter.Holder are handled; before startup has created the
        // poster cache, nothing is cancelled.
        if (activity.posterCache != null && holder instanceof RowAdapter.Holder) activity.posterCache.cancel(((RowAdapter.Holder) holder).image);
    }
}
