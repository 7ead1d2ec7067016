/*
 * A resolved VOD playback: the URL and headers for the player, the item, and what progress and
 * history reporting need. sourceId routes later calls back to the catalog that resolved it.
 */
package com.talvavel.tv.legacy.data;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class PlaybackInfo {
    public String url = "", title = "", sourceId = "";
    public String progressUrl = "", historyUrl = "", historyToken = "";
    public Map<String, String> headers = new LinkedHashMap<>();
    public Models.Item item;
    public JSONObject payload;
    public final JSONObject extras = new JSONObject();
    /**
     * Set once the stop of this playback has been reported.
     */
    public boolean stopped;
}
