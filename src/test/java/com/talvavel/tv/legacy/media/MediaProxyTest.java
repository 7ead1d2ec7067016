package com.talvavel.tv.legacy.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MediaProxyTest {
    private final byte[] segment = new byte[1000];
    private HttpServer upstream;
    private MediaProxy proxy;
    private final OkHttpClient client = new OkHttpClient();

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < segment.length; i++) segment[i] = (byte) i;
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        upstream.createContext("/live/index.m3u8", exchange -> {
            byte[] body = "#EXTM3U\n#EXT-X-TARGETDURATION:2\n#EXTINF:2,\nseg1.ts\n".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.apple.mpegurl");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.createContext("/live/seg1.ts", exchange -> {
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            OutputStream out = exchange.getResponseBody();
            if (range.matches()) {
                int start = Integer.parseInt(range.group(1)), end = Integer.parseInt(range.group(2));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + segment.length);
                exchange.sendResponseHeaders(206, end - start + 1);
                out.write(segment, start, end - start + 1);
            } else {
                exchange.sendResponseHeaders(200, segment.length);
                out.write(segment);
            }
            exchange.close();
        });
        upstream.start();
        proxy = new MediaProxy(client);
    }

    @After
    public void stop() {
        proxy.close();
        upstream.stop(0);
    }

    private Response get(String url, String range) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        if (range != null) request.header("Range", range);
        return client.newCall(request.build()).execute();
    }

    @Test
    public void playlistIsRewrittenAndRangesPassThrough() throws Exception {
        String local = proxy.open("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/index.m3u8",
                Collections.singletonMap("Authorization", "token"));
        assertTrue(local.startsWith("http://127.0.0.1:"));
        String playlist;
        try (Response response = get(local, null)) {
            assertEquals(200, response.code());
            playlist = response.body().string();
        }
        String segmentUrl = playlist.split("\n")[3];
        assertTrue(segmentUrl, segmentUrl.startsWith("http://127.0.0.1:") && !segmentUrl.contains("seg1"));
        try (Response response = get(segmentUrl, "bytes=100-199")) {
            assertEquals(206, response.code());
            assertEquals("bytes 100-199/1000", response.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(segment, 100, 200), response.body().bytes());
        }
        try (Response response = get(segmentUrl, "bytes=1-2,5-6")) {
            assertEquals(416, response.code());
        }
        proxy.revoke();
        try (Response response = get(segmentUrl, null)) {
            assertEquals(403, response.code());
        }
    }
}
