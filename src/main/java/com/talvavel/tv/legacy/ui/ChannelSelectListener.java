/*
 * Moving the selection through the channels asks, after a short pause, for the EPG of the rows
 * on screen.
 */
package com.talvavel.tv.legacy.ui;

import android.view.View;
import android.widget.AdapterView;

public final class ChannelSelectListener implements AdapterView.OnItemSelectedListener {
    public final LiveChannelPanel panel;
    public final LiveChannelPanel.Listener listener;

    public ChannelSelectListener(LiveChannelPanel panel, LiveChannelPanel.Listener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        panel.removeCallbacks(panel.pendingRefresh);
        panel.postDelayed(panel.pendingRefresh, 300L);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
