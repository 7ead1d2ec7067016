/*
 * The column beside the pages of a VOD catalog: search, the library groups and the watch history;
 * a group opens the browse layer with its libraries, and a library opens its first page.
 */
package e;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import c.GroupIndex;

import com.talvavel.tv.legacy.data.LibraryInfo;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.List;

/**
 * Stacks two button layers inside a panel column. The list layer holds search, one button per
 * library group, then history; the browse layer holds one button per library of the current group.
 * setLibraries groups the libraries into groupIndex and rebuilds both layers. A group button
 * rebuilds the browse layer and switches to it, and a library button marks itself and opens page
 * 0. refresh repaints the highlights from groupIndex.currentGroup and selectedId, and showLayer
 * keeps exactly one layer visible.
 */
public final class SourceBar extends LinearLayout {
    public final MainActivity activity;
    public final PanelCallbacks callbacks;
    /**
     * Shared by every layer: the grouped libraries, the current group, the selected library id,
     * and the items that rebuild produces for the current group.
     */
    public final GroupIndex groupIndex = new GroupIndex();
    public final LinearLayout listLayer;
    public final LinearLayout browseLayer;
    /**
     * Tag of a button that each refresh tries to focus; an empty string means focus is left alone.
     */
    public String pendingFocus = "";
    public boolean browsing;

    public SourceBar(MainActivity activity, PanelCallbacks callbacks) {
        super(activity);
        this.activity = activity;
        this.callbacks = callbacks;
        setOrientation(VERTICAL);
        Styles.applyRole(this, "panel");
        listLayer = new LinearLayout(activity);
        listLayer.setOrientation(VERTICAL);
        addView(listLayer, new LayoutParams(-1, -2));
        browseLayer = new LinearLayout(activity);
        browseLayer.setOrientation(VERTICAL);
        browseLayer.setVisibility(GONE);
        addView(browseLayer, new LayoutParams(-1, -2));
        // Draws the list layer at once, so the search and history buttons exist before
        // setLibraries runs.
        rebuildGroups();
    }

    /**
     * The tag is how refresh and focus find a button: group buttons use "group:" plus the group
     * name, and library buttons use the library id.
     */
    public final TextView add(LinearLayout layer, String text, Object tag, View.OnClickListener listener) {
        TextView button = Styles.button(getContext(), text, listener);
        button.setTag(tag);
        LayoutParams params = new LayoutParams(-1, Styles.dp(getContext(), 44));
        params.topMargin = Styles.dp(getContext(), 4);
        layer.addView(button, params);
        return button;
    }

    public void setLibraries(List<LibraryInfo> libraries) {
        groupIndex.groups.clear();
        for (LibraryInfo library : libraries) {
            // The first library of a group creates that group's list, and later ones append to it;
            // an empty group string forms a group of its own.
            if (!groupIndex.groups.containsKey(library.group)) groupIndex.groups.put(library.group, new java.util.ArrayList<>());
            groupIndex.groups.get(library.group).add(library);
        }
        // The first key the map yields becomes the current group; with no libraries it is the
        // empty string.
        groupIndex.currentGroup = groupIndex.groups.isEmpty() ? "" : groupIndex.groups.keySet().iterator().next();
        groupIndex.selectedId = "";
        groupIndex.rebuild();
        rebuildGroups();
        rebuildItems();
        // New libraries always bring the list layer back, even while browsing.
        showLayer(false);
    }

    public void clearItems() {
        // An empty list leaves only the search and history buttons and an empty browse layer.
        setLibraries(new java.util.ArrayList<>());
    }

    public void rebuildGroups() {
        listLayer.removeAllViews();
        add(listLayer, "\u641c\u7d22\u5f71\u7247", "source-heading", view -> activity.showSearchDialog());
        for (String group : groupIndex.groups.keySet()) {
            add(listLayer, group.length() == 0 ? "\u5168\u90e8\u7247\u5e93" : group, "group:" + group, view -> {
                groupIndex.currentGroup = group;
                groupIndex.selectedId = "";
                groupIndex.rebuild();
                rebuildItems();
                showLayer(true);
                // Focus moves to the first library so the remote lands inside the layer just
                // shown; an empty group leaves focus where it was.
                if (browseLayer.getChildCount() > 0) browseLayer.getChildAt(0).requestFocus();
            });
        }
        add(listLayer, "\u89c2\u770b\u5386\u53f2", "source-history", view -> activity.openCategory("\u89c2\u770b\u5386\u53f2"));
        refresh();
    }

    public void rebuildItems() {
        browseLayer.removeAllViews();
        for (LibraryInfo library : groupIndex.items) {
            add(browseLayer, library.title.length() > 0 ? library.title : library.name, library.id, view -> {
                groupIndex.selectedId = library.id;
                refresh();
                activity.showSeriesPage(library, 0);
            });
        }
        refresh();
    }

    public final void showLayer(boolean browse) {
        browsing = browse;
        browseLayer.setVisibility(browse ? VISIBLE : GONE);
        listLayer.setVisibility(browse ? GONE : VISIBLE);
    }

    /**
     * Marks the chosen group and library, and moves focus to a pending target.
     */
    public void refresh() {
        for (int i = 0; i < listLayer.getChildCount(); i++) {
            View child = listLayer.getChildAt(i);
            // A list button is marked when its tag equals "group:" plus the current group, so the
            // search and history buttons are never marked.
            child.setBackgroundDrawable(Styles.tabBackground(getContext(), ("group:" + groupIndex.currentGroup).equals(child.getTag())));
        }
        for (int i = 0; i < browseLayer.getChildCount(); i++) {
            View child = browseLayer.getChildAt(i);
            child.setBackgroundDrawable(Styles.tabBackground(getContext(), groupIndex.selectedId.equals(child.getTag())));
        }
        // The pending target is focused again on every refresh until pendingFocus is cleared.
        if (pendingFocus.length() > 0) focus(pendingFocus);
    }

    public void focus(String tag) {
        View target = findViewWithTag(tag);
        // A tag with no matching view is ignored.
        if (target != null) target.requestFocus();
    }
}
