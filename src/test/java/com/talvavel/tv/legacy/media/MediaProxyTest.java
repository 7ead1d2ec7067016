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
    /**
     * Each byte equals its own index (mod 256), so any returned slice can be compared with
     * Arrays.copyOfRange of the same bounds.
     */
    private final byte[] segment = new byte[1000];
    private HttpServer upstream;
    private MediaProxy proxy;
    /**
     * The same client is handed to the proxy and used for the local requests.
     */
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
            // A missing Range header becomes the text "null" through String.valueOf, fails the
            // match and falls to the full 200 reply; only one inclusive start-end pair is
            // recognised.
            Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            OutputStream out = exchange.getResponseBody();
            if (range.matches()) {
                int start = Integer.parseInt(range.group(1)), end = Integer.parseInt(range.group(2));
                exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + segment.length);
                // Ranges are inclusive, so bytes=100-199 sends end - start + 1 = 100 bytes.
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
        // The Authorization header is handed in along with the upstream URL; the test only sees
        // the local URL that comes back.
        String local = proxy.open("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live/index.m3u8",
                Collections.singletonMap("Authorization", "token"));
        assertTrue(local.startsWith("http://127.0.0.1:"));
        String playlist;
        try (Response response = get(local, null)) {
            assertEquals(200, response.code());
            playlist = response.body().string();
        }
        // The upstream playlist's lines are #EXTM3U, TARGETDURATION, EXTINF and the segment, so
        // index 3 is the rewritten segment line, provided the rewrite keeps the line order.
        String segmentUrl = playlist.split("\n")[3];
        // The segment line now points at the proxy and no longer carries the upstream name seg1.
        assertTrue(segmentUrl, segmentUrl.startsWith("http://127.0.0.1:") && !segmentUrl.contains("seg1"));
        // The range reaches the upstream unchanged: the 206 status, the Content-Range and exactly
        // bytes 100 to 199 come back through the proxy.
        try (Response response = get(segmentUrl, "bytes=100-199")) {
            assertEquals(206, response.code());
            assertEquals("bytes 100-199/1000", response.header("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(segment, 100, 200), response.body().bytes());
        }
        // A multi-range request is refused by the proxy with 416.
        try (Response response = get(segmentUrl, "bytes=1-2,5-6")) {
            assertEquals(416, response.code());
        }
        // After revoke(), a segment URL handed out earlier answers 403.
        proxy.revoke();
        try (Response response = get(segmentUrl, null)) {
            assertEquals(403, response.code());
        }
    }

    /**
     * Maps parseRequest's outcome to a number: 0 when accepted, the HttpStatusException status
     * when refused, and -1 for any other exception. ISO-8859-1 encodes each character as one byte.
     */
    private static int status(String request) {
        try {
            MediaProxy.parseRequest(new java.io.ByteArrayInputStream(request.getBytes("ISO-8859-1")));
            return 0;
        } catch (Exception refused) {
            return refused instanceof b.HttpStatusException ? ((b.HttpStatusException) refused).status : -1;
        }
    }

    @Test
    public void localRequestsAndUpstreamRangesOutsideTheRulesAreRefused() throws Exception {
        assertEquals(0, status("GET /a HTTP/1.1\r\nHost: x\r\nRange: bytes=0-9\r\n\r\n"));
        // Each malformed request gets its own status: a POST 405, a query string 404, a reversed
        // range (9-1) 416, a repeated Host 400, and a request that announces a body 400.
        assertEquals(405, status("POST /a HTTP/1.1\r\n\r\n"));
        assertEquals(404, status("GET /a?b HTTP/1.1\r\n\r\n"));
        assertEquals(416, status("GET /a HTTP/1.1\r\nRange: bytes=9-1\r\n\r\n"));
        assertEquals(400, status("GET /a HTTP/1.1\r\nHost: x\r\nHost: y\r\n\r\n"));
        assertEquals(400, status("GET /a HTTP/1.1\r\nContent-Length: 5\r\n\r\n"));
        // Here a 10-byte length, the range 0-9 in Content-Range and the request's bytes=0-9 all
        // agree. In the next call Content-Range claims 0-19, which is 20 bytes against 10, and the
        // mismatch is raised as 502.
        MediaProxy.checkContentRange(10, "bytes 0-9/100", "bytes=0-9");
        try {
            MediaProxy.checkContentRange(10, "bytes 0-19/100", "bytes=0-9");
            throw new AssertionError("a wrong length passed");
        } catch (b.HttpStatusException refused) {
            assertEquals(502, refused.status);
        }
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("User-Agent", "tv");
        headers.put("X-Secret", "no");
        // Only User-Agent survives filtering, and its key comes back in lower case; X-Secret is
        // dropped.
        assertEquals(Collections.singletonMap("user-agent", "tv"), MediaProxy.filterHeaders(headers));
    }

    @Test
    public void redirectsKeepCredentialsOnlyOnTheSameEndpoint() throws Exception {
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        java.util.List<String> seen = new java.util.ArrayList<>();
        // Both servers serve /seg.ts and record the Authorization header each request carried, so
        // the order of the list shows which hop sent credentials.
        for (HttpServer server : new HttpServer[] {upstream, other}) {
            server.createContext("/seg.ts", exchange -> {
                // A missing header is recorded as "null" through String.valueOf.
                seen.add(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")));
                exchange.sendResponseHeaders(200, 3);
                exchange.getResponseBody().write(new byte[] {1, 2, 3});
                exchange.close();
            });
        }
        other.start();
        String upstreamBase = "http://127.0.0.1:" + upstream.getAddress().getPort();
        String[] targets = {upstreamBase + "/seg.ts", "http://127.0.0.1:" + other.getAddress().getPort() + "/seg.ts"};
        for (int i = 0; i < 2; i++) {
            // Copied into a local so the handler lambda captures a fixed value for its hop.
            String target = targets[i];
            upstream.createContext("/hop" + i, exchange -> {
                exchange.getResponseHeaders().set("Location", target);
                // A length of -1 tells HttpServer that the 302 has no body.
                exchange.sendResponseHeaders(302, -1);
                exchange.close();
            });
            // hop0 redirects to the same host and port as the opened URL, and hop1 to the other
            // server's port; in both cases the 3-byte body arrives.
            try (Response response = get(proxy.open(upstreamBase + "/hop" + i, Collections.singletonMap("Authorization", "Bearer t")), null)) {
                assertEquals(3, response.body().bytes().length);
            }
        }
        other.stop(0);
        // The same-endpoint redirect kept "Bearer t", while the redirect to another port arrived
        // with no Authorization header.
        assertEquals(java.util.Arrays.asList("Bearer t", "null"), seen);
    }

    @Test
    public void anUnchangedLivePlaylistIsFetchedAgainUntilItMovesOn() throws Exception {
        // The first two versions are identical and the third lists b.ts; Math.min keeps any later
        // fetch on the third.
        String[] versions = {"#EXTM3U\n#EXTINF:2,\na.ts\n", "#EXTM3U\n#EXTINF:2,\na.ts\n", "#EXTM3U\n#EXTINF:2,\nb.ts\n"};
        // A one-element array, so the handler lambda can increment the count.
        int[] fetched = {0};
        upstream.createContext("/live2/index.m3u8", exchange -> {
            byte[] body = versions[Math.min(fetched[0]++, 2)].getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        String local = proxy.open("http://127.0.0.1:" + upstream.getAddress().getPort() + "/live2/index.m3u8", null);
        String first;
        try (Response response = get(local, null)) {
            first = response.body().string();
        }
        try (Response response = get(local, null)) {
            String second = response.body().string();
            // Two local requests caused three upstream fetches: the repeated first version was not
            // served again as it was, and the proxy fetched once more until the playlist moved on.
            assertEquals(3, fetched[0]);
            assertTrue(second, !second.equals(first) && second.contains("#EXTINF"));
        }
    }
}
