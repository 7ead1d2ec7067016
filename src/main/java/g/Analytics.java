/*
 * Named app events (a setting changed, a line switched) that go to the backend with the next
 * watch report.
 */
package g;

import android.content.Context;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONException;
import org.json.JSONObject;

public final class Analytics {
    public static final ConcurrentLinkedQueue<JSONObject> events = new ConcurrentLinkedQueue<>();

    private Analytics() {
    }

    public static void log(Context context, String name) {
        try {
            if (events.size() < 200) events.add(new JSONObject().put("type", "app").put("name", name).put("at", System.currentTimeMillis()));
        } catch (JSONException ignored) {
        }
    }
}
