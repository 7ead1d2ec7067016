/*
 * The app's saved state in the "tv4_state" preferences: settings, live favorites, search and watch
 * history (newest first, each entry an item with its position and duration).
 */
package com.talvavel.tv.legacy.data;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FavoritesStore {
    public final SharedPreferences prefs;

    public FavoritesStore(Context context) {
        prefs = context.getSharedPreferences("tv4_state", Context.MODE_PRIVATE);
    }

    public boolean autoStart() {
        return prefs.getBoolean("auto_start", true);
    }

    /**
     * 0 标准, 1 大字, 2 特大.
     */
    public int textSize() {
        return prefs.getInt("text_size", 0);
    }

    public synchronized ArrayList<Models.Item> history() {
        try {
            ArrayList<Models.Item> items = JsonHelper.parseItems(
                    new JSONObject().put("items", new JSONArray(prefs.getString("history", "[]"))), "", false);
            for (Models.Item item : items) {
                item.resumeMs = Math.max(0L, item.raw.optLong("position", item.resumeMs));
                item.durationMs = Math.max(0L, item.raw.optLong("duration", item.durationMs));
            }
            return items;
        } catch (JSONException unreadable) {
            return new ArrayList<>();
        }
    }

    /**
     * The same id in the same catalog.
     */
    public static boolean sameItem(Models.Item a, Models.Item b) {
        return a.id.equals(b.id) && a.raw.optString("_catalog", "").equals(b.raw.optString("_catalog", ""));
    }

    public static JSONObject toJson(Models.Item item) throws JSONException {
        return JsonHelper.itemJson(item).put("position", item.resumeMs).put("duration", item.durationMs);
    }
}
