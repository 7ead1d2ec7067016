/*
 * Loads the live channel page, then hands the channels to the screen and the channel panel and
 * tries autoplay. It also tells watch tracking whether the picture is playing.
 */
package e;

import b.VersionGate;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.ui.MainActivity;

import g.WatchTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * load fills the channels field and apply later publishes that same list to the activity and the
 * channel panel, so the field carries state from one call to the other.
 */
public final class LiveCallbacks implements PageLoader, WatchTracker.Source {
    public final MainActivity activity;
    /**
     * Starts as an empty list and is replaced wholesale by each load.
     */
    public List<Channel> channels = new ArrayList<>();

    public LiveCallbacks(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public PageState load(String title) throws Exception {
        channels = activity.repository.live(activity.config);
        ArrayList<RowItem> rows = new ArrayList<>();
        // One wall-clock reading serves the whole loop, so every row's current programme is judged
        // at the same instant.
        long now = System.currentTimeMillis();
        for (Channel channel : channels) {
            EpgProgram current = VersionGate.current(channel.epg, now);
            // A positive channel number prefixes the name with two spaces, and 0 or less shows the
            // name alone; channel 12 named "News" gives "12  News".
            rows.add(new RowItem((channel.number > 0 ? channel.number + "  " : "") + channel.name,
                    "\u6b63\u5728\u64ad\uff1a" + (current == null ? "\u6682\u65e0\u8282\u76ee\u4fe1\u606f" : current.title), "",
                    new ChannelAction(activity, channel, 0)));
        }
        return new PageState(title, channels.size() + " \u4e2a\u9891\u9053 \u00b7 \u786e\u8ba4\u64ad\u653e", rows);
    }

    @Override
    public void apply() {
        activity.channels = channels;
        // The panel gets the saved last_channel id, or an empty string when none was saved, before
        // autoStartLive runs.
        activity.channelPanel.setChannels(channels, activity.settings.prefs.getString("last_channel", ""));
        activity.autoStartLive();
    }

    @Override
    public boolean playing() {
        // With no player yet this reports not playing, so watch tracking can ask before playback
        // has ever started.
        return activity.player != null && activity.player.observedPlaying();
    }
}
