/*
 * The search dialog's search button: keeps the words in the search history (newest first, ten at
 * most) and loads the results of the catalog chosen when the dialog opened.
 */
package e;

import android.content.DialogInterface;
import android.widget.EditText;

import com.talvavel.tv.legacy.data.JsonHelper;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * Serves as both the dialog's button listener and the page loader for its results. onClick stores
 * the trimmed query in the query field, updates the saved history and passes itself to
 * loadPageAsync. load later reads that same field, so the query must be set before loading starts.
 */
public final class SearchAction implements DialogInterface.OnClickListener, PageLoader {
    public final MainActivity activity;
    public final EditText input;
    public final String catalog;
    public String query = "";

    public SearchAction(MainActivity activity, EditText input, String catalog) {
        this.activity = activity;
        this.input = input;
        this.catalog = catalog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        query = input.getText().toString().trim();
        // An empty or all-space entry does nothing: the history is not touched and no page is
        // loaded.
        if (query.length() == 0) return;
        ArrayList<String> history = JsonHelper.parseStrings(activity.settings.prefs.getString("search_history", "[]"));
        // Removing before inserting at the front keeps each query once; for example, history [a,
        // b, c] with query b becomes [b, a, c].
        history.remove(query);
        history.add(0, query);
        while (history.size() > 10) history.remove(history.size() - 1);
        activity.settings.prefs.edit().putString("search_history", new JSONArray(history).toString()).apply();
        activity.loadPageAsync("\u641c\u7d22\uff1a" + query, true, this);
    }

    @Override
    public PageState load(String title) throws Exception {
        return PageState.posters(activity, title, activity.repository.search(catalog, query));
    }
}
