/*
 * Reporting settings a config holds before the server has granted any: reporting is off.
 */
package g;

public final class WatchReportSettings {
    private WatchReportSettings() {
    }

    public static WatchReporting defaults() {
        return WatchReporting.disabled();
    }
}
