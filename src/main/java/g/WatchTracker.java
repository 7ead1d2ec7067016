/*
 * Records what is watched: start, play and pause, and stop with the time watched, stamped by the
 * anchored clock and with a VOD item's names, for the next watch report.
 */
package g;

import org.json.JSONException;
import org.json.JSONObject;

public final class WatchTracker {
    /**
     * Tells whether the picture is playing.
     */
    public interface Source {
        boolean playing();
    }

    public final WatchReporter reporter;
    public final Clock clock;
    public final WatchState state;
    public WatchAnchor anchor;
    public WatchTarget target;
    public Source source;
    public long startedAt;
    public boolean playing;

    public WatchTracker(WatchReporter reporter, Clock clock) {
        this.reporter = reporter;
        this.clock = clock;
        this.state = reporter.state;
    }

    public void start(Source source, WatchTarget target) {
        if (this.target != null && this.target.reportingId.equals(target.reportingId)) return;
        stop();
        this.source = source;
        this.target = target;
        startedAt = clock.now();
        playing = false;
        record("start", 0L);
    }

    public void stop() {
        if (target == null) return;
        record("stop", clock.now() - startedAt);
        target = null;
        source = null;
    }

    public void onStateChanged() {
        if (target == null || source.playing() == playing) return;
        playing = !playing;
        record(playing ? "play" : "pause", 0L);
    }

    public final void record(String type, long watchedMs) {
        try {
            JSONObject event = new JSONObject().put("type", type).put("reportingId", target.reportingId)
                    .put("name", target.name).put("group", target.group).put("at", clock.now());
            if (watchedMs > 0) event.put("watchedMs", watchedMs);
            // A VOD item's names, where its target carries them.
            if (target.itemName.length() > 0) event.put("episode", target.episode);
            String[] names = {"itemName", "seriesName", "seasonName", "episodeLabel", "categoryName", "libraryName"};
            String[] values = {target.itemName, target.seriesName, target.seasonName, target.episodeLabel, target.categoryName,
                    target.libraryName};
            for (int i = 0; i < names.length; i++) if (values[i].length() > 0) event.put(names[i], values[i]);
            state.add(event);
        } catch (JSONException ignored) {
        }
    }
}
