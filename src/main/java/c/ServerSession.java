/*
 * The connection to the app's backend: one HTTP client, this device's identity and the status
 * URL. The status URL is a setting (preferences "tv3_network", key "statusUrl"), not a constant.
 * Every request to the backend carries the device id and code. apiEntries holds the API hosts that
 * the status document lists; catalog, progress and history URLs must be https on the status host
 * or on one of them.
 */
package c;

import android.content.Context;
import android.content.SharedPreferences;

import h.DeviceInfo;

import java.io.IOException;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServerSession {
    public final Context context;
    public final OkHttpClient httpClient;
    public final DeviceInfo deviceInfo;
    /**
     * Null when the setting is missing or not a URL; config() then fails.
     */
    public final HttpUrl statusUrl;
    public final ApiEntries apiEntries = new ApiEntries();

    public ServerSession(Context context) {
        this.context = context.getApplicationContext();
        SharedPreferences prefs = this.context.getSharedPreferences("tv3_network", Context.MODE_PRIVATE);
        statusUrl = HttpUrl.parse(prefs.getString("statusUrl", ""));
        deviceInfo = new DeviceInfo(this.context);
        httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS).build();
        try {
            apiEntries.update(new JSONArray(prefs.getString("entries", "[]")));
        } catch (JSONException ignored) {
        }
    }

    public HttpUrl resolve(String url) throws IOException {
        HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
        if (parsed == null) throw new IOException("invalid url");
        return parsed;
    }

    /**
     * Sends the request with the device headers. A request that may be repeated is tried a second
     * time when the first attempt fails on the network.
     */
    public Response execute(Request request, boolean retry) throws IOException {
        Request signed = request.newBuilder().header("X-Device-Id", deviceInfo.id)
                .header("X-Device-Code", deviceInfo.code).build();
        try {
            return httpClient.newCall(signed).execute();
        } catch (IOException ex) {
            if (!retry) throw ex;
            return httpClient.newCall(signed).execute();
        }
    }

    /**
     * The reply must be a success carrying a JSON object.
     */
    public JSONObject executeJson(Request request, boolean retry) throws IOException {
        try (Response response = execute(request, retry)) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) throw new IOException("http " + response.code());
            try {
                return new JSONObject(body.string());
            } catch (JSONException ex) {
                throw new IOException("invalid JSON", ex);
            }
        }
    }

    public JSONObject post(String url, JSONObject body) throws IOException {
        return executeJson(new Request.Builder().url(resolve(url))
                .post(RequestBody.create(MediaType.get("application/json; charset=utf-8"), body.toString()))
                .build(), false);
    }

    public final class ApiEntries {
        private final HashSet<String> hosts = new HashSet<>();

        /**
         * Takes the hosts of the entries' https URLs, given as strings or as objects with "url".
         */
        public synchronized void update(JSONArray entries) {
            hosts.clear();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.optJSONObject(i);
                HttpUrl url = HttpUrl.parse(entry != null ? entry.optString("url", "") : entries.optString(i, ""));
                if (url != null && url.isHttps()) hosts.add(url.host());
            }
        }

        public synchronized void check(String url) throws IOException {
            HttpUrl parsed = url == null ? null : HttpUrl.parse(url);
            if (parsed == null || !parsed.isHttps() || parsed.username().length() != 0
                    || !(hosts.contains(parsed.host()) || statusUrl != null && statusUrl.host().equals(parsed.host()))) {
                throw new IOException("url not allowed");
            }
        }
    }
}
