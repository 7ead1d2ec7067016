/*
 * The watch-history page of a catalog: what this box saved first, then the catalog's own history
 * of other items.
 */
package e;

import com.talvavel.tv.legacy.data.FavoritesStore;
import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;

public final class HistoryLoader implements PageLoader {
    public final MainActivity activity;
    public final String catalog;

    public HistoryLoader(MainActivity activity, String catalog) {
        this.activity = activity;
        this.catalog = catalog;
    }

    @Override
    public PageState load(String title) throws Exception {
        ArrayList<Models.Item> items = activity.filterItemsByCatalog(catalog);
        for (Models.Item remote : activity.repository.special(catalog, "history")) {
            boolean known = false;
            for (Models.Item local : items) known |= local.id.equals(remote.id);
            if (!known) items.add(remote);
        }
        return PageState.posters(activity, title, items);
    }
}
