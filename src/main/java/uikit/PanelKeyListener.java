/*
 * D-pad moves between the live channel panel's lists: 0 groups, 1 channels, 2 the schedule.
 * Right on a channel opens its schedule; left on the schedule closes it.
 */
package uikit;

import android.view.KeyEvent;
import android.view.View;

import com.talvavel.tv.legacy.ui.LiveChannelPanel;

public final class PanelKeyListener implements View.OnKeyListener {
    public final LiveChannelPanel panel;
    public final int list;

    public PanelKeyListener(LiveChannelPanel panel, int list) {
        this.panel = panel;
        this.list = list;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        if (list == 0 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) return panel.channelList.requestFocus();
        if (list == 1 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) return panel.groupList.requestFocus();
        if (list == 1 && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            panel.showSchedule();
            return true;
        }
        return list == 2 && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && panel.closeSchedule();
    }
}
