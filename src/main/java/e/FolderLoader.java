/*
 * Poster pages of a catalog: 1 its favorites, 2 the children of a folder (series or season).
 */
package e;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Kind 1 ignores item and asks for the catalog's "favorites" list; any other kind lists the
 * children of item, the only place item is used.
 */
public final class FolderLoader implements PageLoader {
    public final MainActivity activity;
    public final String catalog;
    public final Models.Item item;
    public final int kind;

    public FolderLoader(MainActivity activity, String catalog, Models.Item item, int kind) {
        this.activity = activity;
        this.catalog = catalog;
        this.item = item;
        this.kind = kind;
    }

    @Override
    public PageState load(String title) throws Exception {
        // Both branches build the page through PageState.posters, so either result shows as a
        // poster grid; repository exceptions pass out through load's throws clause.
        if (kind == 1) return PageState.posters(activity, title, activity.repository.special(catalog, "favorites"));
        return PageState.posters(activity, title, activity.repository.children(catalog, item));
    }
}
