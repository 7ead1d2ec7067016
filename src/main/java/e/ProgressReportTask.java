/*
 * Reports a VOD position to its catalog on the I/O pool; a failed report is only logged.
 */
package e;

import android.util.Log;

import com.talvavel.tv.legacy.data.PlaybackInfo;
import com.talvavel.tv.legacy.ui.MainActivity;

/**
 * Each instance carries the position and finished flag captured when it was built, so a queued
 * report sends those values even if playback has moved on.
 */
public final class ProgressReportTask implements Runnable {
    public final MainActivity activity;
    public final PlaybackInfo playback;
    public final long position;
    public final boolean finished;

    public ProgressReportTask(MainActivity activity, PlaybackInfo playback, long position, boolean finished) {
        this.activity = activity;
        this.playback = playback;
        this.position = position;
        this.finished = finished;
    }

    @Override
    public void run() {
        // Every exception from the repository is caught here, so a failed report never escapes to
        // the pool thread; only the exception's class name is logged.
        try {
            activity.repository.progress(playback, position, finished);
        } catch (Exception failure) {
            Log.w("TV4Progress", "Progress not saved: " + failure.getClass().getSimpleName());
        }
    }
}
