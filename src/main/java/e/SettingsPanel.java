/*
 * The right-hand settings panel: a section list and the entries of the chosen section, or, during
 * VOD, the entries alone. OK on an entry runs its action.
 */
package e;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds two lists side by side: sections on the left and, on the right, the entries field drawn by
 * entryAdapter. Moving the selection on the section list, or clicking a section, makes the
 * activity show that section, and the activity passes rows back through setEntries.
 * selectedSection and restoring gate the selection listener so that repeated or restoring
 * selection moves reload nothing.
 */
public final class SettingsPanel extends LinearLayout {
    public final PanelCallbacks callbacks;
    public final ListView sectionList;
    public final ListView entryList;
    public final MenuListAdapter entryAdapter;
    public final ArrayList<MenuEntry> entries = new ArrayList<>();
    public int selectedSection;
    public boolean restoring;
    public boolean actionsOnly;

    public SettingsPanel(Context context, PanelCallbacks callbacks) {
        super(context);
        this.callbacks = callbacks;
        setOrientation(HORIZONTAL);
        // Starts hidden; it shows only when other code changes its visibility.
        setVisibility(GONE);
        Styles.applyRole(this, "panel");
        sectionList = list(context);
        sectionList.setAdapter(new MenuListAdapter(this, 1));
        // The section column is 150 dp times the text scale, so it widens with larger text; -1
        // fills the height.
        addView(sectionList, new LayoutParams(panelWidth(), -1));
        entryList = list(context);
        entryAdapter = new MenuListAdapter(this, 0);
        entryList.setAdapter(entryAdapter);
        addView(entryList, new LayoutParams(Styles.dp(context, 260) , -1));
        sectionList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Ignores selection moves while restoring is set, and moves onto the section
                // already chosen, so the same section is not shown twice.
                if (restoring || position == selectedSection) return;
                selectedSection = position;
                ((MenuListAdapter) sectionList.getAdapter()).notifyDataSetChanged();
                // A selection move passes false while a click passes true, and the click path runs
                // even for the section already selected.
                callbacks.activity.showMenuSection(false, position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        sectionList.setOnItemClickListener((parent, view, position, id) -> {
            selectedSection = position;
            callbacks.activity.showMenuSection(true, position);
        });
        entryList.setOnItemClickListener((parent, view, position, id) -> {
            // A row without an action ignores OK.
            Runnable action = entries.get(position).action;
            if (action != null) action.run();
        });
    }

    public static ListView list(Context context) {
        ListView list = new ListView(context);
        list.setDivider(null);
        list.setItemsCanFocus(false);
        list.setSelector(android.R.color.transparent);
        return list;
    }

    public int panelWidth() {
        return (int) (Styles.dp(getContext(), 150) * Styles.textScale);
    }

    public void setEntries(List<MenuEntry> rows, boolean keepFocus) {
        // The old position is read before the list changes so that it can be restored afterwards.
        int selection = entryList.getSelectedItemPosition();
        entries.clear();
        entries.addAll(rows);
        entryAdapter.notifyDataSetChanged();
        if (!keepFocus) return;
        // Clamps the old position into the new list: old position 5 with 3 new entries gives 2,
        // and an empty list gives max(0, -1) = 0.
        entryList.setSelection(Math.max(0, Math.min(selection, entries.size() - 1)));
        entryList.requestFocus();
    }
}
