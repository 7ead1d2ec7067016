/*
 * Routes catalog, playback, progress and live-TV calls to one of two backends. A source id with
 * the "resource:" prefix is looked up in resourceStore and handed to externalCatalog. Any other
 * source id is itself the catalog URL: a JSON action body is posted to it through
 * postCatalogRequest, which requires HTTPS and runs the shared session's URL guard. config() reads
 * the status document into a Models.Config; live() reads its live catalog URL, and its reporting
 * limits and time anchor are set from the same response. Items from remote catalogs are tagged
 * with their source id so that later calls can route them back.
 */
package com.talvavel.tv.legacy.data;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;

import b.VersionGate;

import c.ServerSession;

import com.talvavel.tv.legacy.notice.NoticeMessage;

import e.JsonStrings;

import g.ClockSource;
import g.TimeParser;
import g.WatchAnchor;
import g.WatchReporting;
import g.WatchTarget;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.IOException;
import java.io.Reader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

public final class TvRepository {
    public final ServerSession session;
    /**
     * Device-stored sources; it is consulted only when a "resource:" id is passed in.
     */
    public final ResourceStore resourceStore;
    /**
     * Shares the session's HTTP client and device id, and serves every personal-source call.
     */
    public final ExternalCatalog externalCatalog;

    /**
     * Missing dependencies fail at once. The store is built on the application context rather than
     * on the caller's context.
     */
    public TvRepository(Context context, ServerSession serverSession) {
        if (context == null || serverSession == null) {
            throw new IllegalArgumentException("repository dependencies missing");
        }
        Context app = context.getApplicationContext();
        session = serverSession;
        resourceStore = new ResourceStore(app);
        externalCatalog = new ExternalCatalog(serverSession.httpClient, serverSession.deviceInfo.id);
    }

    /**
     * Writes the source id into each item's raw JSON under "_catalog". A favoriteKey is added only
     * when the item has none, for example source "src" and id "42" give "src:42"; an existing
     * favoriteKey is kept as it is.
     */
    public static void tagCatalog(String sourceId, ArrayList<Models.Item> items) throws JSONException {
        for (Models.Item item : items) {
            item.raw.put("_catalog", sourceId);
            if (!item.raw.has("favoriteKey")) {
                item.raw.put("favoriteKey", sourceId + ":" + item.id);
            }
        }
    }

    /**
     * Reads back the tag written by tagCatalog. A null item or an untagged item yields the
     * fallback.
     */
    public static String catalog(Models.Item item, String fallback) {
        if (item == null) {
            return fallback;
        }
        return item.raw.optString("_catalog", fallback);
    }

    // Sources kept on the device are addressed with the "resource:" prefix.
    public static boolean personal(String sourceId) {
        return sourceId != null && sourceId.startsWith("resource:");
    }

    /**
     * Parses the payload's "telemetry" object. When both the telemetry and the item exist, the
     * item's series, season, episode, category and library names are merged in, with an episode
     * flag taken from the item type. If building the item JSON fails, the plain telemetry is
     * returned, so reporting data is not lost.
     */
    public static WatchTarget watchMetadata(PlaybackInfo info) {
        if (info == null || info.payload == null) {
            return null;
        }
        WatchTarget telemetry = WatchTarget.of(info.payload.optJSONObject("telemetry"), info.title, "");
        if (telemetry == null || info.item == null) {
            return telemetry;
        }
        Models.Item item = info.item;
        try {
            JSONObject itemJson = JsonHelper.itemJson(item);
            return VersionGate.withItem(telemetry, "Episode".equalsIgnoreCase(item.type), item.name,
                    itemJson.optString("seriesName", ""), itemJson.optString("seasonName", ""),
                    itemJson.optString("episodeLabel", ""), itemJson.optString("categoryName", ""),
                    itemJson.optString("libraryName", ""));
        } catch (Exception ex) {
            return telemetry;
        }
    }

    public Models.Config config() throws IOException {
        // Elapsed-realtime readings taken before and after the status request give the round trip
        // used for the watch anchor. That clock is monotonic, so wall-clock changes do not skew
        // it.
        long requestedAt = SystemClock.elapsedRealtime();
        Request.Builder statusBuilder = new Request.Builder();
        statusBuilder.url(session.resolve(session.statusUrl.toString()));
        statusBuilder.method("GET", null);
        Request statusRequest = statusBuilder.build();
        JSONObject status = session.executeJson(statusRequest, "GET".equals(statusRequest.method()));
        long respondedAt = SystemClock.elapsedRealtime();
        // API entries are updated in memory and also saved to the "tv3_network" preferences under
        // "entries". A status document without this array leaves both unchanged.
        JSONArray entries = status.optJSONArray("apiEntries");
        if (entries != null) {
            session.apiEntries.update(entries);
            session.context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit()
                .putString("entries", entries.toString()).apply();
        }
        Models.Config config = new Models.Config();
        config.deviceCode = JsonHelper.formatDeviceCode(session.deviceInfo.code);
        config.revision = JsonHelper.optText("revision", status);
        // The welcome text is the first non-empty value among the listed top-level keys. Failing
        // that, it comes from the "ui" object, then from the "branding" object, and it ends as an
        // empty string when none has one.
        String welcome = JsonStrings.first(status, "adtext", "welcome", "welcomeText", "welcomeWord",
                "welcomeMessage", "welcomeContent", "welcome_text", "welcome_word", "greeting");
        if (welcome.length() <= 0) {
            JSONObject ui = status.optJSONObject("ui");
            if (ui == null
                    || (welcome = JsonStrings.first(ui, "welcome", "welcomeText", "welcomeWord", "greeting"))
                    .length() <= 0) {
                JSONObject branding = status.optJSONObject("branding");
                welcome = branding == null
                    ? ""
                    : JsonStrings.first(branding, "welcome", "welcomeText", "welcomeWord", "greeting");
            }
        }
        config.welcomeText = welcome;
        config.noticeSettings = status;
        config.pushUrl = JsonHelper.optText("pushUrl", status);
        config.banner = NoticeMessage.parse(status.optJSONObject("message"), status, true);
        config.startupPopup = NoticeMessage.parse(status.optJSONObject("startupPopup"), status, false);
        // The poll interval is clamped to 300–7200 seconds. A missing value gives 3600, 60 becomes
        // 300 and 10000 becomes 7200.
        config.pollSeconds = Math.max(300, Math.min(7200, status.optInt("pollIntervalSeconds", 3600)));
        JSONObject license = status.optJSONObject("license");
        // Only a JSON boolean true authorizes the device. A string "true" or the number 1 fails
        // the Boolean.TRUE.equals test.
        config.authorized = license != null && Boolean.TRUE.equals(license.opt("authorized"));
        // A missing license object yields a fixed message; otherwise the server's reason is used,
        // even when it is empty.
        String reason = license == null
            ? "\u540e\u53f0\u672a\u8fd4\u56de\u6388\u6743\u4fe1\u606f"
            : JsonHelper.optText("reason", license);
        config.message = reason;
        if (!config.authorized) {
            // An unauthorized device with an empty reason gets a fixed default message. All
            // catalog URLs stay unset unless the device is authorized.
            if (reason.length() == 0) {
                config.message = "\u8bbe\u5907\u5c1a\u672a\u6388\u6743";
            }
        } else {
            // A negative expiry from the server is stored as 0.
            config.expiresAt = Math.max(0L, license.optLong("expiresAt", 0L));
            JSONObject live = JsonHelper.optObject("live", status);
            // An enabled live catalog with a non-HTTPS URL aborts the whole config() call with an
            // exception. In contrast, a non-HTTPS vod or emby URL only leaves that catalog
            // disabled.
            if (live != null && JsonHelper.optFlag(live, "enabled", false)) {
                String liveUrl = JsonHelper.requireText("catalogUrl", live);
                if (!JsonHelper.isHttps(liveUrl)) {
                    throw new IllegalArgumentException("live catalog requires HTTPS");
                }
                config.liveRevision = JsonHelper.requireText("revision", live);
                config.liveCatalogUrl = liveUrl;
                config.liveEnabled = true;
            }
            JSONObject vod = status.optJSONObject("vod");
            String vodUrl = vod == null ? "" : JsonHelper.optText("catalogUrl", vod);
            if (JsonHelper.isHttps(vodUrl)) {
                config.vodCatalogUrl = vodUrl;
                config.vodEnabled = true;
            }
            JSONObject emby = status.optJSONObject("emby");
            String embyUrl = emby == null ? "" : JsonHelper.optText("catalogUrl", emby);
            if (JsonHelper.isHttps(embyUrl)) {
                config.embyCatalogUrl = embyUrl;
                config.embyEnabled = true;
            }
        }
        if (config.authorized) {
            HttpUrl statusUrl = session.statusUrl;
            WatchReporting reporting;
            try {
                // Any missing key or wrong type makes the get* calls throw, and the catch below
                // disables reporting. Reporting stays on only for schema "1.0", reporting id
                // version 1, the exact endpoint path, and a statusUrl that passes the listed
                // checks.
                JSONObject capability = status.getJSONObject("capabilities").getJSONObject("playbackReporting");
                if (!capability.getBoolean("enabled")
                        || !"1.0".equals(capability.getString("schemaVersion"))
                        || capability.getInt("reportingIdVersion") != 1
                        || !"/v5/playback/events".equals(capability.getString("endpoint"))
                        || statusUrl == null || !statusUrl.isHttps() || statusUrl.encodedUsername().length() != 0
                        || statusUrl.encodedPassword().length() != 0) {
                    reporting = WatchReporting.disabled();
                } else {
                    // Throws when effectiveAt is not a valid timestamp.
                    TimeParser.parse(capability.getString("effectiveAt"));
                    String ruleVersion = capability.getString("ruleVersion");
                    int maxEvents = capability.getInt("maxEventsPerBatch");
                    int maxBodyBytes = capability.getInt("maxBodyBytes");
                    // The rule version must be 1 to 80 characters of lowercase letters, digits or
                    // hyphens. A body limit under 2048 bytes also disables reporting.
                    if (maxEvents < 1 || maxBodyBytes < 2048 || !ruleVersion.matches("[a-z0-9-]{1,80}")) {
                        reporting = WatchReporting.disabled();
                    } else {
                        // The endpoint comes from statusUrl with the fixed events path. The limits
                        // are capped, for example maxEventsPerBatch 500 becomes 100 and
                        // maxBodyBytes 1000000 becomes 262144.
                        HttpUrl.Builder endpoint = statusUrl.newBuilder();
                        endpoint.encodedPath("/v5/playback/events");
                        endpoint.query(null);
                        endpoint.fragment(null);
                        reporting = new WatchReporting(true, endpoint.build(), Math.min(100, maxEvents),
                                Math.min(262144, maxBodyBytes));
                    }
                }
            } catch (Exception ex) {
                reporting = WatchReporting.disabled();
            }
            config.watchReporting = reporting;
            ClockSource clockSource = ClockSource.DEFAULT;
            // Example: requestedAt 10000 and respondedAt 10450 give a 450 ms round trip. A
            // negative round trip, or one over 300000 ms, rejects the anchor.
            long roundTrip = respondedAt - requestedAt;
            WatchAnchor anchor;
            try {
                String anchorId = status.getString("timeAnchorId");
                long serverTimeMs = status.getLong("serverTimeMs");
                // The anchor expiry may be sent as epoch milliseconds or as a timestamp string,
                // which TimeParser converts.
                Object expiresValue = status.get("timeAnchorExpiresAt");
                long expiresAt;
                if (expiresValue instanceof Number) {
                    expiresAt = ((Number) expiresValue).longValue();
                } else {
                    expiresAt = TimeParser.parse(expiresValue.toString());
                }
                // The anchor is dropped when the server time is not positive, when it expires
                // before the server time, or when its id is not 8 to 120 letters, digits,
                // underscores or hyphens. Any missing field reaches the catch instead, which also
                // leaves config.watchAnchor null.
                if (requestedAt < 0L || roundTrip < 0L || roundTrip > 300000L || serverTimeMs <= 0L
                        || expiresAt < serverTimeMs || !anchorId.matches("[A-Za-z0-9_-]{8,120}")) {
                    anchor = null;
                } else {
                    anchor = new WatchAnchor(clockSource.clock, anchorId, serverTimeMs, respondedAt, roundTrip,
                            expiresAt, true);
                }
            } catch (Exception ex) {
                anchor = null;
            }
            config.watchAnchor = anchor;
        }
        return config;
    }

    public List<LibraryInfo> libraries(String sourceId) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.libraries(source);
        }
        // For a remote source the source id is the URL posted to.
        JSONObject response = postCatalogRequest(sourceId, new JSONObject().put("action", "libraries"));
        JSONArray source = response.optJSONArray("libraries");
        List<LibraryInfo> libraries = new ArrayList<LibraryInfo>();
        if (source != null) {
            for (int index = 0; index < source.length(); index++) {
                JSONObject raw = source.optJSONObject(index);
                if (raw != null) {
                    // Entries with a blank id after trimming are skipped. The name defaults to the
                    // id, and the other text fields default to empty strings.
                    String id = raw.optString("id", "").trim();
                    if (id.length() != 0) {
                        LibraryInfo library = new LibraryInfo();
                        library.id = id;
                        library.name = raw.optString("name", id);
                        library.collectionType = raw.optString("collectionType", "");
                        library.sourceId = raw.optString("sourceId", "");
                        library.sourceName = raw.optString("sourceName", "");
                        library.group = raw.optString("categoryName", "");
                        libraries.add(library);
                    }
                }
            }
        }
        return libraries;
    }

    public ItemPage items(String sourceId, String libraryId, int offset) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException, ParserConfigurationException, SAXException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.items(source, libraryId, offset);
        }
        // Offsets are floored at 0. Each remote page holds 24 items sorted by year, newest first.
        int current = Math.max(0, offset);
        JSONObject response = postCatalogRequest(sourceId, new JSONObject()
            .put("action", "items")
            .put("libraryId", libraryId == null ? "" : libraryId)
            .put("offset", current)
            .put("limit", 24)
            .put("sort", "year")
            .put("sortDirection", "desc")
            .put("yearFilter", "all")
            .put("includeImages", true)
            .put("includePosters", true));
        ItemPage page = new ItemPage();
        ArrayList<Models.Item> items = JsonHelper.parseItems(response, sourceId, false);
        tagCatalog(sourceId, items);
        page.items = items;
        // When the server leaves fields out, derived values are used. For example, offset 24 with
        // 24 items gives nextOffset 48; with total 100, hasMore is true. A total of 0 counts as
        // unknown, so hasMore is then true whenever the offset advanced.
        page.nextOffset = response.optInt("nextOffset", current + items.size());
        page.total = Math.max(0, response.optInt("total", 0));
        page.hasMore = response.optBoolean("hasMore",
            page.nextOffset > current && (page.total == 0 || page.nextOffset < page.total));
        return page;
    }

    public List<Models.Item> special(String sourceId, String action) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.special(source, action);
        }
        // A null action is sent as "history". Favorites are fetched up to 200 items and every
        // other action up to 100.
        JSONObject response = postCatalogRequest(sourceId, new JSONObject()
            .put("action", action == null ? "history" : action)
            .put("limit", "favorites".equals(action) ? 200 : 100)
            .put("includeImages", true));
        ArrayList<Models.Item> items = JsonHelper.parseItems(response, sourceId, false);
        tagCatalog(sourceId, items);
        return items;
    }

    public List<Models.Item> search(String sourceId, String query) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.search(source, query);
        }
        // A null query is sent as an empty string, and results are capped at 100.
        JSONObject response = postCatalogRequest(sourceId, new JSONObject()
            .put("action", "search")
            .put("query", query == null ? "" : query)
            .put("limit", 100)
            .put("includeImages", true));
        ArrayList<Models.Item> items = JsonHelper.parseItems(response, sourceId, false);
        tagCatalog(sourceId, items);
        return items;
    }

    public List<Models.Item> children(String sourceId, String id) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, ParserConfigurationException, JSONException, SAXException {
        // Wraps a bare id in an otherwise empty item, so both overloads share one code path.
        Models.Item item = new Models.Item();
        item.id = id;
        return children(sourceId, item);
    }

    public List<Models.Item> children(String sourceId, Models.Item parent) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, ParserConfigurationException, JSONException, SAXException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.children(source, parent);
        }
        // Collects every page of children keyed by id. A repeated id replaces the stored item but
        // keeps its first position in the result.
        LinkedHashMap<String, Models.Item> seen = new LinkedHashMap<String, Models.Item>();
        int offset = 0;
        // Requests at most 100 pages of 200 items each.
        for (int page = 0; page < 100; page++) {
            int previousSize = seen.size();
            JSONObject response = postCatalogRequest(sourceId, new JSONObject()
                .put("action", "children")
                .put("itemId", parent == null ? "" : parent.id)
                .put("offset", offset)
                .put("limit", 200)
                .put("includeImages", true));
            ArrayList<Models.Item> items = JsonHelper.parseItems(response, sourceId, true);
            for (Models.Item item : items) {
                seen.put(item.id, item);
            }
            int next = response.optInt("nextOffset", offset + items.size());
            // When the server omits fields, progress is derived. For example, offset 0 with 200
            // items gives next 200; a total of 450 means more pages remain, so the next request
            // uses offset 200.
            boolean more = response.optBoolean("hasMore", response.optInt("total", 0) > next);
            if (!more) {
                ArrayList<Models.Item> result = new ArrayList<Models.Item>(seen.values());
                tagCatalog(sourceId, result);
                return result;
            }
            // Stops a server that repeats a page or never advances its offset, instead of looping
            // until the page limit.
            if (next <= offset || seen.size() == previousSize) {
                throw new IOException("episode pagination did not advance");
            }
            // Checked after each page, so the result never holds more than 10000 distinct items.
            if (seen.size() > 10000) {
                throw new IOException("episode catalog exceeds device limit");
            }
            offset = next;
        }
        throw new IOException("episode catalog exceeds page limit");
    }

    public boolean favorite(String sourceId, Models.Item item, boolean enabled) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.favorite(source, item, enabled);
        }
        JSONObject response = postCatalogRequest(sourceId, new JSONObject()
            .put("action", "favorite")
            .put("itemId", item == null ? "" : item.id)
            .put("item", item == null ? new JSONObject() : JsonHelper.itemJson(item))
            .put("enabled", enabled));
        // Returns the favorite state reported by the server, or the requested state when the
        // response has none.
        return response.optBoolean("favorite", enabled);
    }

    public PlaybackInfo playback(String sourceId, Models.Item item, long startPositionMs) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        return playback(sourceId, item, startPositionMs, false);
    }

    public PlaybackInfo playback(
            String sourceId,
            Models.Item item,
            long startPositionMs,
            boolean emby1080p) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // A null item or an empty id fails before any routing, for both personal and remote
        // sources.
        if (item == null || item.id.length() == 0) {
            throw new IOException("item_missing");
        }
        if (personal(sourceId)) {
            ResourceStore.Source source = resourceStore.get(sourceId);
            return externalCatalog.playback(source, item, startPositionMs);
        }
        JSONObject response = postCatalogRequest(sourceId, new JSONObject()
            .put("action", "playback")
            .put("itemId", item.id)
            .put("item", JsonHelper.itemJson(item))
            .put("startPositionMs", emby1080p ? 0L : Math.max(0L, startPositionMs))
            .put("quality", emby1080p ? "1080p_4m" : "original")
            .put("excludeServerIds", new JSONArray())
            .put("excludeUrls", new JSONArray()));
        JSONObject playback = response.optJSONObject("playback");
        // This failure is an IllegalArgumentException, not an IOException, so callers must handle
        // both.
        if (playback == null) {
            throw new IllegalArgumentException("playback_missing");
        }
        PlaybackInfo info = new PlaybackInfo();
        info.headers = JsonHelper.headers(playback.optJSONObject("headers"));
        // The headers are parsed first, because the playable URL is built from the "url" field
        // together with them.
        info.url = JsonHelper.resolveUrl(JsonHelper.requireText("url", playback), info.headers);
        info.title = item.name;
        info.item = item;
        info.payload = playback;
        info.progressUrl = JsonHelper.optText("progressUrl", playback);
        info.historyUrl = JsonHelper.optText("historyUrl", playback);
        info.historyToken = JsonHelper.optText("historyToken", playback);
        info.sourceId = sourceId;
        // The server must echo the requested quality. If it does not, the IOException tells the
        // caller that the transcode was not provided.
        if (emby1080p && !"1080p_4m".equals(info.payload.optString("quality", ""))) {
            throw new IOException("emby_transcode_unavailable");
        }
        return info;
    }

    public boolean stopTranscoding(PlaybackInfo info) throws
            IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, JSONException {
        // Only personal sources can stop a transcode; remote or null info always returns false.
        if (info != null && personal(info.sourceId)) {
            ResourceStore.Source source = resourceStore.get(info.sourceId);
            return externalCatalog.stopTranscoding(source, info);
        }
        return false;
    }

    public void progress(PlaybackInfo info, long positionMs, boolean finished) throws
        IOException, InvalidAlgorithmParameterException, InvalidKeyException,
        NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
        NoSuchPaddingException, JSONException {
        if (info == null) {
            return;
        }
        if (personal(info.sourceId)) {
            ResourceStore.Source source = resourceStore.get(info.sourceId);
            externalCatalog.progress(source, info, positionMs, finished);
            return;
        }
        // A negative position is reported as 0.
        long position = Math.max(0L, positionMs);
        // Progress is sent only when the payload gave a progressUrl. The event is "stop" on finish
        // and "progress" otherwise, and the URL passes the session guard before the post.
        if (info.progressUrl != null && info.progressUrl.length() > 0) {
            session.apiEntries.check(info.progressUrl);
            JSONObject body = new JSONObject()
                .put("event", finished ? "stop" : "progress")
                .put("positionMs", position)
                .put("paused", false);
            session.post(info.progressUrl, body);
        }
        // History is posted only on finish, and only with both a history URL and a token. The
        // item's duration is floored at 0, and a missing item reports 0.
        if (finished && info.historyUrl != null && info.historyUrl.length() > 0
            && info.historyToken != null && info.historyToken.length() > 0) {
            session.apiEntries.check(info.historyUrl);
            session.post(info.historyUrl, new JSONObject()
                .put("action", "history_progress")
                .put("historyToken", info.historyToken)
                .put("positionMs", position)
                .put("durationMs", info.item == null ? 0L : Math.max(0L, info.item.durationMs)));
        }
    }

    public final JSONObject postCatalogRequest(String url, JSONObject body) throws IOException {
        // The HTTPS check runs before the session guard, so a plain-HTTP URL never reaches the
        // guard or the network.
        if (!JsonHelper.isHttps(url)) {
            throw new IOException("catalog requires HTTPS");
        }
        session.apiEntries.check(url);
        return session.post(url, body);
    }

    public List<Channel> live(Models.Config config) throws IOException {
        // A null config gives an empty URL, which fails the HTTPS check.
        String catalogUrl = config == null ? "" : config.liveCatalogUrl;
        if (!JsonHelper.isHttps(catalogUrl)) {
            throw new IOException("catalog requires HTTPS");
        }
        session.apiEntries.check(catalogUrl);
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(session.resolve(config.liveCatalogUrl));
        requestBuilder.method("GET", null);
        List<Channel> channels;
        // try-with-resources closes the response once the channels have been read, including when
        // reading throws.
        try (Response response = session.execute(requestBuilder.build(), true)) {
            ResponseBody body;
            if (!response.isSuccessful() || (body = response.body()) == null) {
                throw new IOException("http " + response.code());
            }
            // A charset named in the content type replaces the UTF-8 default.
            Reader reader = body.charStream();
            channels = LiveCatalogReader.read(reader);
        }
        return channels;
    }

    public List<EpgProgram> epg(Channel channel) throws IOException {
        if (channel == null) {
            return new ArrayList<EpgProgram>();
        }
        // An embedded schedule is returned as a copy, so callers can change the list without
        // touching the channel.
        if (channel.epg != null && !channel.epg.isEmpty()) {
            return new ArrayList<EpgProgram>(channel.epg);
        }
        // Today's local date in yyyy-MM-dd. Locale.US keeps the digits ASCII, which the date regex
        // below expects.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = dateFormat.format(new Date());
        String template = channel.epgUrl == null ? "" : channel.epgUrl.trim();
        String endpoint;
        // With no template, a fixed default endpoint gets channel name and date query parameters.
        if (template.length() == 0) {
            HttpUrl base = null;
            try {
                base = HttpUrl.get("https://epg.gxdx.org/");
            } catch (IllegalArgumentException ignored) {
            }
            HttpUrl.Builder builder = base.newBuilder();
            builder.addQueryParameter("ch", channel.name == null ? "" : channel.name);
            builder.addQueryParameter("date", date);
            endpoint = builder.build().toString();
        } else {
            // The {date} and {channel} placeholders are replaced textually, the channel name
            // percent-encoded. The HTTPS check and the session guard run only after this
            // substitution.
            endpoint = template
                .replace("{date}", date)
                .replace("{channel}", channel.name == null ? "" : Uri.encode(channel.name));
            if (!JsonHelper.isHttps(endpoint)) {
                throw new IOException("epg requires HTTPS");
            }
            session.apiEntries.check(endpoint);
            HttpUrl checked = null;
            try {
                checked = HttpUrl.get(endpoint);
            } catch (IllegalArgumentException ignored) {
            }
            // A date parameter is added only when the parsed URL has none, so a template that
            // already sets the date keeps its own value.
            if (checked != null && checked.queryParameter("date") == null) {
                HttpUrl.Builder builder = checked.newBuilder();
                builder.addQueryParameter("date", date);
                endpoint = builder.build().toString();
            }
        }
        Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(endpoint);
        requestBuilder.header("Accept", "application/json");
        Request request = requestBuilder.build();
        JSONObject root;
        try (Response response = session.httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                throw new IOException("http " + response.code());
            }
            try {
                root = new JSONObject(body.string());
            } catch (Exception ex) {
                throw new IOException("invalid JSON", ex);
            }
        }
        // A date in the payload overrides the requested one. It must match yyyy-MM-dd, or no
        // programs are returned.
        String payloadDate = JsonHelper.optText("date", root);
        if (payloadDate.length() != 0) {
            date = payloadDate;
        }
        List<EpgProgram> programs = new ArrayList<EpgProgram>();
        JSONArray data = root.optJSONArray("epg_data");
        if (data != null && date != null && date.matches("\\d{4}-\\d{2}-\\d{2}")) {
            for (int index = 0; index < data.length(); index++) {
                JSONObject raw = data.optJSONObject(index);
                if (raw == null) {
                    continue;
                }
                long start = JsonHelper.epochMs(date, JsonHelper.optText("start", raw));
                long end = JsonHelper.epochMs(date, JsonHelper.optText("end", raw));
                String title = JsonHelper.optText("title", raw);
                // Entries whose start or end cannot be resolved (negative values) are skipped, as
                // are entries with an empty title.
                if (start < 0L || end < 0L || title.length() == 0) {
                    continue;
                }
                // An end at or before the start is taken to cross midnight. For example, start
                // 23:30 and end 00:30 on the same date moves the end one calendar day ahead, in
                // the local time zone.
                if (end <= start) {
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(end);
                    calendar.add(Calendar.DAY_OF_MONTH, 1);
                    end = calendar.getTimeInMillis();
                }
                EpgProgram program = new EpgProgram();
                program.title = title;
                program.startEpochMs = start;
                program.endEpochMs = end;
                programs.add(program);
            }
        }
        return programs;
    }

    public ResourceStore resources() {
        return resourceStore;
    }

    public ExternalCatalog external() {
        return externalCatalog;
    }

    /**
     * Returns the headers of the first emby source whose URL shares an origin with the image and
     * whose path contains "/Images/". An unparsable URL, no match or any exception gives an empty
     * map.
     */
    public Map<String, String> imageHeaders(String imageUrl) {
        Map<String, String> empty = Collections.emptyMap();
        try {
            HttpUrl image = null;
            try {
                image = HttpUrl.get(imageUrl);
            } catch (IllegalArgumentException ignored) {
            }
            if (image == null) {
                return empty;
            }
            for (ResourceStore.Source source : resourceStore.list()) {
                if (!"emby".equals(source.type)) {
                    continue;
                }
                HttpUrl origin = null;
                try {
                    // A trailing slash is appended before the source URL is parsed as an origin.
                    origin = HttpUrl.get(source.url + "/");
                } catch (IllegalArgumentException ignored) {
                }
                if (JsonHelper.sameOrigin(image, origin)
                    && image.encodedPath().contains("/Images/")) {
                    return externalCatalog.headers(source);
                }
            }
        } catch (Exception ignored) {
        }
        return empty;
    }
}
