/*
 * 0 runs when the screen comes back to the front and checks the authorization again; 1 is the
 * heartbeat, which polls the config once its poll interval has passed.
 */
package e;

import android.os.SystemClock;

import com.talvavel.tv.legacy.ui.MainActivity;

public final class ScheduledAction implements Runnable {
    public final MainActivity activity;
    public final int kind;
    public long lastPoll = SystemClock.elapsedRealtime();

    public ScheduledAction(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.repository == null || activity.destroyed) return;
        long now = SystemClock.elapsedRealtime();
        int pollSeconds = activity.config == null ? 60 : Math.max(60, activity.config.pollSeconds);
        if (kind == 1 && now - lastPoll < pollSeconds * 1000L) {
            activity.scheduleHeartbeat();
            return;
        }
        lastPoll = now;
        activity.refreshAuthorization(false);
    }
}
