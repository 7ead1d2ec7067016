/*
 * Talks to two kinds of remote media catalogs and turns their replies into library, item and
 * playback records: sources of type "emby" are queried through a JSON HTTP API, and "dav" sources
 * are browsed with WebDAV PROPFIND listings. Every public call follows one path: buildUrl or
 * itemsUrlBuilder makes the URL, applyHeaders adds credentials, readBody runs the request through
 * httpClient with a 2 MiB cap, and executeJson or the XML parser decodes the reply. Items from
 * both kinds pass through attachCatalogFields so that later calls can tell which source they came
 * from. A playback record from playback carries the session and device IDs that progress and
 * stopTranscoding read back later.
 */
package com.talvavel.tv.legacy.data;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class ExternalCatalog {
    /**
     * Shared content type for every JSON request body; if parsing the literal throws
     * IllegalArgumentException, it stays null.
     */
    public static final MediaType jsonMediaType;

    static {
        MediaType mediaType = null;
        try {
            mediaType = MediaType.get("application/json; charset=utf-8");
        } catch (IllegalArgumentException e) {}
        jsonMediaType = mediaType;
    }

    public final OkHttpClient httpClient;
    /**
     * Sent in the authorization header, the HLS URL and the stop request, and compared in
     * stopTranscoding against the ID saved at playback time.
     */
    public final String deviceId;

    public ExternalCatalog(OkHttpClient httpClient, String deviceId) {
        this.httpClient = httpClient;
        this.deviceId = deviceId;
    }

    /**
     * Posts the username and password to Users/AuthenticateByName. It returns a new "emby" source
     * holding the reply's User.Id as userId and its AccessToken as secret. Only the
     * X-Emby-Authorization header is sent, because no token exists yet. If either value comes back
     * missing or empty, it throws IOException and no half-filled source is returned.
     */
    public ResourceStore.Source authenticate(String name, String url, String username, String password) throws IOException, JSONException {
        ResourceStore.Source source = new ResourceStore.Source();
        source.type = "emby";
        source.name = name;
        source.url = url;
        Request.Builder request = new Request.Builder();
        request.url(buildUrl(source, "Users", "AuthenticateByName"));
        request.header("X-Emby-Authorization", embyAuthorization());
        String body = new JSONObject().put("Username", username).put("Pw", password).toString();
        request.method("POST", RequestBody.create(jsonMediaType, body));
        JSONObject data = executeJson(request.build());
        JSONObject user = data.optJSONObject("User");
        source.userId = user == null ? "" : user.optString("Id", "");
        source.secret = data.optString("AccessToken", "");
        if (source.userId.isEmpty() || source.secret.isEmpty()) throw new IOException("EMBY 登录未返回有效会话");
        return source;
    }

    /**
     * A "dav" source always yields exactly one library: the share root, whose id is the root URL
     * path with a trailing slash. For "emby" sources it lists the user's Views, skips entries
     * whose CollectionType is livetv (in any letter case) and entries with an empty Id, and falls
     * back to the Id when Name is missing.
     */
    public List<LibraryInfo> libraries(ResourceStore.Source source) throws IOException, JSONException {
        List<LibraryInfo> output = new ArrayList<>();
        if ("dav".equals(source.type)) {
            LibraryInfo library = new LibraryInfo();
            HttpUrl root = null;
            try {
                root = HttpUrl.get(source.url + "/");
            } catch (IllegalArgumentException e) {}
            library.id = root.encodedPath();
            library.name = source.name;
            library.title = source.name;
            library.sourceId = source.id;
            library.sourceName = source.name;
            output.add(library);
            return output;
        }
        Request.Builder request = new Request.Builder();
        request.url(buildUrl(source, "Users", source.userId, "Views"));
        applyHeaders(source, request);
        JSONArray array = executeJson(request.build()).optJSONArray("Items");
        if (array == null) return output;
        for (int index = 0; index < array.length(); index++) {
            JSONObject item = array.optJSONObject(index);
            if (item == null || "livetv".equalsIgnoreCase(item.optString("CollectionType"))) continue;
            LibraryInfo library = new LibraryInfo();
            library.id = item.optString("Id", "");
            library.name = item.optString("Name", library.id);
            library.title = library.name;
            library.sourceId = source.id;
            library.sourceName = source.name;
            library.collectionType = item.optString("CollectionType", "");
            if (!library.id.isEmpty()) output.add(library);
        }
        return output;
    }

    /**
     * Fetches one page of up to 24 items for a library. Example: startIndex 24, 24 items returned
     * and TotalRecordCount 60 give nextOffset 48 and hasMore true. A later call at 48 that
     * gets 12 items ends at 60, so hasMore is false. When the count is absent, total becomes
     * startIndex plus the page size, which makes hasMore false. "dav" sources return the whole
     * directory in one page, and hasMore keeps its default.
     */
    public ItemPage items(ResourceStore.Source source, String parentId, int startIndex) throws IOException, ParserConfigurationException, JSONException, SAXException {
        if ("dav".equals(source.type)) {
            ItemPage page = new ItemPage();
            page.items = listWebDavChildren(source, parentId);
            page.total = page.items.size();
            return page;
        }
        HttpUrl.Builder builder = itemsUrlBuilder(source);
        builder.addQueryParameter("ParentId", parentId);
        builder.addQueryParameter("Recursive", "true");
        builder.addQueryParameter("IncludeItemTypes", "Movie,Series,Video");
        builder.addQueryParameter("SortBy", "SortName");
        builder.addQueryParameter("StartIndex", String.valueOf(startIndex));
        builder.addQueryParameter("Limit", "24");
        Request.Builder request = new Request.Builder();
        request.url(builder.build());
        applyHeaders(source, request);
        JSONObject data = executeJson(request.build());
        ItemPage page = new ItemPage();
        page.items = parseItems(source, data);
        page.total = data.optInt("TotalRecordCount", startIndex + page.items.size());
        page.nextOffset = startIndex + page.items.size();
        page.hasMore = page.nextOffset < page.total;
        return page;
    }

    /**
     * A single request with up to 100 hits and no paging; unlike items, it also includes Episode.
     */
    public List<Models.Item> search(ResourceStore.Source source, String keyword) throws IOException, JSONException {
        HttpUrl.Builder builder = itemsUrlBuilder(source);
        builder.addQueryParameter("SearchTerm", keyword);
        builder.addQueryParameter("Recursive", "true");
        builder.addQueryParameter("IncludeItemTypes", "Movie,Series,Episode,Video");
        builder.addQueryParameter("Limit", "100");
        Request.Builder request = new Request.Builder();
        request.url(builder.build());
        applyHeaders(source, request);
        return parseItems(source, executeJson(request.build()));
    }

    /**
     * The kind "favorites" filters on IsFavorite and "latest" sorts newest-created first.
     * "continue" asks for IsResumable, and any other kind, unknown strings included, asks for
     * IsPlayed; both sort by DatePlayed descending.
     */
    public List<Models.Item> special(ResourceStore.Source source, String kind) throws IOException, JSONException {
        HttpUrl.Builder builder = itemsUrlBuilder(source);
        builder.addQueryParameter("Recursive", "true");
        builder.addQueryParameter("Limit", "100");
        if ("favorites".equals(kind)) builder.addQueryParameter("Filters", "IsFavorite");
        else if ("latest".equals(kind)) {
            builder.addQueryParameter("SortBy", "DateCreated");
            builder.addQueryParameter("SortOrder", "Descending");
        } else {
            builder.addQueryParameter("Filters", "continue".equals(kind) ? "IsResumable" : "IsPlayed");
            builder.addQueryParameter("SortBy", "DatePlayed");
            builder.addQueryParameter("SortOrder", "Descending");
        }
        Request.Builder request = new Request.Builder();
        request.url(builder.build());
        applyHeaders(source, request);
        return parseItems(source, executeJson(request.build()));
    }

    /**
     * Collects every direct child in pages of 200, keyed by id in a LinkedHashMap. Duplicates
     * across pages therefore collapse while the server's season, episode and name order is kept.
     * At most 100 requests are made; past that it throws.
     */
    public List<Models.Item> children(ResourceStore.Source source, Models.Item parent) throws IOException, ParserConfigurationException, JSONException, SAXException {
        if ("dav".equals(source.type)) return listWebDavChildren(source, parent.id);
        Map<String, Models.Item> unique = new LinkedHashMap<>();
        int start = 0;
        int pages = 0;
        while (true) {
            if (++pages > 100) throw new IOException("EMBY 剧集列表过大");
            HttpUrl.Builder builder = itemsUrlBuilder(source);
            builder.addQueryParameter("ParentId", parent.id);
            builder.addQueryParameter("Recursive", "false");
            builder.addQueryParameter("SortBy", "ParentIndexNumber,IndexNumber,SortName");
            builder.addQueryParameter("SortOrder", "Ascending");
            builder.addQueryParameter("StartIndex", String.valueOf(start));
            builder.addQueryParameter("Limit", "200");
            Request.Builder request = new Request.Builder();
            request.url(builder.build());
            applyHeaders(source, request);
            JSONObject data = executeJson(request.build());
            List<Models.Item> page = parseItems(source, data);
            int before = unique.size();
            for (Models.Item item : page) unique.put(item.id, item);
            start += page.size();
            // A missing TotalRecordCount defaults to the running count, so the loop stops after
            // the first page.
            int total = data.optInt("TotalRecordCount", start);
            if (start >= total) break;
            // A page that adds nothing new would loop forever
            if (before == unique.size() || unique.size() > 10000) throw new IOException("EMBY 剧集列表未能完整加载");
        }
        return new ArrayList<>(unique.values());
    }

    /**
     * For "dav" sources the item id is a path inside the share, so the play URL is that path
     * resolved under the share root. For "emby" sources it asks PlaybackInfo for the media sources
     * and always builds a transcoded HLS URL, never a direct one. The returned headers carry the
     * same credentials as catalog requests, because the player fetches the URL itself.
     */
    public PlaybackInfo playback(ResourceStore.Source source, Models.Item item, long startMs) throws IOException, JSONException {
        PlaybackInfo output = new PlaybackInfo();
        output.item = item;
        output.title = item.name;
        output.sourceId = source.catalog();
        if ("dav".equals(source.type)) {
            output.url = resolveSharedUrl(source, item.id).toString();
        } else {
            HttpUrl.Builder playbackInfo = buildUrl(source, "Items", item.id, "PlaybackInfo").newBuilder();
            playbackInfo.addQueryParameter("UserId", source.userId);
            Request.Builder request = new Request.Builder();
            request.url(playbackInfo.build());
            applyHeaders(source, request);
            JSONObject data = executeJson(request.build());
            JSONArray sources = data.optJSONArray("MediaSources");
            JSONObject selected = null;
            if (sources != null) {
                // Only the first source that reports SupportsTranscoding is used; later ones are
                // ignored even if they also qualify.
                for (int index = 0; index < sources.length(); index++) {
                    JSONObject candidate = sources.optJSONObject(index);
                    if (candidate != null && candidate.optBoolean("SupportsTranscoding", false)) {
                        selected = candidate;
                        break;
                    }
                }
            }
            if (selected == null) throw new IOException("emby_transcode_unavailable");
            // Fixed transcode ceiling: H.264 up to 1080 lines at 4,000,000 bit/s video, and AAC
            // stereo at 192,000 bit/s, in TS segments.
            HttpUrl.Builder hls = buildUrl(source, "Videos", item.id, "master.m3u8").newBuilder();
            hls.addQueryParameter("Static", "false");
            hls.addQueryParameter("DeviceId", deviceId);
            hls.addQueryParameter("VideoCodec", "h264");
            hls.addQueryParameter("AudioCodec", "aac");
            hls.addQueryParameter("VideoBitrate", "4000000");
            hls.addQueryParameter("MaxHeight", "1080");
            hls.addQueryParameter("AudioBitrate", "192000");
            hls.addQueryParameter("MaxAudioChannels", "2");
            hls.addQueryParameter("SegmentContainer", "ts");
            hls.addQueryParameter("TranscodingProtocol", "hls");
            String sourceId = selected.optString("Id", "");
            if (!sourceId.isEmpty()) hls.addQueryParameter("MediaSourceId", sourceId);
            String playSessionId = data.optString("PlaySessionId", "");
            // Without a server session ID, a random UUID with its dashes removed (32 hex
            // characters) is used, so every stream still has a session ID that stopTranscoding can
            // name.
            if (playSessionId.isEmpty()) playSessionId = UUID.randomUUID().toString().replace("-", "");
            hls.addQueryParameter("PlaySessionId", playSessionId);
            // Both IDs are stored on the result, because stopTranscoding refuses to act unless it
            // finds them again.
            output.extras.put("embyPlaySessionId", playSessionId).put("embyDeviceId", deviceId);
            output.url = hls.build().toString();
            output.extras.put("playMethod", "Transcode").put("quality", "1080p_4m");
        }
        output.headers = headers(source);
        return output;
    }

    /**
     * Does nothing for non-"emby" sources. The position is clamped at zero and converted to ticks,
     * for example 90,000 ms times 10000 gives 900,000,000. stopped chooses between Playing/Stopped
     * and Playing/Progress. IsPaused is always false and PlayMethod always Transcode, matching the
     * only play method playback builds. The reply body is read only so that HTTP errors are
     * raised.
     */
    public void progress(ResourceStore.Source source, PlaybackInfo playback, long positionMs, boolean stopped) throws IOException, JSONException {
        if (!"emby".equals(source.type)) return;
        JSONObject body = new JSONObject()
                .put("ItemId", playback.item.id)
                .put("PositionTicks", Math.max(0L, positionMs) * 10000L)
                .put("IsPaused", false)
                .put("PlayMethod", "Transcode");
        Request.Builder request = new Request.Builder();
        request.url(buildUrl(source, "Sessions", stopped ? "Playing/Stopped" : "Playing/Progress"));
        applyHeaders(source, request);
        request.method("POST", RequestBody.create(jsonMediaType, body.toString()));
        readBody(request.build());
    }

    /**
     * Returns false without any request unless all of these hold: the source is "emby"; the
     * playback belongs to this source's catalog key; and it carries a session ID and a device ID
     * equal to this instance's deviceId. This keeps one client from ending encodings it did not
     * start. It returns true once the DELETE has succeeded.
     */
    public boolean stopTranscoding(ResourceStore.Source source, PlaybackInfo playback) throws IOException {
        if (!"emby".equals(source.type) || playback == null || !source.catalog().equals(playback.sourceId)) return false;
        String playSessionId = playback.extras.optString("embyPlaySessionId", "");
        String playbackDeviceId = playback.extras.optString("embyDeviceId", "");
        if (playSessionId.isEmpty() || playbackDeviceId.isEmpty() || !deviceId.equals(playbackDeviceId)) return false;
        HttpUrl.Builder stop = buildUrl(source, "Videos", "ActiveEncodings").newBuilder();
        stop.addQueryParameter("DeviceId", playbackDeviceId);
        stop.addQueryParameter("PlaySessionId", playSessionId);
        Request.Builder request = new Request.Builder();
        request.url(stop.build());
        applyHeaders(source, request);
        request.method("DELETE", RequestBody.create(null, new byte[0]));
        readBody(request.build());
        return true;
    }

    /**
     * POST with an empty JSON object adds the favorite and DELETE removes it. The return value is
     * simply the requested state, since any HTTP failure throws before it is reached.
     */
    public boolean favorite(ResourceStore.Source source, Models.Item item, boolean favorite) throws IOException {
        Request.Builder request = new Request.Builder();
        request.url(buildUrl(source, "Users", source.userId, "FavoriteItems", item.id));
        applyHeaders(source, request);
        if (favorite) request.method("POST", RequestBody.create(jsonMediaType, "{}"));
        else request.method("DELETE", RequestBody.create(null, new byte[0]));
        readBody(request.build());
        return favorite;
    }

    /**
     * "emby" sources always get X-Emby-Token, even with an empty secret. Other sources get a Basic
     * header built from user:secret only when at least one of the two is non-empty; with both
     * empty the map is empty and requests go unauthenticated.
     */
    public Map<String, String> headers(ResourceStore.Source source) {
        Map<String, String> values = new LinkedHashMap<>();
        if ("emby".equals(source.type)) values.put("X-Emby-Token", source.secret);
        else if (!source.user.isEmpty() || !source.secret.isEmpty()) {
            String credentials = source.user + ":" + source.secret;
            values.put("Authorization", "Basic " + ByteString.encodeString(credentials, Charset.forName("ISO-8859-1")).base64());
        }
        return values;
    }

    /**
     * Every item query starts here, so the user-data flag and the Fields list (runtime, year,
     * series, season and episode numbers) are present in all item replies that parseItems reads.
     */
    public static HttpUrl.Builder itemsUrlBuilder(ResourceStore.Source source) {
        HttpUrl.Builder builder = buildUrl(source, "Users", source.userId, "Items").newBuilder();
        builder.addQueryParameter("EnableUserData", "true");
        builder.addQueryParameter("Fields", "Overview,RunTimeTicks,ProductionYear,SeriesName,SeriesId,SeasonName,SeasonId,IndexNumber,ParentIndexNumber");
        return builder;
    }

    /**
     * Entries that are not objects or have no Id are skipped. Series and Season count as folders
     * even when IsFolder is false.
     */
    public static ArrayList<Models.Item> parseItems(ResourceStore.Source source, JSONObject root) throws JSONException {
        JSONArray array = root.optJSONArray("Items");
        ArrayList<Models.Item> values = new ArrayList<>();
        if (array == null) return values;
        for (int index = 0; index < array.length(); index++) {
            JSONObject entry = array.optJSONObject(index);
            if (entry == null || entry.optString("Id", "").isEmpty()) continue;
            Models.Item item = new Models.Item();
            item.id = entry.getString("Id");
            item.name = entry.optString("Name", item.id);
            item.type = entry.optString("Type", "Video");
            item.folder = entry.optBoolean("IsFolder", false) || "Series".equalsIgnoreCase(item.type) || "Season".equalsIgnoreCase(item.type);
            item.overview = entry.optString("Overview", "");
            item.year = entry.optInt("ProductionYear", 0);
            // Emby ticks are 100 ns units
            item.durationMs = entry.optLong("RunTimeTicks", 0) / 10000L;
            JSONObject user = entry.optJSONObject("UserData");
            if (user != null) {
                item.resumeMs = user.optLong("PlaybackPositionTicks", 0) / 10000L;
                item.favorite = user.optBoolean("IsFavorite", false);
            }
            item.raw.put("seriesId", entry.optString("SeriesId", "")).put("seriesName", entry.optString("SeriesName", ""))
                    .put("seasonName", entry.optString("SeasonName", ""))
                    .put("episodeLabel", entry.optInt("IndexNumber", 0) > 0 ? "第" + entry.optInt("IndexNumber") + "集" : "");
            JSONObject tags = entry.optJSONObject("ImageTags");
            // A poster URL is set only when the entry lists a Primary image tag; otherwise
            // posterUrl keeps its default.
            if (tags != null && tags.has("Primary")) {
                HttpUrl.Builder poster = buildUrl(source, "Items", item.id, "Images", "Primary").newBuilder();
                poster.addQueryParameter("MaxWidth", "180");
                poster.addQueryParameter("Quality", "75");
                item.posterUrl = poster.build().toString();
            }
            attachCatalogFields(source, item);
            values.add(item);
        }
        return values;
    }

    /**
     * Lists one directory level of a share. The path is resolved under the share root, and a
     * trailing slash is forced so that the parent is treated as a collection. Children are then
     * filtered down to direct subfolders and media files, sorted, and tagged with catalog fields.
     */
    public final ArrayList<Models.Item> listWebDavChildren(ResourceStore.Source source, String path) throws IOException, ParserConfigurationException, JSONException, SAXException {
        HttpUrl parent = resolveSharedUrl(source, path);
        if (!parent.encodedPath().endsWith("/")) {
            HttpUrl.Builder parentBuilder = parent.newBuilder();
            parentBuilder.encodedPath(parent.encodedPath() + "/");
            parent = parentBuilder.build();
        }
        Request.Builder request = new Request.Builder();
        request.url(parent);
        applyHeaders(source, request);
        // Depth 1 limits the reply to the directory itself and its immediate members.
        request.header("Depth", "1");
        MediaType xmlMediaType = null;
        try {
            xmlMediaType = MediaType.get("application/xml; charset=utf-8");
        } catch (IllegalArgumentException e) {}
        request.method("PROPFIND", RequestBody.create(xmlMediaType,
                "<?xml version=\"1.0\"?><d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/><d:displayname/></d:prop></d:propfind>"));
        byte[] bytes = readBody(request.build());
        HttpUrl sourceUrl = null;
        try {
            sourceUrl = HttpUrl.get(source.url + "/");
        } catch (IllegalArgumentException e) {}
        // Same 2 MiB limit that readBody enforces while streaming.
        if (bytes.length > 2097152) throw new IOException("WebDAV 目录过大");
        // Reject DTDs outright so no entity can be declared or expanded
        String upper = new String(bytes, "UTF-8").replace("\0", "").toUpperCase(Locale.US);
        if (upper.contains("<!DOCTYPE") || upper.contains("<!ENTITY")) throw new IOException("WebDAV XML declaration not allowed");
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Entity expansion and external entities are also turned off. If the parser rejects these
        // feature names, the exception is swallowed and parsing goes on with the other settings.
        factory.setExpandEntityReferences(false);
        try {
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception e) {}
        DocumentBuilder documentBuilder = factory.newDocumentBuilder();
        documentBuilder.setEntityResolver(new DavEntityResolver());
        NodeList responses = documentBuilder.parse(new ByteArrayInputStream(bytes)).getElementsByTagNameNS("DAV:", "response");
        ArrayList<Models.Item> values = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < responses.getLength(); index++) {
            Element response = (Element) responses.item(index);
            NodeList hrefs = response.getElementsByTagNameNS("DAV:", "href");
            String href = hrefs.getLength() == 0 ? "" : hrefs.item(0).getTextContent().trim();
            HttpUrl.Builder childBuilder;
            try {
                // Each href is resolved against the parent URL, so both relative and absolute
                // hrefs work. Hrefs that cannot be resolved are skipped.
                childBuilder = parent.newBuilder(href);
            } catch (IllegalArgumentException e) {
                childBuilder = null;
            }
            HttpUrl child = childBuilder != null ? childBuilder.build() : null;
            // A child must fall within both the share root and the parent directory. The entry for
            // the parent itself, which a Depth 1 reply includes, is dropped.
            if (child == null || !JsonHelper.isWithin(child, sourceUrl) || !JsonHelper.isWithin(child, parent) || child.encodedPath().equals(parent.encodedPath())) continue;
            String childPath = child.encodedPath();
            String parentPath = parent.encodedPath();
            if (!parentPath.endsWith("/")) parentPath += "/";
            if (!childPath.startsWith(parentPath)) continue;
            // Only direct children: the relative part must be a single segment
            String relative = childPath.substring(parentPath.length());
            // Example with parent path /share/movies/: /share/movies/a.mkv gives a.mkv and
            // /share/movies/sub/ gives sub, but /share/movies/sub/x.mp4 gives sub/x.mp4 and is
            // dropped. A second response with the same path is also dropped.
            if (relative.endsWith("/")) relative = relative.substring(0, relative.length() - 1);
            if (relative.isEmpty() || relative.contains("/") || !seen.add(childPath)) continue;
            NodeList stats = response.getElementsByTagNameNS("DAV:", "propstat");
            for (int statIndex = 0; statIndex < stats.getLength(); statIndex++) {
                Element stat = (Element) stats.item(statIndex);
                NodeList statusNodes = stat.getElementsByTagNameNS("DAV:", "status");
                String status = statusNodes.getLength() == 0 ? "" : statusNodes.item(0).getTextContent().trim();
                // Only a propstat whose status line contains " 200 ", as in HTTP/1.1 200 OK, is
                // read. Properties reported missing under other statuses are ignored.
                if (!status.contains(" 200 ")) continue;
                NodeList props = stat.getElementsByTagNameNS("DAV:", "prop");
                if (props.getLength() == 0) break;
                Element prop = (Element) props.item(0);
                boolean folder = prop.getElementsByTagNameNS("DAV:", "collection").getLength() > 0;
                List<String> segments = child.pathSegments();
                // For paths ending in a slash, the second-to-last segment is taken as the name.
                String display = segments.get(segments.size() - (childPath.endsWith("/") ? 2 : 1));
                String lower = display.toLowerCase(Locale.US);
                // Files are kept only when their lower-cased name ends in one of the listed video,
                // audio or playlist extensions; folders are always kept. The break means only one
                // matching propstat is used per response.
                if (!folder && !lower.matches(".*\\.(mp4|m4v|mkv|avi|ts|m2ts|mov|wmv|flv|mpg|mpeg|m3u8|mp3|m4a|aac|wav|flac|ogg)$")) break;
                Models.Item item = new Models.Item();
                item.id = childPath;
                item.name = display;
                item.type = folder ? "Folder" : "Video";
                item.folder = folder;
                item.raw.put("davPath", childPath);
                values.add(item);
                if (values.size() > 5000) throw new IOException("文件夹项目过多，请拆分目录");
                break;
            }
        }
        Collections.sort(values, new ItemOrderComparator(0));
        for (Models.Item item : values) attachCatalogFields(source, item);
        return values;
    }

    /**
     * The reply must be a JSON object; an array or any other text throws JSONException.
     */
    public final JSONObject executeJson(Request request) throws IOException, JSONException {
        byte[] bytes = readBody(request);
        return new JSONObject(new String(bytes, "UTF-8"));
    }

    /**
     * Any non-success status throws with the status code, before the body is touched. A missing
     * body gives an empty array. The size check runs before each write, so the buffer never grows
     * past 2,097,152 bytes.
     */
    public final byte[] readBody(Request request) throws IOException {
        try (Response response = httpClient.newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful()) throw new IOException("resource http " + response.code());
            if (body == null) return new byte[0];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream input = body.byteStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (output.size() + read > 2097152) throw new IOException("resource response too large");
                    output.write(buffer, 0, read);
                }
            }
            return output.toByteArray();
        }
    }

    /**
     * Credentials from headers come first. Sources of type "emby" then also get the client and
     * device description that the server expects on every call.
     */
    public final void applyHeaders(ResourceStore.Source source, Request.Builder request) {
        for (Map.Entry<String, String> item : headers(source).entrySet()) request.header(item.getKey(), item.getValue());
        if ("emby".equals(source.type)) request.header("X-Emby-Authorization", embyAuthorization());
    }

    /**
     * The given path replaces the share root's path. The result must still pass
     * JsonHelper.isWithin against the root, otherwise IOException is thrown, so ids pointing
     * outside the share are refused.
     */
    public static HttpUrl resolveSharedUrl(ResourceStore.Source source, String path) throws IOException {
        HttpUrl sourceUrl = null;
        try {
            sourceUrl = HttpUrl.get(source.url + "/");
        } catch (IllegalArgumentException e) {}
        HttpUrl.Builder builder = sourceUrl.newBuilder();
        builder.encodedPath(path);
        builder.query(null);
        builder.fragment(null);
        HttpUrl result = builder.build();
        if (!JsonHelper.isWithin(result, sourceUrl)) throw new IOException("文件路径不属于此共享");
        return result;
    }

    /**
     * Appends each argument to the source URL as path segments.
     */
    public static HttpUrl buildUrl(ResourceStore.Source source, String... segments) {
        HttpUrl base = null;
        try {
            base = HttpUrl.get(source.url);
        } catch (IllegalArgumentException e) {}
        HttpUrl.Builder builder = base.newBuilder();
        for (String segment : segments) {
            if (segment == null) throw new NullPointerException("pathSegments == null");
            // Each argument may hold several segments separated by slashes or backslashes:
            // "Playing/Stopped" adds "Playing" and "Stopped". An empty string adds one empty
            // segment.
            builder.addPathSegments(segment);
        }
        return builder.build();
    }

    /**
     * The device ID is quoted into the header, so the server sees the same device here as in the
     * HLS and stop URLs.
     */
    private String embyAuthorization() {
        return "MediaBrowser Client=\"Brightleaf Player\", Device=\"Legacy TV\", DeviceId=\"" + deviceId + "\", Version=\"TV3.0\"";
    }

    /**
     * Stamps the catalog key, a favoriteKey of the form catalog:id (catalog "abc" and item "42"
     * give "abc:42"), the source name and the type. Items from different sources therefore stay
     * apart even when their ids are equal.
     */
    public static void attachCatalogFields(ResourceStore.Source source, Models.Item item) throws JSONException {
        item.raw.put("_catalog", source.catalog()).put("favoriteKey", source.catalog() + ":" + item.id)
                .put("sourceName", source.name).put("resourceType", source.type);
    }
}
