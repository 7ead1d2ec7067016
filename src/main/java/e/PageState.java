/*
 * A browsing page: title, subtitle and rows, shown as a list or a poster grid, with the scroll
 * position saved when it goes on the back stack.
 */
package e;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

public final class PageState {
    public final String title;
    public final String subtitle;
    public final ArrayList<RowItem> rows;
    public boolean posterMode;
    public int selection;
    public int firstVisible;
    public int firstTop;

    public PageState(String title, String subtitle, ArrayList<RowItem> rows) {
        this.title = title;
        this.subtitle = subtitle;
        this.rows = rows;
    }

    /**
     * A poster grid of catalog items.
     */
    public static PageState posters(MainActivity activity, String title, List<Models.Item> items) {
        PageState page = new PageState(title, items.size() + " \u9879 \u00b7 \u786e\u8ba4\u67e5\u770b\u8be6\u60c5", activity.buildVodCards(items));
        page.posterMode = true;
        return page;
    }
}
