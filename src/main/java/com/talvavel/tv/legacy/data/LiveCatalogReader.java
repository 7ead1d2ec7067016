/*
 * Streams a live-channel catalog into a flat list of Channel objects without reading the whole
 * text first. read walks the top-level object and passes each entry of "groups" to readGroup.
 * readGroup copies the allowed keys of each channel into a JSONObject through readValue and builds
 * the Channel with readChannel. The shared list carries numbering and size limits across groups,
 * and group ids must be unique across the catalog. Any malformed structure ends the whole read
 * with an exception and no partial list is returned.
 */
package com.talvavel.tv.legacy.data;

import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LiveCatalogReader {
    /**
     * Top-level keys may come in any order and unknown ones are skipped. The list is returned only
     * after the closing brace and the end of input are confirmed.
     */
    public static List<Channel> read(Reader input) throws IOException {
        JsonReader reader = new JsonReader(input);
        ArrayList<Channel> channels = new ArrayList<>();
        HashSet<String> groups = new HashSet<>();
        try {
            String revision = "";
            boolean hasGroups = false;
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("revision".equals(name)) {
                    revision = readNonEmptyString(reader);
                } else if ("groups".equals(name)) {
                    if (hasGroups) throw new IOException("duplicate groups");
                    hasGroups = true;
                    reader.beginArray();
                    while (reader.hasNext()) readGroup(reader, channels, groups);
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // revision must have been a non-empty string, and groups must be present, even as an
            // empty array. Anything after the top-level object is rejected.
            if (revision.length() == 0 || !hasGroups || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IOException("invalid live catalog");
            }
        } catch (JSONException | IllegalStateException | IllegalArgumentException ex) {
            throw new IOException("invalid live catalog", ex);
        }
        return channels;
    }

    /**
     * Appends one group's channels to channels and records its id in groups, which the caller
     * shares across all groups to catch repeated ids.
     */
    public static void readGroup(JsonReader reader, ArrayList<Channel> channels,
                                 HashSet<String> groups) throws IOException, JSONException {
        String groupId = "", groupName = "";
        boolean hasChannels = false;
        HashSet<String> itemIds = new HashSet<>();
        // start marks where this group's channels begin in the shared list, so they can be tagged
        // or dropped once the whole group object is read.
        int start = channels.size();
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if ("id".equals(name)) {
                groupId = readNonEmptyString(reader);
            } else if ("name".equals(name)) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                } else {
                    groupName = reader.nextString().trim();
                }
            } else if ("channels".equals(name)) {
                if (hasChannels) throw new IOException("duplicate channels");
                hasChannels = true;
                // A null channels value still counts as the group's one channels entry and adds
                // nothing.
                if (reader.peek() == JsonToken.NULL) {
                    reader.nextNull();
                    continue;
                }
                reader.beginArray();
                while (reader.hasNext()) {
                    // Channels of this group are skipped without being decoded.
                    if ("官网直播".equals(
                            groupName == null ? "" : groupName.trim())) {
                        reader.skipValue();
                        continue;
                    }
                    // This running cap of 8320 sits above the 8192 checked after each group,
                    // because channels decoded before the group's name is known may be removed
                    // later. For example, with 8192 kept so far, a skipped group whose channels
                    // precede its name can decode 128 before this throws.
                    if (channels.size() >= 8320) {
                        throw new IOException("live catalog exceeds device limit");
                    }
                    JSONObject item = new JSONObject();
                    // Each channel gets its own allowance, shared by every nested value readValue
                    // decodes for it, so one channel object holds at most 8192 values.
                    int[] budget = {8192};
                    reader.beginObject();
                    while (reader.hasNext()) {
                        String key = reader.nextName();
                        if ("id".equals(key) || "name".equals(key) || "logo".equals(key)
                                || "number".equals(key) || "epgId".equals(key)
                                || "epgUrl".equals(key) || "routes".equals(key)
                                || "epg".equals(key) || "telemetry".equals(key)) {
                            item.put(key, readValue(reader, 0, budget));
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                    // The fallback number is the channel's 1-based position in the whole list,
                    // including earlier groups.
                    Channel channel = readChannel(item, channels.size() + 1);
                    // Channel ids need to be unique only within this group, so the same id may
                    // appear again in another group.
                    if (!itemIds.add(channel.id)) throw new IOException("duplicate channel id");
                    channels.add(channel);
                }
                reader.endArray();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        // The group id is checked only after the whole object is consumed, so a missing or
        // repeated id fails even after its channels were decoded.
        if (groupId.length() == 0 || !groups.add(groupId)) throw new IOException("invalid group id");
        // The skip inside the loop works only when name came before channels in the JSON. This
        // clears the channels that were decoded while the name was still unknown.
        if ("官网直播".equals(
                groupName == null ? "" : groupName.trim())) {
            channels.subList(start, channels.size()).clear();
        } else {
            // After a kept group, the total must fit in 8192. groupId and group are then stamped
            // onto this group's channels only.
            if (channels.size() > 8192) {
                throw new IOException("live catalog exceeds device limit");
            }
            for (int i = start; i < channels.size(); i++) {
                channels.get(i).groupId = groupId;
                channels.get(i).group = groupName;
            }
        }
    }

    /**
     * Builds a Channel from the filtered item. Entries in routes and epg must be objects, and
     * route ids must be unique within the channel.
     */
    private static Channel readChannel(JSONObject raw, int fallbackNumber) {
        Channel channel = new Channel();
        channel.id = JsonHelper.requireText("id", raw);
        channel.name = JsonHelper.optText("name", raw);
        channel.logo = JsonHelper.optText("logo", raw);
        Object number = raw.opt("number");
        channel.number = fallbackNumber;
        if (number != null && number != JSONObject.NULL) {
            if (!(number instanceof String || number instanceof Number)) {
                throw new IllegalArgumentException("invalid channel number");
            }
            // number may be a string or a numeric value, and anything that does not parse as a
            // positive int falls back. For example, "12" gives 12, while "0", -3 or 12.5 (which
            // String.valueOf turns into "12.5") give fallbackNumber.
            int parsed = fallbackNumber;
            try { parsed = Integer.parseInt(String.valueOf(number)); } catch (NumberFormatException ignored) {}
            channel.number = parsed > 0 ? parsed : fallbackNumber;
        }
        channel.epgId = JsonHelper.optText("epgId", raw);
        channel.epgUrl = JsonHelper.optText("epgUrl", raw);
        channel.telemetry = raw.optJSONObject("telemetry");
        JSONArray routes = JsonHelper.optArray("routes", raw);
        HashSet<String> routeIds = new HashSet<>();
        if (routes != null) for (int i = 0; i < routes.length(); i++) {
            JSONObject route = routes.optJSONObject(i);
            if (route == null) throw new IllegalArgumentException("invalid catalog entry");
            LiveStream stream = new LiveStream();
            stream.id = JsonHelper.requireText("id", route);
            if (!routeIds.add(stream.id)) throw new IllegalArgumentException("duplicate catalog id");
            stream.name = JsonHelper.optText("name", route);
            // An unnamed route is labelled with its 1-based position, so the third route becomes
            // "线路 3".
            if (stream.name.length() == 0) stream.name = "线路 " + (i + 1);
            stream.healthy = JsonHelper.optFlag(route, "healthy", true);
            stream.headers = JsonHelper.headers(JsonHelper.optObject("headers", route));
            stream.url = JsonHelper.resolveUrl(JsonHelper.requireText("url", route), stream.headers);
            stream.unsupported = unsupported(stream.url, route);
            channel.streams.add(stream);
            String fallback = JsonHelper.optText("fallbackUrl", route);
            if (fallback.length() > 0) {
                // The fallback gets its own copy of the route headers, so whatever resolveUrl does
                // with that map stays off stream.headers.
                stream.fallbackHeaders = new LinkedHashMap<>(stream.headers);
                stream.fallbackUrl = JsonHelper.resolveUrl(fallback, stream.fallbackHeaders);
            }
        }
        JSONArray epg = JsonHelper.optArray("epg", raw);
        if (epg != null) for (int i = 0; i < epg.length(); i++) {
            JSONObject guide = epg.optJSONObject(i);
            if (guide == null) throw new IllegalArgumentException("invalid catalog entry");
            EpgProgram program = new EpgProgram();
            program.title = JsonHelper.optText("title", guide);
            program.startEpochMs = guide.optLong("startEpochMs", -1L);
            program.endEpochMs = guide.optLong("endEpochMs", -1L);
            // A missing time defaults to -1 and is rejected. An empty or reversed interval also
            // fails, for example start 1000 with end 1000.
            if (program.startEpochMs < 0 || program.endEpochMs <= program.startEpochMs) {
                throw new IllegalArgumentException("invalid live EPG interval");
            }
            channel.epg.add(program);
        }
        return channel;
    }

    // DRM and DASH routes cannot be played on this device.
    private static boolean unsupported(String rawUrl, JSONObject route) {
        if (route.optJSONObject("drm") != null) return true;
        String type = JsonHelper.optText("format", route).toLowerCase(Locale.ROOT);
        if (type.equals("dash") || type.equals("mpd") || type.equals("widevine")) return true;
        String text = rawUrl.trim();
        int end = text.length();
        for (char terminator : new char[]{'?', '#', '|'}) {
            int index = text.indexOf(terminator);
            if (index >= 0 && index < end) end = index;
        }
        return text.substring(0, end).toLowerCase(Locale.ROOT).endsWith(".mpd");
    }

    /**
     * Requires a real string token, not a number or null, and returns it trimmed, so whitespace
     * alone counts as empty.
     */
    public static String readNonEmptyString(JsonReader reader) throws IOException {
        if (reader.peek() != JsonToken.STRING) throw new IOException("invalid catalog string");
        String value = reader.nextString().trim();
        if (value.length() == 0) throw new IOException("empty catalog string");
        return value;
    }

    public static Object readValue(JsonReader reader, int depth, int[] budget)
            throws IOException, JSONException {
        // Depth 0 is the value of a channel key itself, so nesting beyond nine levels fails. Every
        // value, whether container or leaf, uses one unit of budget.
        if (depth > 8 || --budget[0] < 0) {
            throw new IOException("live channel exceeds device limit");
        }
        switch (reader.peek()) {
            case BEGIN_OBJECT:
                JSONObject object = new JSONObject();
                reader.beginObject();
                while (reader.hasNext()) object.put(reader.nextName(), readValue(reader, depth + 1, budget));
                reader.endObject();
                return object;
            case BEGIN_ARRAY:
                JSONArray array = new JSONArray();
                reader.beginArray();
                while (reader.hasNext()) array.put(readValue(reader, depth + 1, budget));
                reader.endArray();
                return array;
            case STRING:
                return reader.nextString();
            case NUMBER:
                // Numbers are read as text so integers keep full long precision. Text that does
                // not fit a long, such as "1.5" or "1e3", becomes a Double.
                String number = reader.nextString();
                try {
                    return Long.valueOf(number);
                } catch (NumberFormatException ignored) {
                    return Double.valueOf(number);
                }
            case BOOLEAN:
                return reader.nextBoolean();
            case NULL:
                reader.nextNull();
                return JSONObject.NULL;
            default:
                throw new IOException("invalid channel value");
        }
    }

}
