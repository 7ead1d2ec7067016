/*
 * What the live channel panel asks of the main screen: open a section, play a channel, close,
 * and load schedules (the open one first).
 */
package com.talvavel.tv.legacy.ui;

import com.talvavel.tv.legacy.data.Channel;

import java.util.List;

public final class LiveChannelCallbacks implements LiveChannelPanel.Listener {
    public final MainActivity activity;

    public LiveChannelCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSectionSelected(String section) {
        activity.hidePanels();
        activity.onMenuSelected(section);
    }

    @Override
    public void onChannelSelected(Channel channel) {
        activity.hidePanels();
        activity.tuneChannel(channel, 0, 1);
    }

    @Override
    public void onClose() {
        activity.hidePanels();
    }

    @Override
    public void onVisibleEpgRequested(List<Channel> visibleChannels) {
        for (Channel channel : visibleChannels) activity.fetchEpgIfNeeded(channel, false);
    }

    @Override
    public void onEpgRequested(Channel channel) {
        activity.fetchEpgIfNeeded(channel, true);
    }
}
