/*
 * Picks text out of loosely shaped server documents.
 */
package e;

import org.json.JSONObject;

public final class JsonStrings {
    private JsonStrings() {
    }

    /**
     * The first of the keys whose value is a non-blank string, trimmed; empty when none is.
     */
    public static String first(JSONObject object, String... keys) {
        for (String key : keys) {
            Object value = object.opt(key);
            if (value instanceof String && ((String) value).trim().length() > 0) return ((String) value).trim();
        }
        return "";
    }
}
