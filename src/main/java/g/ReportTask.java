/*
 * Posts the pending events in batches within the limits the status document granted; a batch
 * that fails is kept for the next report. Nothing is sent while reporting is disabled.
 */
package g;

import h.DeviceInfo;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each run moves Analytics.events into the shared WatchState, sends at most one batch and returns,
 * so events beyond one batch wait for a later run. A disabled reporting never drains either queue.
 */
public final class ReportTask implements Runnable {
    public final WatchReporter reporter;
    public final WatchReporting reporting;
    public final DeviceInfo device;

    public ReportTask(WatchReporter reporter, WatchReporting reporting, DeviceInfo device) {
        this.reporter = reporter;
        this.reporting = reporting;
        this.device = device;
    }

    @Override
    public void run() {
        if (!reporting.enabled) return;
        WatchState state = reporter.state;
        ArrayList<JSONObject> batch = new ArrayList<>();
        synchronized (state) {
            // state.add is synchronized on the same object, so this reentrant call keeps the lock,
            // and its 500-event cap applies to every moved event.
            for (JSONObject event; (event = Analytics.events.poll()) != null; ) state.add(event);
            if (state.events.isEmpty()) return;
            while (batch.size() < reporting.maxEvents && !state.events.isEmpty()) batch.add(state.events.remove(0));
        }
        try {
            String body = "";
            // Shrinks the batch one event at a time until the UTF-8 body fits maxBodyBytes. A
            // single event is sent even when it is oversized, so the loop always ends.
            while (!batch.isEmpty()) {
                JSONObject report = new JSONObject().put("deviceId", device.id).put("deviceCode", device.code)
                        .put("anchorId", state.anchor == null ? "" : state.anchor.id).put("events", new JSONArray(batch));
                body = report.toString();
                if (body.getBytes("UTF-8").length <= reporting.maxBodyBytes || batch.size() == 1) break;
                synchronized (state) {
                    // Returning the last event to index 0 keeps the original order: with batch
                    // [e1,e2,e3], e3 goes back first and then e2 lands in front of it.
                    state.events.add(0, batch.remove(batch.size() - 1));
                }
            }
            Request request = new Request.Builder().url(reporting.endpoint)
                    .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body)).build();
            try (Response response = reporter.session.execute(request, false)) {
                if (!response.isSuccessful()) throw new java.io.IOException("http " + response.code());
            }
        } catch (Exception failure) {
            // Any failure, whether JSON, encoding, network or a non-2xx status, puts the whole
            // batch back ahead of newer events, in order, for the next run.
            synchronized (state) {
                state.events.addAll(0, batch);
            }
        }
    }
}
