/*
 * The main screen's timers, menu rows and startup, one case each: 0 pause or play, 2 clear the
 * poster cache, 5 check for an update, 6 startup timeout, 7 stream retry, 8 autoplay check, 9 EPG
 * fetch, 10 hide the player controls, 11 device and version, 12 hide the panels, 13 tune the typed
 * number, 15 and 26 exit, 16 and 19 seek, 17 startup load, 18 and 25 refresh the authorization,
 * 20 schedule, 21 auto start, 22 last channel, 23 reconnect, 24 about, 27 restart, 28 channel
 * list, 29 decoder.
 */
package e;

import android.app.AlertDialog;
import android.os.Build;

import c.ServerSession;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgQueue;
import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.data.TvRepository;
import com.talvavel.tv.legacy.media.MediaProxy;
import com.talvavel.tv.legacy.media.TvPlayer;
import com.talvavel.tv.legacy.ui.MainActivity;
import com.talvavel.tv.legacy.update.Updater;

import core.ChannelLogoProvider;

import a.BackgroundLoader;

import d.PushClient;

import g.AnchoredClock;
import g.ClockSource;
import g.WatchReporter;
import g.WatchTracker;

/**
 * Runs one of the main screen's actions, picked by kind, on the activity. Kinds not listed in the
 * switch, 18 and 25 among them, hide the panels and refresh the authorization. At startup, kind 17
 * builds the session, the repository and the first config away from the main thread. It then posts
 * connect to the activity's handler. connect attaches every component that needs the session,
 * starts the updater timer if the screen has started, cancels the startup timeout, and then either
 * applies the config or shows the failure with a kind 25 retry. fetchEpg takes channels from the
 * activity's EPG queue and keeps at most two loads running.
 */
public final class ActivityTask implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public ActivityTask(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        MainActivity a = activity;
        switch (kind) {
            case 0:
                a.player.toggle();
                a.hidePanels();
                a.showControls();
                break;
            case 2:
                if (a.posterCache != null) a.posterCache.trim();
                a.showToast("\u6d77\u62a5\u7f13\u5b58\u5df2\u6e05\u7406");
                break;
            case 5:
                // updater stays null until connect has run, so a manual check asked for during
                // startup only shows a notice.
                if (a.updater != null) a.updater.check(true);
                else a.showToast("\u7f51\u7edc\u7ec4\u4ef6\u6b63\u5728\u521d\u59cb\u5316\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                break;
            case 6:
                a.hideSplash();
                // The timeout shows an error only when no config has arrived yet. Its retry task
                // is kind 25, which falls through to the default case.
                if (a.config == null) {
                    a.showMessage("\u8fde\u63a5\u8d85\u65f6", "\u670d\u52a1\u6682\u65f6\u65e0\u6cd5\u8fde\u63a5\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u540e\u91cd\u8bd5", new ActivityTask(a, 25));
                }
                break;
            case 7:
                // Retries the current channel at the current stream index rather than at index 0,
                // and only while the screen is started.
                if (a.started && a.currentChannel != null) a.tuneChannel(a.currentChannel, a.streamIndex, 0);
                break;
            case 8:
                // If the config is missing or does not authorize, the authorization is refreshed
                // instead of starting playback.
                if (a.config == null || !a.config.authorized) a.refreshAuthorization(true);
                else a.autoStartLive();
                break;
            case 9:
                fetchEpg();
                break;
            case 10:
                a.hideControls();
                break;
            case 11:
                new AlertDialog.Builder(a).setTitle("\u8bbe\u5907\u4e0e\u7248\u672c")
                        .setMessage("\u6388\u6743\u7801\uff1a" + (a.session == null ? "-" : a.session.deviceInfo.code)
                                + "\nTV3.0 \u00b7 Android " + Build.VERSION.RELEASE + "\n\u89c6\u9891\uff1a" + MainActivity.getVideoWidth(a) + " px")
                        .setPositiveButton("\u8fd4\u56de", null).show();
                break;
            case 12:
                a.hidePanels();
                break;
            case 13:
                tuneTypedNumber();
                break;
            case 16:
                // Seeks back 30 seconds; kind 19 seeks forward by the same amount.
                a.player.seek(-30000L);
                a.showControls();
                break;
            case 17:
                load();
                break;
            case 19:
                a.player.seek(30000L);
                a.showControls();
                break;
            case 20:
                MainActivity.showChannelSchedule(a);
                break;
            case 21:
                a.settings.prefs.edit().putBoolean("auto_start", !a.settings.autoStart()).apply();
                a.showMenuSection(true, 6);
                break;
            case 22:
                a.showToast("\u542f\u52a8\u65f6\u4f1a\u6062\u590d\u4e0a\u6b21\u89c2\u770b\u7684\u9891\u9053");
                break;
            case 23:
                if (a.currentChannel != null) a.tuneChannel(a.currentChannel, a.streamIndex, 0);
                break;
            case 24:
                a.showToast("\u6653\u4e86\u597d\u770b TV3.0 \u00b7 Android 4.0\uff5e5.1");
                break;
            case 27:
                MainActivity.playCurrentVod(a);
                break;
            case 28:
                a.showChannelList();
                break;
            case 29:
                a.showToast("\u5f53\u524d\u4f7f\u7528\u7cfb\u7edf\u786c\u4ef6\u89e3\u7801");
                break;
            case 15:
            case 26:
                // Playback is stopped before the activity finishes.
                a.stopPlayback();
                a.finish();
                break;
            default:
                a.hidePanels();
                a.refreshAuthorization(true);
                break;
        }
    }

    /**
     * Starts fetches from the front of the EPG queue, two at a time.
     */
    public final void fetchEpg() {
        MainActivity a = activity;
        EpgQueue queue = a.epgQueue;
        // Nothing is fetched before connect has created backgroundWorker, or while the screen is
        // stopped or destroyed.
        if (!a.started || a.destroyed || a.backgroundWorker == null) return;
        // The size of loading caps the fetches. For example, with 1 loading and 3 pending, one
        // fetch starts and 2 stay pending.
        while (queue.loading.size() < 2 && !queue.pending.isEmpty()) {
            Channel channel = queue.pending.removeFirst();
            queue.priority.remove(channel.id);
            queue.loading.add(channel.id);
            a.backgroundWorker.loadEpg(a, channel);
        }
    }

    public final void tuneTypedNumber() {
        MainActivity a = activity;
        String typed = a.channelInput;
        // The typed digits are cleared before parsing, so a bad entry does not carry over into the
        // next one.
        a.channelInput = "";
        int number;
        try {
            number = Integer.parseInt(typed);
        } catch (NumberFormatException empty) {
            return;
        }
        // The first channel with a matching number is tuned.
        for (Channel channel : a.channels) {
            if (channel.number == number) {
                a.tuneChannel(channel, 0, 1);
                return;
            }
        }
        a.state("\u6ca1\u6709\u9891\u9053 " + number);
    }

    /**
     * The startup load on the I/O pool: the session, the repository and the first config. The
     * parts that need the main thread are made there.
     */
    public final void load() {
        MainActivity a = activity;
        ServerSession session = new ServerSession(a);
        TvRepository repository = new TvRepository(a, session);
        Models.Config config = null;
        Exception failure = null;
        try {
            config = repository.config();
        } catch (Exception error) {
            failure = error;
        }
        // Copied into final locals so the lambda below can capture them.
        Models.Config loaded = config;
        Exception error = failure;
        a.handler.post(() -> connect(session, repository, loaded, error));
    }

    public final void connect(ServerSession session, TvRepository repository, Models.Config config, Exception failure) {
        MainActivity a = activity;
        // The activity may be destroyed while load runs. If so, none of the new components are
        // attached.
        if (a.destroyed) return;
        a.session = session;
        a.repository = repository;
        a.posterCache = new PosterCache(repository);
        // The poster cache doubles as the action handler's image loader, and the logo provider
        // reads from that same owner.
        a.actionHandler.imageLoader = a.posterCache;
        ChannelLogoProvider logos = new ChannelLogoProvider(a.actionHandler);
        a.programOverlay.setLogos(logos);
        a.channelPanel.setLogos(logos);
        a.backgroundWorker = new BackgroundLoader();
        a.player = new TvPlayer(a, a.surfaceView, new MediaProxy(session.httpClient), a);
        a.watchTracker = new WatchTracker(new WatchReporter(session), new AnchoredClock(ClockSource.DEFAULT.clock));
        a.pushClient = new PushClient(a);
        // The push client and the updater timer become active only if the screen has already
        // started.
        a.pushClient.active = a.started;
        a.updater = new Updater(a, session);
        if (a.started) {
            a.updater.running = true;
            a.updater.handler.postDelayed(a.updater.checkTask, 8000L);
        }
        // The outcome is known now, whether success or failure, so the pending startup timeout
        // must not fire.
        a.handler.removeCallbacks(a.startupTimeoutTask);
        if (config == null) {
            a.hideSplash();
            // The retry task is kind 25, which refreshes the authorization through the default
            // case.
            a.showMessage("\u8fde\u63a5\u5931\u8d25", MainActivity.errorMessage(failure), new ActivityTask(a, 25));
            a.scheduleHeartbeat();
            return;
        }
        a.onConfigLoaded(config, true);
    }
}
