/*
 * Posted work of the live channel panel: 0 focuses the channel list once it is shown, 1 asks for
 * the EPG of the rows on screen.
 */
package uikit;

import com.talvavel.tv.legacy.ui.LiveChannelPanel;

public final class PanelTask implements Runnable {
    public final LiveChannelPanel panel;
    public final int kind;

    public PanelTask(LiveChannelPanel panel, int kind) {
        this.panel = panel;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) panel.channelList.requestFocus();
        panel.requestVisibleEpg();
    }
}
