/*
 * One page (24 items) of a library, with a row for the next page when there is one.
 */
package e;

import com.talvavel.tv.legacy.data.ItemPage;
import com.talvavel.tv.legacy.data.LibraryInfo;
import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Loads the items of one library starting at offset and shows them as posters. When the repository
 * reports more items, it adds a row whose action opens the same library at page.nextOffset, so
 * each following page gets a loader of its own.
 */
public final class SeriesPageLoader implements PageLoader {
    public final MainActivity activity;
    public final String catalog;
    public final LibraryInfo series;
    public final int offset;

    public SeriesPageLoader(MainActivity activity, String catalog, LibraryInfo series, int offset) {
        this.activity = activity;
        this.catalog = catalog;
        this.series = series;
        this.offset = offset;
    }

    @Override
    public PageState load(String title) throws Exception {
        ItemPage page = activity.repository.items(catalog, series.id, offset);
        PageState state = PageState.posters(activity, title, page.items);
        if (page.hasMore) {
            // The next start point is the nextOffset the repository returned, not a value computed
            // here from offset.
            state.rows.add(new RowItem("\u4e0b\u4e00\u9875", "", "", () -> activity.showSeriesPage(series, page.nextOffset)));
        }
        return state;
    }
}
