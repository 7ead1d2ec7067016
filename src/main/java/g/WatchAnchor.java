/*
 * A server time reading tied to the local monotonic clock: at syncedAt (elapsed realtime of the
 * response) the server clock read serverTime. The anchor is usable until the server time it
 * predicts reaches endTime, and only on the clock it was measured with.
 */
package g;

public final class WatchAnchor {
    public final String sourceId;
    public final String id;
    public final long serverTime;
    public final long syncedAt;
    public final long roundTrip;
    public final long endTime;
    /**
     * Set when the anchor came from an authorized status response.
     */
    public final boolean trusted;

    public WatchAnchor(String sourceId, String id, long serverTime, long syncedAt, long roundTrip, long endTime,
            boolean trusted) {
        this.sourceId = sourceId;
        this.id = id;
        this.serverTime = serverTime;
        this.syncedAt = syncedAt;
        this.roundTrip = roundTrip;
        this.endTime = endTime;
        this.trusted = trusted;
    }

    /**
     * Server time estimated for the local elapsed-realtime reading now.
     */
    public long serverTimeAt(long now) {
        return serverTime + (now - syncedAt);
    }

    /**
     * True while now is not before the sync, the clock is the one the anchor was measured with and
     * the estimated server time has not passed endTime.
     */
    public boolean isValid(long now, String clockId) {
        return sourceId != null && sourceId.equals(clockId) && now >= syncedAt && serverTimeAt(now) <= endTime;
    }
}
