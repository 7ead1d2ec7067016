/*
 * What one watch is reported as: the server's telemetry object for the content (it must carry a
 * reportingId), its display name and group, and for VOD the item's series and library names.
 */
package g;

import org.json.JSONObject;

public final class WatchTarget {
    public final JSONObject telemetry;
    public final String reportingId, name, group;
    public boolean episode;
    public String itemName = "", seriesName = "", seasonName = "", episodeLabel = "", categoryName = "",
            libraryName = "";

    public WatchTarget(JSONObject telemetry, String name, String group) {
        this.telemetry = telemetry;
        this.reportingId = telemetry.optString("reportingId", "");
        this.name = name == null ? "" : name;
        this.group = group == null ? "" : group;
    }

    /**
     * Null when there is no telemetry or it names no reportingId: such content is not reported.
     */
    public static WatchTarget of(JSONObject telemetry, String name, String group) {
        if (telemetry == null || telemetry.optString("reportingId", "").trim().length() == 0) return null;
        return new WatchTarget(telemetry, name, group);
    }
}
