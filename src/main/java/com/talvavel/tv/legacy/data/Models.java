/*
 * Plain mutable holders with public fields and no behaviour.
 */
package com.talvavel.tv.legacy.data;

import com.talvavel.tv.legacy.notice.NoticeMessage;

import g.WatchReportSettings;
import g.WatchReporting;
import g.WatchAnchor;

import org.json.JSONObject;

public final class Models {
    private Models() {
    }

    /**
     * Configuration values. Strings start empty rather than null, while banner, startupPopup,
     * watchAnchor and noticeSettings start null.
     */
    public static final class Config {
        public boolean authorized;
        public boolean embyEnabled, vodEnabled, liveEnabled;
        public String embyCatalogUrl = "", message = "";
        public String welcomeText = "";
        public NoticeMessage banner, startupPopup;
        /**
         * Starts from WatchReportSettings.defaults(), so it is non-null unless reassigned.
         */
        public WatchReporting watchReporting = WatchReportSettings.defaults();
        public String liveCatalogUrl = "", liveRevision = "";
        public String vodCatalogUrl = "";
        public String deviceCode = "";
        public String revision = "";
        public long expiresAt;
        /**
         * Defaults to 3600 when never set.
         */
        public int pollSeconds = 3600;
        public String pushUrl = "";
        public WatchAnchor watchAnchor;
        public JSONObject noticeSettings;
    }

    /**
     * One catalog item; its strings start empty and raw starts as an empty JSONObject, so none is
     * null by default.
     */
    public static final class Item {
        public String id = "", name = "", type = "", overview = "", posterUrl = "";
        public long resumeMs, durationMs;
        public boolean folder, favorite;
        public int year;
        public JSONObject raw = new JSONObject();
    }
}
