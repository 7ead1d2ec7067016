package com.talvavel.tv.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.talvavel.tv.legacy.data.Models;

import e.RowItem;
import e.Styles;

import g.WatchReporting;

import java.util.ArrayList;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Box;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class VodTest {
    /**
     * Row titles of the page now shown, in order, so a whole page can be compared with one
     * assertEquals.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (RowItem row : activity.currentPage.rows) titles.add(row.title);
        return titles;
    }

    /**
     * Depth-first search for the first EditText in a view tree, returning null if there is none,
     * so the dialog's field is found without knowing its layout.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Linear lookup by id that returns null when the id is absent.
     */
    private static Models.Item find(List<Models.Item> items, String id) {
        for (Models.Item item : items) if (item.id.equals(id)) return item;
        return null;
    }

    @Test
    public void browsesPlaysReportsAndSearchesTheBackendCatalog() throws Exception {
        String base = StandIns.backend();
        ActivityController<MainActivity> controller = Box.start();
        MainActivity activity = controller.get();

        // Behind the licence: the stand-in refuses every device, so the test hands in the grant.
        Models.Config config = new Models.Config();
        config.authorized = true;
        config.vodEnabled = true;
        config.vodCatalogUrl = base + "/catalog";
        config.watchReporting = new WatchReporting(true, HttpUrl.get(base + "/v5/playback/events"), 50, 65536);
        activity.onConfigLoaded(config, false);
        activity.onMenuSelected("\u70b9\u64ad");
        Box.waitFor(() -> activity.currentPage.posterMode);
        assertTrue(activity.sourceBar.groupIndex.groups.keySet().contains("\u77e5\u8bc6"));
        assertEquals(List.of("\u6d77\u8fb9\u7684\u65e5\u5b50", "\u5c71\u95f4\u5c0f\u8def"), titles(activity));
        // Both posters must be in the bitmap cache before the selected one's drawing is checked.
        Box.waitFor(() -> activity.posterCache.bitmapCache.snapshot().size() == 2);
        // The poster the remote has selected shows in the accent colour.
        activity.posterGrid.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The mask keeps the accent's RGB and limits alpha to the bits of 0xCC, so an accent of
        // 0xFF112233 is expected as 0xCC112233; getCurrent reads the drawable of the state the
        // selection produced.
        assertEquals(Styles.textAccent & 0xCCFFFFFF, ((GradientDrawable) activity.posterGrid.getSelectedView().getBackground().getCurrent()).getColor().getDefaultColor());

        // Row 0 opens the item's detail page, titled with its name; on that page row 1 must put m1
        // into the favourites list, which only the repository poll confirms.
        activity.currentPage.rows.get(0).action.run();
        assertEquals("\u6d77\u8fb9\u7684\u65e5\u5b50", activity.currentPage.title);
        activity.currentPage.rows.get(1).action.run();
        Box.waitFor(() -> {
            try {
                return find(activity.repository.special(config.vodCatalogUrl, "favorites"), "m1") != null;
            } catch (Exception failure) {
                return false;
            }
        });

        activity.currentPage.rows.get(0).action.run();
        Box.waitFor(() -> activity.currentVod != null && activity.player.prepared);
        assertEquals("m1", activity.currentVod.item.id);
        // Seeking to 12 s gives the stop a position; the poll then needs the movies list to report
        // resumeMs of at least 12000, and a missing m1 throws an exception that counts as not yet.
        activity.player.player.seekTo(12000);
        shadowOf(Looper.getMainLooper()).idle();
        activity.stopPlayback();
        Box.waitFor(() -> {
            try {
                return find(activity.repository.items(config.vodCatalogUrl, "movies", 0).items, "m1").resumeMs >= 12000;
            } catch (Exception failure) {
                return false;
            }
        });

        activity.showSearchDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(dialog.getWindow().getDecorView()).setText("\u5c0f");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Box.waitFor(() -> activity.currentPage.title.startsWith("\u641c\u7d22") && activity.currentPage.posterMode);
        assertEquals(List.of("\u5c71\u95f4\u5c0f\u8def", "\u5c0f\u57ce\u6545\u4e8b"), titles(activity));

        // Row 1 opens the second search result, whose page must list an episode label; two further
        // row-0 steps must lead to episode s1e1 playing.
        activity.currentPage.rows.get(1).action.run();
        Box.waitFor(() -> titles(activity).contains("\u7b2c 2 \u96c6"));
        activity.currentPage.rows.get(0).action.run();
        activity.currentPage.rows.get(0).action.run();
        Box.waitFor(() -> activity.currentVod != null && "s1e1".equals(activity.currentVod.item.id) && activity.player.prepared);
        // Ending playback of s1e1 must make s1e2 the current item.
        activity.ended();
        Box.waitFor(() -> activity.currentVod != null && "s1e2".equals(activity.currentVod.item.id));

        // The next config load sends the watch events: the backend keeps m1's start and stop with its name.
        activity.onConfigLoaded(config, false);
        // Concatenates the types of the events for m1 carrying its name, so "start,stop," passes
        // and "stop,start," fails the startsWith check.
        Box.waitFor(() -> {
            try (Response events = Box.call(activity, new Request.Builder().url(base + "/v5/playback/events"))) {
                JSONArray list = new JSONObject(events.body().string()).getJSONArray("events");
                String seen = "";
                for (int i = 0; i < list.length(); i++) {
                    JSONObject event = list.getJSONObject(i);
                    if ("vod-m1".equals(event.optString("reportingId")) && "\u6d77\u8fb9\u7684\u65e5\u5b50".equals(event.optString("itemName"))) seen += event.getString("type") + ",";
                }
                return seen.startsWith("start,") && seen.contains("stop,");
            } catch (Exception failure) {
                return false;
            }
        });
        controller.pause().stop().destroy();
    }
}
