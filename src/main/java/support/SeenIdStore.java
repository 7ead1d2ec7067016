/*
 * The notice keys already shown, restored from a JSON array of strings; bad text starts empty.
 */
package support;

import java.util.LinkedHashSet;

import org.json.JSONArray;

public final class SeenIdStore {
    public final LinkedHashSet<String> ids = new LinkedHashSet<>();

    public SeenIdStore(String json) {
        try {
            JSONArray array = new JSONArray(json == null ? "[]" : json);
            for (int i = 0; i < array.length(); i++) ids.add(array.optString(i, ""));
        } catch (Exception ignored) {
        }
    }

    /**
     * Records the key and returns true when it was not yet seen.
     */
    public synchronized boolean addIfAbsent(String key) {
        return ids.add(key);
    }
}
