/*
 * Rows of the settings panel: 1 the section names, 0 the entries of the chosen section with a
 * check mark on the current choice.
 */
package e;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Kind 1 lists the fixed SECTIONS; any other kind reads panel.entries on every call instead of
 * keeping a copy, so its rows follow whatever the panel holds at draw time.
 */
public final class MenuListAdapter extends BaseAdapter {
    /**
     * Nine section names; a row's index here is compared with panel.selectedSection to decide
     * which one is highlighted.
     */
    public static final String[] SECTIONS = {"\u7ebf\u8def\u9009\u62e9", "\u753b\u9762\u6bd4\u4f8b", "\u89e3\u7801\u65b9\u5f0f", "\u8d85\u65f6\u6362\u7ebf",
        "\u76f4\u64ad\u9891\u9053", "\u663e\u793a\u8bbe\u7f6e", "\u542f\u52a8\u4e0e\u9065\u63a7", "\u65ad\u7ebf\u91cd\u8fde", "\u5173\u4e8e\u4e0e\u66f4\u65b0"};
    public final SettingsPanel panel;
    public final int kind;

    public MenuListAdapter(SettingsPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        return kind == 1 ? SECTIONS.length : panel.entries.size();
    }

    @Override
    public Object getItem(int position) {
        return kind == 1 ? SECTIONS[position] : panel.entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are just positions, so they are stable only while the list stays the same.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled TextView is reused; anything else, null included, gets a new size-20 label,
        // and the 12 dp padding is reapplied in both cases.
        TextView row = convertView instanceof TextView ? (TextView) convertView : Styles.label(parent.getContext(), "", 20, Styles.textPrimary);
        int pad = Styles.dp(parent.getContext(), 12);
        row.setPadding(pad, pad, pad, pad);
        if (kind == 1) {
            row.setText(SECTIONS[position]);
            // Only the section whose index equals selectedSection gets the selected background.
            row.setBackgroundDrawable(Styles.tabBackground(parent.getContext(), position == panel.selectedSection));
        } else {
            MenuEntry entry = panel.entries.get(position);
            // A checked entry gets two spaces and a check mark appended plus the selected
            // background, so the current choice shows in both text and colour.
            row.setText(entry.title + (entry.checked ? "  \u2713" : ""));
            row.setBackgroundDrawable(Styles.tabBackground(parent.getContext(), entry.checked));
        }
        return row;
    }
}
