/*
 * A click on a group of the live channel panel selects it and moves on to its channels.
 */
package uikit;

import android.view.View;
import android.widget.AdapterView;

import com.talvavel.tv.legacy.ui.LiveChannelPanel;

public final class GroupClickListener implements AdapterView.OnItemClickListener {
    public final LiveChannelPanel panel;
    public final int kind;

    public GroupClickListener(LiveChannelPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        panel.selectGroup(position);
        panel.channelList.requestFocus();
    }
}
