/*
 * Mutable holder for one catalog item; its strings start empty and raw starts as an empty
 * JSONObject, so none is null by default.
 */
package com.talvavel.tv.legacy.data;

import org.json.JSONObject;

public final class Models$Item {
        public String id = "", name = "", type = "", overview = "", posterUrl = "";
        public long resumeMs, durationMs;
        public boolean folder, favorite;
        public int year;
        public JSONObject raw = new JSONObject();
    }
