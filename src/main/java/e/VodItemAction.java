/*
 * A poster card opens its item's detail page, with the page's items as the playlist.
 */
package e;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.List;

public final class VodItemAction implements Runnable {
    public final MainActivity activity;
    public final Models.Item item;
    public final List<Models.Item> items;
    public final int kind;

    public VodItemAction(MainActivity activity, Models.Item item, List<Models.Item> items, int kind) {
        this.activity = activity;
        this.item = item;
        this.items = items;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.showVodDetail(item, items);
    }
}
