/*
 * Tells the catalog that a playback stopped, so that a server transcode is ended.
 */
package e;

import android.util.Log;

import com.talvavel.tv.legacy.data.PlaybackInfo;
import com.talvavel.tv.legacy.data.TvRepository;

/**
 * Wraps a single stopTranscoding call for one playback, so the call can be handed to an executor.
 */
public final class StopReportTask implements Runnable {
    public final TvRepository repository;
    public final PlaybackInfo playback;
    public final int kind;

    public StopReportTask(TvRepository repository, PlaybackInfo playback, int kind) {
        this.repository = repository;
        this.playback = playback;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            repository.stopTranscoding(playback);
        } catch (Exception failure) {
            // A failure is only logged with its class name; it never reaches the caller or the
            // user.
            Log.w("TV4Progress", "Stop not reported: " + failure.getClass().getSimpleName());
        }
    }
}
