/*
 * Loads channel schedules one at a time off the main thread and hands each result, or its
 * failure, back to the main screen, which then starts the next queued fetch.
 */
package a;

import com.talvavel.tv.legacy.data.Channel;
import com.talvavel.tv.legacy.data.EpgProgram;
import com.talvavel.tv.legacy.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundLoader {
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public boolean closed;

    public synchronized void loadEpg(MainActivity activity, Channel channel) {
        if (closed) return;
        executor.execute(() -> {
            List<EpgProgram> programs;
            boolean failed = false;
            try {
                programs = activity.repository.epg(channel);
            } catch (Exception error) {
                programs = new ArrayList<>();
                failed = true;
            }
            List<EpgProgram> loaded = programs;
            boolean failure = failed;
            activity.handler.post(() -> {
                activity.epgQueue.loading.remove(channel.id);
                if (activity.destroyed) return;
                activity.cacheEpg(channel, loaded, failure);
                activity.onEpgLoaded(channel, loaded, failure);
                activity.handler.post(activity.epgFetchTask);
            });
        });
    }
}
