/*
 * Watch events not yet sent, recorded under one anchor; a new anchor clears them.
 */
package g;

import java.util.ArrayList;

import org.json.JSONObject;

public final class WatchState {
    public final ArrayList<JSONObject> events = new ArrayList<>();
    public WatchAnchor anchor;

    public synchronized void add(JSONObject event) {
        if (events.size() < 500) events.add(event);
    }

    public synchronized void clear() {
        events.clear();
    }
}
