/*
 * A line entry of the settings menu plays that line of the current channel.
 */
package b;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class IndexedAction implements Runnable {
    public final MainActivity activity;
    public final int index;
    public final int kind;

    public IndexedAction(MainActivity activity, int index, int kind) {
        this.activity = activity;
        this.index = index;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.currentChannel == null) return;
        activity.tuneChannel(activity.currentChannel, index, 0);
        activity.showMenuSection(true, 0);
    }
}
