/*
 * A channel row plays its channel from the first playable line.
 */
package e;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.ui.MainActivity;

public final class ChannelAction implements Runnable {
    public final MainActivity activity;
    public final Channel channel;
    public final int kind;

    public ChannelAction(MainActivity activity, Channel channel, int kind) {
        this.activity = activity;
        this.channel = channel;
        this.kind = kind;
    }

    @Override
    public void run() {
        activity.tuneChannel(channel, 0, 1);
    }
}
