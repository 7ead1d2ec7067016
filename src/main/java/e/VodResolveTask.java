/*
 * Asks the catalog for an item's play address on the I/O pool and starts it, unless another
 * playback was requested since; then watch tracking starts for items that report.
 */
package e;

import com.talvavel.tv.legacy.data.Models;
import com.talvavel.tv.legacy.data.PlaybackInfo;
import com.talvavel.tv.legacy.data.TvRepository;
import com.talvavel.tv.legacy.ui.MainActivity;

import g.WatchTarget;

/**
 * Runs on a worker thread: it fetches an item's playback, fills any blank fields, then moves to
 * the handler's thread to play it. requestId is compared with activity.playRequestId, so only the
 * latest request plays, and an outdated result is reported as stopped instead. Errors are shown
 * only for the current request.
 */
public final class VodResolveTask implements Runnable {
    public final MainActivity activity;
    public final String catalog;
    public final Models.Item item;
    public final long resumeMs;
    public final int requestId;

    public VodResolveTask(MainActivity activity, String catalog, Models.Item item, long resumeMs, int requestId) {
        this.activity = activity;
        this.catalog = catalog;
        this.item = item;
        this.resumeMs = resumeMs;
        this.requestId = requestId;
    }

    @Override
    public void run() {
        try {
            PlaybackInfo playback = activity.repository.playback(catalog, item, resumeMs);
            // A missing item, source id or title falls back to the requested item, the catalog and
            // the item name, so later code always finds them set.
            if (playback.item == null) playback.item = item;
            if (playback.sourceId.length() == 0) playback.sourceId = catalog;
            if (playback.title.length() == 0) playback.title = item.name;
            activity.handler.post(() -> {
                // The check runs after the fetch, because the user may have left the player or
                // started another item in the meantime.
                if (requestId != activity.playRequestId || activity.destroyed || !activity.inPlayer) {
                    // A stream that was resolved but not played is still reported as stopped, so
                    // the catalog can end its transcode.
                    activity.ioExecutor.execute(new StopReportTask(activity.repository, playback, 1));
                    return;
                }
                activity.currentVod = playback;
                activity.player.play(playback.url, playback.headers, resumeMs);
                WatchTarget target = TvRepository.watchMetadata(playback);
                // Tracking starts only when a tracker exists and watchMetadata yields a target.
                if (activity.watchTracker != null && target != null) activity.watchTracker.start(activity.channelListener, target);
            });
        } catch (Exception failure) {
            activity.handler.post(() -> {
                // Errors from an outdated request, or after the activity is destroyed, are dropped
                // without a message.
                if (requestId == activity.playRequestId && !activity.destroyed) activity.state(MainActivity.errorMessage(failure));
            });
        }
    }
}
