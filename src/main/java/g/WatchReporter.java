/*
 * Sends watch and app events to the backend's events endpoint on its own thread.
 */
package g;

import c.ServerSession;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WatchReporter {
    public final ServerSession session;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final WatchState state = new WatchState();

    public WatchReporter(ServerSession session) {
        this.session = session;
    }
}
