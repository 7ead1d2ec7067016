/*
 * Integration tests for MainActivity's services under Robolectric: the settings menu and skin
 * dialog, notices from the config, push messages, watch-event reporting, the config heartbeat and
 * self-update. start() brings up the backend from StandIns.backend() and an activity through
 * Box.start(), keeping both for the helpers and for teardown. granted() marks the activity's
 * current config as authorized and points push and watch reporting at backend paths; tests that
 * need these pass the result to onConfigLoaded. Asynchronous results are awaited with Box.waitFor,
 * and each test tears the activity down itself.
 */
package com.talvavel.tv.legacy.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.update.UpdateApkProvider;

import e.MenuEntry;
import e.SkinCatalog;
import e.Styles;

import g.Analytics;
import g.WatchReporting;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Box;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private String base;
    private ActivityController<MainActivity> controller;

    /**
     * The backend starts before the activity, and base is kept because granted() and the tests
     * build URLs from it.
     */
    private MainActivity start() throws Exception {
        base = StandIns.backend();
        controller = Box.start();
        return controller.get();
    }

    /**
     * Behind the licence: the stand-in refuses every device, so tests hand in the grant.
     */
    private Models.Config granted(MainActivity activity) {
        // Edits the activity's own config object in place rather than a copy.
        Models.Config config = activity.config;
        config.authorized = true;
        config.pushUrl = base + "/push";
        config.watchReporting = new WatchReporting(true, HttpUrl.get(base + "/v5/playback/events"), 50, 65536);
        return config;
    }

    @Test
    public void settingsMenuSwitchesAndSkinDialogRestyle() throws Exception {
        MainActivity activity = start();
        // MENU opens the panel, and clicking position 3 opens the fourth section, whose first
        // entry switches timeout_route.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, activity.menuPanel.getVisibility());
        activity.menuPanel.sectionList.performItemClick(null, 3, 3);
        MenuEntry on = activity.menuPanel.entries.get(0);
        assertFalse(on.checked);
        // Running the entry's action stores the preference, and the rebuilt entry list then shows
        // it checked.
        on.action.run();
        assertTrue(activity.settings.prefs.getBoolean("timeout_route", false));
        assertTrue(activity.menuPanel.entries.get(0).checked);

        activity.showSkinDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view holds the skin choices; child 1 stores "ocean" and applies
        // SkinCatalog.backgrounds[1] to Styles.background.
        ViewGroup content = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        content.getChildAt(1).performClick();
        assertEquals("ocean", activity.settings.prefs.getString("skin", ""));
        assertEquals(SkinCatalog.backgrounds[1], Styles.background);
        activity.showSkinDialog();
        // The dialog is reopened and its content looked up again instead of reusing the earlier
        // view; the third button in child 5 selects text size 2.
        content = (ViewGroup) ((ViewGroup) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.custom)).getChildAt(0);
        ((ViewGroup) content.getChildAt(5)).getChildAt(2).performClick();
        assertEquals(2, activity.settings.textSize());
        assertEquals(1.4f, Styles.textScale, 0.001f);
        // The text size in px divided by scaledDensity gives sp, which should be 25 × 1.4 = 35
        // within 0.1.
        assertEquals(25f * 1.4f, activity.titleView.getTextSize() / activity.getResources().getDisplayMetrics().scaledDensity, 0.1f);
        controller.pause().stop().destroy();
    }

    @Test
    public void bannerAndStartupPopupComeFromTheConfig() throws Exception {
        MainActivity activity = start();
        // Banner and start-up popup both show the texts from the config loaded at start.
        assertEquals("\u6b22\u8fce\u4f7f\u7528\u672c\u673a\u66ff\u8eab\u540e\u53f0", activity.noticeController.bannerView.message().text);
        assertEquals(View.VISIBLE, activity.noticeController.bannerView.getVisibility());
        assertEquals("\u901a\u77e5\n\u672c\u673a\u66ff\u8eab\u540e\u53f0\u5df2\u542f\u52a8", activity.noticeController.popupView.message().text);
        controller.pause().stop().destroy();
    }

    @Test
    public void pushMessagesReachTheScreenWhileAuthorized() throws Exception {
        MainActivity activity = start();
        activity.onConfigLoaded(granted(activity), false);
        // Waits until the push client has opened its socket before anything is sent.
        Box.waitFor(() -> activity.pushClient.socket != null);
        String notice = "{\"type\":\"popup\",\"notice\":{\"id\":\"push-1\",\"title\":\"\u63a8\u9001\",\"body\":\"\u6d4b\u8bd5\"}}";
        // The notice is posted again on each poll, and the main looper idles 200 ms so a delivered
        // message reaches the popup; any failed call counts as not yet.
        Box.waitFor(() -> {
            try (Response sent = Box.call(activity, new Request.Builder().url(base + "/push/send")
                    .post(RequestBody.create(MediaType.get("application/json"), notice)))) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return activity.noticeController.popupView.message() != null
                        && activity.noticeController.popupView.message().id.equals("push-1");
            } catch (Exception failure) {
                return false;
            }
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void watchEventsReachTheEventsEndpoint() throws Exception {
        MainActivity activity = start();
        // The event is logged before reporting is configured, and it must still reach the
        // backend's events list once the grant arrives.
        Analytics.log(activity, "line_switch");
        activity.onConfigLoaded(granted(activity), false);
        Box.waitFor(() -> {
            try (Response events = Box.call(activity, new Request.Builder().url(base + "/v5/playback/events"))) {
                return events.body().string().contains("line_switch");
            } catch (Exception failure) {
                return false;
            }
        });
        controller.pause().stop().destroy();
    }

    @Test
    public void heartbeatPollsTheConfigOnceItsIntervalHasPassed() throws Exception {
        MainActivity activity = start();
        Models.Config first = activity.config;
        // Just after start-up the interval has not passed, so a run keeps the very same config
        // object.
        activity.heartbeatTask.run();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(first == activity.config);
        // Moving lastPoll back by pollSeconds × 1000 ms makes the interval count as passed, so the
        // next run loads a new config.
        activity.heartbeatTask.lastPoll -= first.pollSeconds * 1000L;
        activity.heartbeatTask.run();
        Box.waitFor(() -> activity.config != first);
        assertNotSame(first, activity.config);
        controller.pause().stop().destroy();
    }

    @Test
    public void selfUpdateDownloadsTheVerifiedPackageAndOpensTheInstaller() throws Exception {
        MainActivity activity = start();
        activity.updater.check(true);
        Intent[] install = new Intent[1];
        // getNextStartedActivity consumes the intent, so the first one found is kept in the array
        // and not asked for again.
        Box.waitFor(() -> install[0] != null || (install[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals(UpdateApkProvider.MIME, install[0].getType());
        // The installer is opened on a file from UpdateApkProvider whose name begins with tv4-2-.
        assertTrue(install[0].getData().getLastPathSegment().startsWith("tv4-2-"));
        // The installed file must match byte for byte the package the backend serves.
        try (Response apk = Box.call(activity, new Request.Builder().url(base + "/update/tv-legacy.apk"))) {
            File installed = new File(UpdateApkProvider.directory(activity), install[0].getData().getLastPathSegment());
            assertArrayEquals(apk.body().bytes(), Files.readAllBytes(installed.toPath()));
        }
        controller.pause().stop().destroy();
    }
}
