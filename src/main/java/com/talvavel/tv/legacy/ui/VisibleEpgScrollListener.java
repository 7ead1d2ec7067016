/*
 * When the channel list stops scrolling, the EPG of the rows now on screen is requested.
 */
package com.talvavel.tv.legacy.ui;

import android.widget.AbsListView;

public final class VisibleEpgScrollListener implements AbsListView.OnScrollListener {
    public final LiveChannelPanel panel;

    public VisibleEpgScrollListener(LiveChannelPanel panel) {
        this.panel = panel;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) return;
        panel.removeCallbacks(panel.pendingRefresh);
        panel.postDelayed(panel.pendingRefresh, 200L);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
