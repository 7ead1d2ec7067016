/*
 * Adds media sources to MainActivity through its own dialogs and plays from them under
 * Robolectric. One test uses the server from StandIns.emby() under the EMBY menu, the other the
 * share from StandIns.webdav(); each opens its menu, adds a source with an account, browses to an
 * item and waits until the player is prepared. Both then check that what plays comes through the
 * local proxy, and the first also checks that stopping playback empties the server's active
 * encodings.
 */
package com.talvavel.tv.legacy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import e.RowItem;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Box;
import stubs.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SourcesTest {
    /**
     * Row titles of the current page, in page order, so indexOf gives the row to run.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (RowItem row : activity.currentPage.rows) titles.add(row.title);
        return titles;
    }

    private static void fields(View view, List<EditText> out) {
        if (view instanceof EditText) out.add((EditText) view);
        // Depth-first and in child order, so the inputs come out in layout order and the values
        // map onto them by position.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) fields(((ViewGroup) view).getChildAt(i), out);
    }

    private static void addSource(MainActivity activity, String... values) {
        // The add-source action sits on the page's last row.
        activity.currentPage.rows.get(activity.currentPage.rows.size() - 1).action.run();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> inputs = new ArrayList<>();
        fields(dialog.getWindow().getDecorView(), inputs);
        for (int i = 0; i < values.length; i++) inputs.get(i).setText(values[i]);
        // Only the first values.length inputs are filled before the positive button submits the
        // dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private MainActivity start() throws Exception {
        return Box.start().get();
    }

    @Test
    public void embyServerIsAddedBrowsedAndPlayedThroughTheProxy() throws Exception {
        String emby = StandIns.emby();
        MainActivity activity = start();
        activity.onMenuSelected("EMBY");
        Box.waitFor(() -> activity.currentPage.title.startsWith("EMBY") && !activity.currentPage.rows.isEmpty());

        // With an empty address the source is not added, and a toast containing the expected text
        // appears instead.
        addSource(activity, "\u672c\u673a", "", "demo", "demo-pass");
        Box.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("\u670d\u52a1\u5668\u5730\u5740"));
        addSource(activity, "\u672c\u673a", emby, "demo", "demo-pass");
        Box.waitFor(() -> titles(activity).contains("\u672c\u673a"));

        // Opening the source switches the page to poster mode with the source bar shown, listing
        // the server's two items.
        activity.currentPage.rows.get(titles(activity).indexOf("\u672c\u673a")).action.run();
        Box.waitFor(() -> activity.currentPage.posterMode);
        assertEquals(View.VISIBLE, activity.sourceBar.getVisibility());
        assertEquals(List.of("\u6e56\u7554", "\u57ce\u5e02\u591c\u8272"), titles(activity));
        activity.currentPage.rows.get(0).action.run();
        // The first row's action runs twice, and only after the second run do currentVod and a
        // prepared player appear.
        activity.currentPage.rows.get(0).action.run();
        Box.waitFor(() -> activity.currentVod != null && activity.player.prepared);
        String text = Box.servedPlaylist(activity);
        assertTrue(text, text.contains("#EXTINF") && text.contains("http://127.0.0.1:"));
        // The stored resource's secret is sent as the token header on the server's ActiveEncodings
        // query.
        String token = activity.repository.resources().list().get(0).secret;
        activity.stopPlayback();
        // After stopPlayback the server must report no active encodings, "[]"; failed calls are
        // retried until then.
        Box.waitFor(() -> {
            try (Response encodings = activity.session.httpClient.newCall(new Request.Builder().url(emby + "/Videos/ActiveEncodings")
                    .header("X-Emby-Token", token).build()).execute()) {
                return "[]".equals(encodings.body().string());
            } catch (Exception failure) {
                return false;
            }
        });
    }

    @Test
    public void webDavShareIsAddedListedAndPlayedWithItsAccount() throws Exception {
        String share = StandIns.webdav();
        MainActivity activity = start();
        activity.onMenuSelected("\u81ea\u5b9a\u4e49");
        Box.waitFor(() -> activity.currentPage.title.startsWith("\u81ea\u5b9a\u4e49") && !activity.currentPage.rows.isEmpty());
        addSource(activity, "\u5171\u4eab", share, "demo", "dav-pass");
        Box.waitFor(() -> titles(activity).contains("\u5171\u4eab"));

        activity.currentPage.rows.get(titles(activity).indexOf("\u5171\u4eab")).action.run();
        // Opening the share lists its folders in poster mode; movie opens next, then index.m3u8,
        // and the first row of that page starts playback.
        Box.waitFor(() -> activity.currentPage.posterMode && titles(activity).contains("movie"));
        activity.currentPage.rows.get(titles(activity).indexOf("movie")).action.run();
        Box.waitFor(() -> "movie".equals(activity.currentPage.title) && titles(activity).contains("index.m3u8"));
        activity.currentPage.rows.get(titles(activity).indexOf("index.m3u8")).action.run();
        activity.currentPage.rows.get(0).action.run();
        Box.waitFor(() -> activity.currentVod != null && activity.player.prepared);
        String segment = null;
        // The last line with the local prefix is kept as the segment to fetch.
        for (String line : Box.servedPlaylist(activity).split("\n")) if (line.startsWith("http://127.0.0.1:")) segment = line;
        // The segment is fetched straight from the proxy and comes back as 200 with the video/mp2t
        // type.
        try (Response media = activity.session.httpClient.newCall(new Request.Builder().url(segment).build()).execute()) {
            assertEquals(200, media.code());
            assertEquals("video/mp2t", media.header("Content-Type"));
        }
    }
}
