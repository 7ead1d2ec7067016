/*
 * One push stream: reads message lines (plain JSON or "data:" lines) until the stream ends or
 * the connection is closed, and hands them to the client on the main thread.
 */
package r;

import d.PushClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

import org.json.JSONObject;

public final class PushSocket implements Runnable {
    public final class Connection {
        public void close() {
            call.cancel();
        }
    }

    public final PushClient client;
    public final int generation;
    public final Call call;
    public final Connection connection = new Connection();

    public PushSocket(PushClient client, int generation, OkHttpClient http, String url) {
        this.client = client;
        this.generation = generation;
        this.call = http.newBuilder().readTimeout(0, java.util.concurrent.TimeUnit.SECONDS).build()
                .newCall(new Request.Builder().url(url).header("Accept", "text/event-stream").build());
    }

    @Override
    public void run() {
        try (Response response = call.execute()) {
            if (!response.isSuccessful() || response.body() == null) throw new IOException("http " + response.code());
            BufferedSource source = response.body().source();
            for (String line; (line = source.readUtf8Line()) != null; ) {
                String data = line.startsWith("data:") ? line.substring(5).trim() : line.trim();
                if (!data.startsWith("{")) continue;
                try {
                    JSONObject message = new JSONObject(data);
                    client.handler.post(() -> client.onMessage(generation, message));
                } catch (org.json.JSONException ignored) {
                }
            }
        } catch (Exception closed) {
            // Ends below like a stream that ran out.
        }
        client.handler.post(() -> client.onClosed(generation));
    }
}
