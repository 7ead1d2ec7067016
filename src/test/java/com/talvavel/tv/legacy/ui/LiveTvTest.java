/*
 * Drives MainActivity through live TV under Robolectric, against the backend from
 * StandIns.backend() and an activity started by Box.start(). startLive() passes in a Models.Config
 * with the live grant and catalog set, through onConfigLoaded. Box.waitFor polls conditions that
 * background loading makes true later, while the key helper and direct calls steer channel, line,
 * panel and error handling.
 */
package com.talvavel.tv.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.data.Models;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.Box;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private static void key(MainActivity activity, int code) {
        // The down and up events share one timestamp, so the activity sees one full press of the
        // key.
        long now = SystemClock.uptimeMillis();
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
    }

    /**
     * Behind the licence: the stand-in refuses every device, so the test hands in a live grant.
     */
    private static ActivityController<MainActivity> startLive() throws Exception {
        // The backend is started first because its base URL goes into the live catalog URL.
        String base = StandIns.backend();
        ActivityController<MainActivity> controller = Box.start();
        Models.Config config = new Models.Config();
        config.authorized = true;
        config.liveEnabled = true;
        config.liveCatalogUrl = base + "/live";
        config.liveRevision = "test";
        controller.get().onConfigLoaded(config, true);
        return controller;
    }

    @Test
    public void playsChannelsThroughTheProxyAndShowsTheirSchedule() throws Exception {
        ActivityController<MainActivity> controller = startLive();
        MainActivity activity = controller.get();
        // Once the config arrives, the activity tunes news-1 by itself; the test waits until the
        // player is open and prepared.
        Box.waitFor(() -> activity.inPlayer && activity.player.prepared);
        assertEquals("news-1", activity.currentChannel.id);
        assertEquals(3, activity.channels.size());
        Box.waitFor(() -> activity.programOverlay.logoView.getDrawable() != null);
        String text = Box.servedPlaylist(activity);
        // The playlist the player received is the proxy's rewrite: local URLs and none of the
        // upstream segment names such as index000.ts.
        assertTrue(text, text.contains("#EXTINF") && text.contains("http://127.0.0.1:") && !text.contains("index000.ts"));

        // DPAD_DOWN moves one place in channel order, from news-1 to kids-1, and takes effect
        // straight away.
        key(activity, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("kids-1", activity.currentChannel.id);
        // A digit tunes by channel number, which finishes later, hence the wait for news-2.
        key(activity, KeyEvent.KEYCODE_2);
        Box.waitFor(() -> "news-2".equals(activity.currentChannel.id));
        // DPAD_RIGHT switches the current channel to its second line (streamIndex 1).
        key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(1, activity.streamIndex);

        // DPAD_CENTER opens the channel panel on the current channel's group.
        key(activity, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, activity.channelPanel.getVisibility());
        assertEquals("group:news", activity.channelPanel.selectedGroup);
        activity.channelPanel.showSchedule(activity.currentChannel);
        Box.waitFor(() -> !activity.channelPanel.scheduleChannel.epg.isEmpty());
        EpgProgram first = activity.channelPanel.scheduleChannel.epg.get(0);
        // The first programme's title must match the expected text, and the schedule adapter holds
        // 2 entries.
        assertEquals("\u57ce\u5e02\u65e9\u62a5", first.title);
        assertEquals(2, activity.channelPanel.epgAdapter.getCount());
        activity.channelPanel.showSchedule(activity.channels.get(2));
        Box.waitFor(() -> !activity.channelPanel.scheduleChannel.epg.isEmpty());

        Channel elsewhere = new Channel();
        elsewhere.epgUrl = activity.channels.get(0).epgUrl.replace("localhost", "127.0.0.1");
        try {
            activity.repository.epg(elsewhere);
            fail("a schedule was fetched from a host the status document does not list");
        } catch (IOException expected) {
            assertEquals("url not allowed", expected.getMessage());
        }
        // Given only the third channel, the panel selects that channel's group and lists one
        // entry.
        activity.channelPanel.setChannels(activity.channels.subList(2, 3), "");
        assertEquals("group:kids", activity.channelPanel.selectedGroup);
        assertEquals(1, activity.channelPanel.channelAdapter.getCount());
        controller.pause().stop().destroy();
    }

    @Test
    public void aFailedLineFallsBackOnceThenRetriesOnlyWhenAllowed() throws Exception {
        MainActivity activity = startLive().get();
        Box.waitFor(() -> "news-1".equals(activity.currentChannel == null ? "" : activity.currentChannel.id));

        // The first failure switches to the channel's backup line instead of retrying.
        activity.error("\u64ad\u653e\u5931\u8d25");
        assertTrue(activity.fallbackActive);
        assertTrue(activity.player.url.endsWith("/media/news/backup.m3u8"));
        // A later failure shows its message, but while timeout_route is off nothing is retried and
        // retryCount stays 0.
        activity.error("\u8fde\u63a5\u8d85\u65f6");
        assertEquals("\u8fde\u63a5\u8d85\u65f6", activity.statusView.getText().toString());
        assertEquals(0, activity.retryCount);
        activity.settings.prefs.edit().putBoolean("timeout_route", true).commit();
        // With timeout_route on, five further failures leave retryCount at 3.
        for (int i = 0; i < 5; i++) activity.error("\u8fde\u63a5\u8d85\u65f6");
        assertEquals(3, activity.retryCount);
        assertTrue(MainActivity.errorMessage(new java.io.IOException("http 403")).contains("\u6388\u6743"));
        // 3725000 ms is 3725 s, that is 1 h, 2 min and 5 s, giving "1:02:05"; zero gives the
        // placeholder "--:--".
        assertEquals("1:02:05", MainActivity.formatDuration(3725000L));
        assertEquals("--:--", MainActivity.formatDuration(0L));
    }
}
