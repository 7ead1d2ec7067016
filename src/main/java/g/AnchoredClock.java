/*
 * Server time from a trusted watch anchor of the same clock source while it is valid, the
 * device's wall clock otherwise.
 */
package g;

import android.os.SystemClock;

public final class AnchoredClock implements Clock {
    public final String sourceId;
    public volatile WatchAnchor anchor;

    public AnchoredClock(String sourceId) {
        this.sourceId = sourceId;
    }

    @Override
    public long now() {
        long elapsed = SystemClock.elapsedRealtime();
        WatchAnchor current = anchor;
        return current != null && current.isValid(elapsed, sourceId) ? current.serverTimeAt(elapsed) : System.currentTimeMillis();
    }
}
