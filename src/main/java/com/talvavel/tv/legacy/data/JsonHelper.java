/*
 * JSON, URL and crypto helpers shared by the catalogs and the screens.
 */
package com.talvavel.tv.legacy.data;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.HttpUrl;
import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for the catalog and screen code: lenient readers that turn missing, null or
 * structured JSON values into empty text or defaults, builders for header maps and stream
 * addresses, URL origin and path checks, and parsers for local times and catalog item lists. No
 * state is shared between calls. decrypt depends on deriveKey: it derives two separate keys from
 * one master key, one to check the stored MAC and one for AES, and it checks the MAC before it
 * decrypts anything.
 */
public final class JsonHelper {
    private JsonHelper() {
    }

    /**
     * A string, number or boolean value as trimmed text; empty when missing or null.
     */
    public static String optText(String name, JSONObject object) {
        // A null parent object and an absent key both end up null here, so callers can chain this
        // on an object that may be missing.
        Object value = object == null ? null : object.opt(name);
        // A nested object or array reads as "" instead of its JSON text, so a field that holds a
        // structure counts as absent.
        if (value == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) {
            return "";
        }
        // Numbers and booleans come back in string form, for example 3 gives "3". The trim comes
        // after the conversion, so a value of only spaces gives "".
        return String.valueOf(value).trim();
    }

    public static String requireText(String name, JSONObject object) {
        String value = optText(name, object);
        // optText trims, so a value of only whitespace also counts as missing here.
        if (value.length() == 0) throw new IllegalArgumentException("missing " + name);
        return value;
    }

    /**
     * Only a JSON boolean counts; anything else gives the default.
     */
    public static boolean optFlag(JSONObject object, String name, boolean fallback) {
        // Unlike optText, object must not be null. A string "true" or the number 1 still gives the
        // fallback.
        Object value = object.opt(name);
        return value instanceof Boolean ? (Boolean) value : fallback;
    }

    /**
     * Returns null when the parent or the key is missing or the value has another type, so callers
     * must check for null.
     */
    public static JSONObject optObject(String name, JSONObject object) {
        return object == null ? null : object.optJSONObject(name);
    }

    public static JSONArray optArray(String name, JSONObject object) {
        return object == null ? null : object.optJSONArray(name);
    }

    /**
     * The object's string values as request headers; null gives an empty map.
     */
    public static Map<String, String> headers(JSONObject object) {
        // LinkedHashMap keeps the headers in the order the JSON object's keys are iterated.
        Map<String, String> headers = new LinkedHashMap<>();
        if (object == null) return headers;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = optText(key, object);
            // Keys are trimmed before they are stored, so " X" and "X" collide and the later one
            // wins. Empty values and non-scalar values are dropped.
            if (key.trim().length() > 0 && value.length() > 0) headers.put(key.trim(), value);
        }
        return headers;
    }

    /**
     * Splits a "url|Name=value&Name=value" stream address: the part after '|' goes into headers
     * and the bare URL is returned.
     */
    public static String resolveUrl(String url, Map<String, String> headers) {
        String text = url.trim();
        int bar = text.indexOf('|');
        if (bar < 0) return text;
        for (String pair : text.substring(bar + 1).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) headers.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
        }
        return text.substring(0, bar).trim();
    }

    public static boolean isHttps(String url) {
        // HttpUrl.parse gives null for text it cannot parse as an http or https URL, and that
        // gives false.
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url.trim());
        return parsed != null && parsed.isHttps();
    }

    public static boolean sameOrigin(HttpUrl a, HttpUrl b) {
        // port() is HttpUrl's effective port, so an explicit default port matches an omitted one.
        return a != null && b != null && a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
    }

    /**
     * True when child lies on root's origin at or below root's path.
     */
    public static boolean isWithin(HttpUrl child, HttpUrl root) {
        if (!sameOrigin(child, root)) return false;
        String base = root.encodedPath();
        // A trailing slash on both sides stops prefix matches across segment boundaries. With root
        // /media, the child /media/a passes, /media itself passes, and /mediaX fails.
        if (!base.endsWith("/")) base += "/";
        return (child.encodedPath() + (child.encodedPath().endsWith("/") ? "" : "/")).startsWith(base)
                && !child.pathSegments().contains("..");
    }

    public static String formatDeviceCode(String code) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < code.length(); i++) {
            // A space goes before every fourth character after the first, so "ABCDEFGH" gives
            // "ABCD EFGH" and "ABCDE" gives "ABCD E".
            if (i > 0 && i % 4 == 0) out.append(' ');
            out.append(code.charAt(i));
        }
        return out.toString();
    }

    /**
     * Epoch milliseconds of an "HH:mm" time on a yyyy-MM-dd date in local time, or -1.
     */
    public static long epochMs(String date, String time) {
        // "7:05" passes this check and "07:5" returns -1. An hour such as 25 passes here and is
        // left to the strict parser.
        if (!time.matches("\\d{1,2}:\\d{2}")) return -1L;
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
        // parses in the device's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // Strict parsing makes an impossible date, such as a 30th of February, fail instead of
        // rolling over into the next month.
        format.setLenient(false);
        try {
            return format.parse(date + " " + time).getTime();
        } catch (ParseException ex) {
            return -1L;
        }
    }

    /**
     * The item as sent back to its catalog: its raw fields with the parsed ones on top.
     */
    public static JSONObject itemJson(Models.Item item) throws JSONException {
        // Copying through toString leaves item.raw unchanged; raw must not be null.
        JSONObject json = new JSONObject(item.raw.toString());
        // Parsed fields replace raw keys that have the same name, so edits made to the item win
        // over what the catalog first sent.
        return json.put("id", item.id).put("name", item.name).put("type", item.type).put("overview", item.overview)
                .put("posterUrl", item.posterUrl).put("year", item.year).put("durationMs", item.durationMs)
                .put("resumeMs", item.resumeMs).put("folder", item.folder).put("favorite", item.favorite);
    }

    /**
     * Reads the "items" array of a catalog reply; entries without an id are skipped. Children
     * default to type Episode, other items to Movie.
     */
    public static ArrayList<Models.Item> parseItems(JSONObject response, String sourceId, boolean children)
            throws JSONException {
        ArrayList<Models.Item> items = new ArrayList<>();
        JSONArray array = response.optJSONArray("items");
        // A missing or non-array "items" gives an empty list, never null.
        if (array == null) return items;
        for (int i = 0; i < array.length(); i++) {
            JSONObject raw = array.optJSONObject(i);
            // Entries that are not objects, and entries whose id is missing or blank, are skipped.
            if (raw == null || optText("id", raw).length() == 0) continue;
            Models.Item item = new Models.Item();
            item.id = optText("id", raw);
            // If "name" exists but is null or blank, the name becomes "", not the id. The same
            // holds for "type" below.
            item.name = raw.has("name") ? optText("name", raw) : item.id;
            item.type = raw.has("type") ? optText("type", raw) : children ? "Episode" : "Movie";
            item.overview = optText("overview", raw);
            item.posterUrl = optText("posterUrl", raw);
            item.year = raw.optInt("year", 0);
            // Negative durations and resume positions are clamped to 0.
            item.durationMs = Math.max(0L, raw.optLong("durationMs", 0L));
            item.resumeMs = Math.max(0L, raw.optLong("resumeMs", 0L));
            // An explicit folder value wins. Otherwise Series or Season, in any letter case,
            // counts as a folder, and an empty type does not.
            item.folder = raw.optBoolean("folder", "Series".equalsIgnoreCase(item.type) || "Season".equalsIgnoreCase(item.type));
            item.favorite = raw.optBoolean("favorite", false);
            // raw is kept so that itemJson can send back the fields this parser ignores.
            item.raw = raw;
            items.add(item);
        }
        return items;
    }

    public static ArrayList<String> parseStrings(String json) {
        ArrayList<String> values = new ArrayList<>();
        try {
            // On a parse error the values read so far are returned, which may be an empty list.
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) values.add(array.getString(i));
        } catch (JSONException ignored) {
        }
        return values;
    }

    /**
     * The item delta places away from current (matched by id) in items, or null.
     */
    public static Models.Item adjacent(List<Models.Item> items, Models.Item current, int delta) {
        if (current == null) return null;
        for (int i = 0; i < items.size(); i++) {
            // Items are matched by id, so with duplicate ids the first one found is used. Ids must
            // not be null. A delta of -1 at index 0 gives null.
            if (items.get(i).id.equals(current.id)) {
                int target = i + delta;
                return target >= 0 && target < items.size() ? items.get(target) : null;
            }
        }
        return null;
    }

    /**
     * A 32-byte key for one purpose, HMAC-SHA256 of the label under the master key.
     */
    public static byte[] deriveKey(byte[] key, String label) throws NoSuchAlgorithmException, InvalidKeyException,
            IOException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        // The HMAC-SHA256 output is 32 bytes, which gives AES-256 in decrypt.
        return mac.doFinal(label.getBytes("UTF-8"));
    }

    /**
     * Reverses ResourceStore.saveSources: checks the MAC of "iv.ciphertext", then decrypts.
     */
    public static String decrypt(byte[] key, String stored) throws NoSuchAlgorithmException, InvalidKeyException,
            IOException, NoSuchPaddingException, InvalidAlgorithmParameterException, BadPaddingException,
            IllegalBlockSizeException {
        // The stored text must be exactly three dot-separated base64 parts. Any other count, or
        // base64 that fails to decode, is reported as corrupt.
        String[] parts = stored.split("\\.");
        ByteString iv = parts.length == 3 ? ByteString.decodeBase64(parts[0]) : null;
        ByteString data = parts.length == 3 ? ByteString.decodeBase64(parts[1]) : null;
        ByteString tag = parts.length == 3 ? ByteString.decodeBase64(parts[2]) : null;
        if (iv == null || data == null || tag == null) throw new IOException("资源数据损坏");
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deriveKey(key, "authenticate"), "HmacSHA256"));
        // The MAC covers the base64 text of the IV and the ciphertext joined by '.', not their raw
        // bytes.
        byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes("UTF-8"));
        // The comparison runs in constant time, and data that fails it never reaches the cipher.
        if (!MessageDigest.isEqual(expected, tag.toByteArray())) throw new IOException("资源数据损坏");
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(deriveKey(key, "encrypt"), "AES"),
                new IvParameterSpec(iv.toByteArray()));
        return new String(cipher.doFinal(data.toByteArray()), "UTF-8");
    }
}
