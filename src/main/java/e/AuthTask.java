/*
 * Loads the config again on the I/O pool and applies it, unless a newer request was started. A
 * config that newly grants access, or a refresh the user asked for, opens the current category.
 */
package e;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.ui.MainActivity;

public final class AuthTask implements Runnable {
    public final MainActivity activity;
    public final int requestId;
    public final boolean openAutoplay;
    public final int kind;

    public AuthTask(MainActivity activity, int requestId, boolean openAutoplay, int kind) {
        this.activity = activity;
        this.requestId = requestId;
        this.openAutoplay = openAutoplay;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            Models.Config config = activity.repository.config();
            activity.handler.post(() -> {
                activity.authorizing = false;
                if (requestId != activity.authRequestId || activity.destroyed) return;
                Models.Config previous = activity.config;
                boolean opened = previous == null || !previous.authorized || !previous.liveRevision.equals(config.liveRevision);
                activity.onConfigLoaded(config, opened || openAutoplay && !activity.inPlayer);
            });
        } catch (Exception failure) {
            activity.handler.post(() -> {
                activity.authorizing = false;
                if (requestId != activity.authRequestId || activity.destroyed) return;
                activity.showToast(MainActivity.errorMessage(failure));
                activity.scheduleHeartbeat();
                activity.scheduleLiveCheck();
            });
        }
    }
}
