/*
 * A click on a channel row of the live channel panel plays that channel.
 */
package uikit;

import android.view.View;
import android.widget.AdapterView;

import com.talvavel.tv.legacy.ui.LiveChannelPanel;

public final class ChannelClickListener implements AdapterView.OnItemClickListener {
    public final LiveChannelPanel panel;
    public final LiveChannelPanel.Listener listener;
    public final int kind;

    public ChannelClickListener(LiveChannelPanel panel, LiveChannelPanel.Listener listener, int kind) {
        this.panel = panel;
        this.listener = listener;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are checked against the list as it is now, so a click on a row that has since
        // gone is ignored.
        if (position >= 0 && position < panel.visibleChannels.size()) listener.onChannelSelected(panel.visibleChannels.get(position));
    }
}
