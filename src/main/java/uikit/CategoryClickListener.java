/*
 * A section button of the live channel panel (直播, 点播, …) hands its title to the host.
 */
package uikit;

import android.view.View;

import com.talvavel.tv.legacy.ui.LiveChannelPanel;

public final class CategoryClickListener implements View.OnClickListener {
    public final LiveChannelPanel panel;
    public final String title;
    public final LiveChannelPanel.Listener listener;
    public final int kind;

    public CategoryClickListener(LiveChannelPanel panel, String title, LiveChannelPanel.Listener listener, int kind) {
        this.panel = panel;
        this.title = title;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onClick(View view) {
        listener.onSectionSelected(title);
    }
}
