/*
 * Checks how TvRepository turns a status document into a Models.Config, using a local HttpServer
 * whose /status handler returns whatever JSON was last stored in body. The tv3_network preferences
 * point statusUrl at that server before any repository is built. Each config(json) call sets the
 * body first and then builds a new TvRepository with its own ServerSession, so each assertion
 * reads a load of exactly that document.
 */
package com.talvavel.tv.legacy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import c.ServerSession;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TvRepositoryTest {
    private HttpServer status;
    /**
     * Shared between config(), which sets it, and the /status handler thread, which reads it on
     * every request.
     */
    private String body;

    @After
    public void stop() {
        status.stop(0);
    }

    private Models.Config config(String json) throws IOException {
        body = json;
        return new TvRepository(RuntimeEnvironment.getApplication(), new ServerSession(RuntimeEnvironment.getApplication())).config();
    }

    @Test
    public void onlyAStrictGrantAuthorizesAndCatalogsMustBeHttps() throws Exception {
        // Port 0 lets the system pick a free port; the real one is read back through
        // getAddress().getPort() when building statusUrl.
        status = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        status.createContext("/status", exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, not the character count, so non-ASCII
            // JSON is not cut short.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        status.start();
        // commit() writes synchronously, so the URL is stored before the first repository reads
        // the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("tv3_network", Context.MODE_PRIVATE).edit()
                .putString("statusUrl", "http://127.0.0.1:" + status.getAddress().getPort() + "/status").commit();

        // authorized is the string "true" rather than a boolean, and it is refused: authorized and
        // vodEnabled both come back false, even though the catalog is HTTPS, and message holds the
        // refusal text.
        Models.Config refused = config("{\"license\":{\"authorized\":\"true\",\"reason\":\"\"},\"vod\":{\"catalogUrl\":\"https://v/\"}}");
        assertFalse(refused.authorized);
        assertFalse(refused.vodEnabled);
        assertEquals("\u8bbe\u5907\u5c1a\u672a\u6388\u6743", refused.message);

        // With a boolean grant, the plain-HTTP vod catalog stays disabled while the HTTPS emby
        // catalog is enabled, and the requested 10-second poll interval is not used as given:
        // pollSeconds reads 300.
        Models.Config granted = config("{\"license\":{\"authorized\":true},\"pollIntervalSeconds\":10,"
                + "\"vod\":{\"catalogUrl\":\"http://v/\"},\"emby\":{\"catalogUrl\":\"https://e/\"}}");
        assertTrue(granted.authorized);
        assertFalse(granted.vodEnabled);
        assertTrue(granted.embyEnabled);
        assertEquals(300, granted.pollSeconds);

        try {
            // A plain-HTTP live catalog does not just switch live off, as it does for vod:
            // config() throws IllegalArgumentException.
            config("{\"license\":{\"authorized\":true},\"live\":{\"enabled\":true,\"catalogUrl\":\"http://l/\",\"revision\":\"r\"}}");
            fail("a plain-HTTP live catalog was accepted");
        } catch (IllegalArgumentException expected) {
            // the whole config load fails
        }
        try {
            // The HTTPS rule is also enforced at request time, with an IOException carrying the
            // message checked below.
            new TvRepository(RuntimeEnvironment.getApplication(), new ServerSession(RuntimeEnvironment.getApplication()))
                    .postCatalogRequest("http://v/", new JSONObject());
            fail("a plain-HTTP catalog was called");
        } catch (IOException expected) {
            assertEquals("catalog requires HTTPS", expected.getMessage());
        }
    }
}
