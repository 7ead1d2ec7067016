/*
 * Plain mutable holder for configuration values with public fields and no behaviour. Strings start
 * empty rather than null, while banner, startupPopup, watchAnchor and noticeSettings start null.
 */
package com.talvavel.tv.legacy.data;

import com.talvavel.tv.legacy.notice.NoticeMessage;

import g.WatchReportSettings;
import g.WatchAnchor;

import org.json.JSONObject;

public final class Models$Config {
        public boolean authorized;
        public boolean embyEnabled, vodEnabled, liveEnabled;
        public String embyCatalogUrl = "", message = "";
        public String welcomeText = "";
        public NoticeMessage banner, startupPopup;
        /**
         * Starts from WatchReportSettings.defaults(), so it is non-null unless reassigned.
         */
        public WatchReportSettings watchReporting = WatchReportSettings.defaults();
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
