/*
 * Names the monotonic clock that watch anchors are measured against. Elapsed-realtime readings
 * are only comparable within one process on one boot, so each process gets a fresh random id and
 * an anchor taken under another id is never trusted.
 */
package g;

import android.os.SystemClock;

import java.util.UUID;

public final class ClockSource {
    /**
     * The elapsed-realtime clock of this process.
     */
    public static final ClockSource DEFAULT = new ClockSource("elapsed-" + UUID.randomUUID().toString());

    /**
     * Id of the clock; a WatchAnchor keeps it as its sourceId.
     */
    public final String clock;

    public ClockSource(String clock) {
        this.clock = clock;
    }

    /**
     * Current reading of the clock in milliseconds.
     */
    public long now() {
        return SystemClock.elapsedRealtime();
    }
}
