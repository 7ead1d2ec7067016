/*
 * Overlays notices on the video root: a narrow popupView on the right and a bannerView across the
 * top, each a NoticeView. Messages come from the current Models.Config and appear only while
 * resumed and only when their target channels match the current channel. Banners are deduplicated
 * only in memory through shownBanners. Popup keys are also written to preferences, so a popup
 * stays suppressed across launches.
 */
package com.talvavel.tv.legacy.notice;

import android.app.Activity;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.Models;

import support.SeenIdStore;

import java.util.Iterator;

import org.json.JSONArray;

public final class NoticeController {
    /**
     * Starts empty with every new controller, unlike seenPopups, which is restored from
     * preferences.
     */
    public final SeenIdStore shownBanners = new SeenIdStore("[]");
    public final NoticeView popupView;
    public final NoticeView bannerView;
    public final SharedPreferences prefs;
    public final SeenIdStore seenPopups;
    public final float density;
    public final float scaledDensity;
    public String channelId = "", channelName = "", channelNumber = "";
    public Models.Config config; public boolean resumed;

    public NoticeController(Activity activity, FrameLayout root) {
        density = activity.getResources().getDisplayMetrics().density; scaledDensity = activity.getResources().getDisplayMetrics().scaledDensity;
        prefs = activity.getSharedPreferences("tv4_notices", Activity.MODE_PRIVATE);
        seenPopups = new SeenIdStore(prefs.getString("seen_popup_ids", "[]"));
        popupView = new NoticeView(activity, true); bannerView = new NoticeView(activity, false);
        // The width of px(26) is only a starting value; popup resizes it from the message's font
        // size.
        FrameLayout.LayoutParams popupLp = new FrameLayout.LayoutParams(px(26), FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
        popupLp.setMargins(0, px(52), px(12), px(24)); root.addView(popupView, popupLp);
        FrameLayout.LayoutParams bannerLp = new FrameLayout.LayoutParams(-1, px(40), Gravity.TOP);
        bannerLp.setMargins(px(60), px(12), px(60), 0); root.addView(bannerView, bannerLp);
    }

    public void resume() { resumed = true; refresh(); }
    public void pause() { resumed = false; bannerView.hide(); popupView.hide(); }

    public void channel(Channel channel) {
        // A null channel gives empty strings, and these never equal a non-empty target, so only
        // untargeted notices match then.
        channelId = channel == null ? "" : channel.id; channelName = channel == null ? "" : channel.name; channelNumber = channel == null ? "" : String.valueOf(channel.number);
        // Notices aimed at the previous channel are hidden before the new channel is checked.
        if (bannerView.message() != null && !matches(bannerView.message())) bannerView.hide();
        if (popupView.message() != null && !matches(popupView.message())) popupView.hide();
        refresh();
    }

    public void config(Models.Config value) { config = value; refresh(); }

    public final void refresh() {
        if (!resumed || config == null) return;
        NoticeMessage banner = config.banner;
        if (banner == null) {
            bannerView.hide();
        } else if (matches(banner) && shownBanners.addIfAbsent(banner.key())) {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
            // The height follows the font size. At fontSize 15 and scaledDensity 2 the text needs
            // 51 px, but with density 2 the minimum px(36) is 72, so 72 is used.
            params.height = Math.max(px(36), Math.round(banner.fontSize * scaledDensity * 1.7f));
            bannerView.setLayoutParams(params); bannerView.show(banner);
        }
        popup(config.startupPopup); raise();
    }

    public void popup(NoticeMessage message) {
        if (!resumed || !matches(message)) return;
        // Returns here when the key is already recorded, so each popup key is shown once.
        String key = message.key(); if (!seenPopups.addIfAbsent(key)) return;
        // Persist the id so the popup is not shown again on the next launch.
        SharedPreferences.Editor editor = prefs.edit();
        // The whole seen set is written back each time, not just the new id.
        JSONArray seenIds = new JSONArray();
        Iterator iterator = seenPopups.ids.iterator();
        while (iterator.hasNext()) seenIds.put((String) iterator.next());
        editor.putString("seen_popup_ids", seenIds.toString()).apply();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) popupView.getLayoutParams();
        // The width is 1.2 times the scaled font size, with px(14) as the minimum.
        params.width = Math.max(px(14), Math.round(message.fontSize * scaledDensity * 1.2f));
        popupView.setLayoutParams(params); popupView.show(message); raise();
    }

    /**
     * The banner is raised last, so it sits above the popup, and both sit above the other children
     * of root.
     */
    public void raise() { popupView.bringToFront(); bannerView.bringToFront(); }
    public final boolean matches(NoticeMessage message) { return message != null && message.matches(channelId, channelName, channelNumber); }
    /**
     * Converts dp to pixels and rounds; at density 1.5, px(26) is 39.
     */
    public final int px(int dp) { return Math.round(dp * density); }
}
