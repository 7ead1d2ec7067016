/*
 * Rows of the live channel panel: 0 the visible channels with their current program, 1 the
 * groups, 2 the open schedule (or its status while it has no programs).
 */
package uikit;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import b.VersionGate;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.ui.LiveChannelPanel;

/**
 * The panel owns all row data and this adapter only reads it, so the panel must call
 * notifyDataSetChanged after it changes visibleChannels, groupKeys or the schedule.
 */
public final class ChannelAdapter extends BaseAdapter {
    public final LiveChannelPanel panel;
    public final int kind;

    public ChannelAdapter(LiveChannelPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public int getCount() {
        if (kind == 0) return panel.visibleChannels.size();
        if (kind == 1) return panel.groupKeys.size();
        Channel channel = panel.scheduleChannel;
        // With no schedule channel the list is empty. While the EPG loads or has no programs, one
        // status row stands in for them.
        return channel == null ? 0 : panel.epgLoading || channel.epg.isEmpty() ? 1 : channel.epg.size();
    }

    @Override
    public Object getItem(int position) {
        // Schedule rows have no item object.
        return kind == 0 ? panel.visibleChannels.get(position) : kind == 1 ? panel.groupKeys.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // One clock reading per row makes the current-program choice and the playing mark agree.
        long now = System.currentTimeMillis();
        if (kind == 0) {
            Channel channel = panel.visibleChannels.get(position);
            // When this yields no program, the subtitle falls back to the channel's EPG status
            // text.
            EpgProgram current = VersionGate.current(channel.epg, now);
            // Channels numbered 0 or less show only their name, for example "7  C" against "B".
            String title = (channel.number > 0 ? channel.number + "  " : "") + channel.name;
            return LiveChannelPanel.bindItemView(panel, convertView, title,
                    current == null ? LiveChannelPanel.epgStatusText(panel, channel) : current.title,
                    channel.id.equals(panel.selectedChannelId), false);
        }
        if (kind == 1) {
            return LiveChannelPanel.bindItemView(panel, convertView, panel.groupTitles.get(position), "",
                    panel.groupKeys.get(position).equals(panel.selectedGroup), false);
        }
        Channel channel = panel.scheduleChannel;
        // This matches the single-row case in getCount, so position is 0 here.
        if (panel.epgLoading || channel.epg.isEmpty()) {
            return LiveChannelPanel.bindItemView(panel, convertView, LiveChannelPanel.epgStatusText(panel, channel), "", false, true);
        }
        EpgProgram program = channel.epg.get(position);
        // Half-open interval: a program ending exactly at now is no longer marked as playing.
        boolean playing = program.startEpochMs <= now && now < program.endEpochMs;
        return LiveChannelPanel.bindItemView(panel, convertView, VersionGate.formatTime(program.startEpochMs) + "  " + program.title,
                "", playing, true);
    }
}
