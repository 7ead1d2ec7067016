/*
 * The playback-reporting capability granted by the status document: whether events are sent, the
 * events endpoint and the batch limits the server accepts.
 */
package g;

import okhttp3.HttpUrl;

public final class WatchReporting {
    public final boolean enabled;
    /**
     * Null when disabled.
     */
    public final HttpUrl endpoint;
    public final int maxEvents;
    public final int maxBodyBytes;

    public WatchReporting(boolean enabled, HttpUrl endpoint, int maxEvents, int maxBodyBytes) {
        this.enabled = enabled && endpoint != null;
        this.endpoint = endpoint;
        this.maxEvents = maxEvents;
        this.maxBodyBytes = maxBodyBytes;
    }

    public static WatchReporting disabled() {
        return new WatchReporting(false, null, 0, 0);
    }
}
