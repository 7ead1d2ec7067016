/*
 * Tests the live catalog reader. One test shows that a valid catalog comes out as a flat list of
 * channels carrying their group id, group name, number and routes, with unplayable routes flagged
 * rather than dropped. The other shows that any structural fault, whether a missing field, a
 * duplicate id or trailing text, makes the reader throw IOException for the whole catalog instead
 * of returning part of it.
 */
package com.talvavel.tv.legacy.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.Test;

public class LiveCatalogReaderTest {
    private static List<Channel> read(String json) throws IOException {
        return LiveCatalogReader.read(new StringReader(json));
    }

    /**
     * fail throws AssertionError, not IOException, so an accepted catalog still fails the test.
     */
    private static void refused(String json) {
        try {
            read(json);
            fail("accepted " + json);
        } catch (IOException expected) {
            // refused as a whole
        }
    }

    @Test
    public void groupsBecomeNumberedChannelsWithTheirLines() throws IOException {
        List<Channel> channels = read("{\"revision\":\"r1\",\"groups\":["
                + "{\"id\":\"g1\",\"name\":\"\u65b0\u95fb\",\"channels\":[{\"id\":\"a\",\"name\":\"A\",\"routes\":["
                + "{\"id\":\"1\",\"url\":\"https://h/a.m3u8\",\"fallbackUrl\":\"https://h/b.m3u8\"},"
                + "{\"id\":\"2\",\"url\":\"https://h/live.mpd?x=1\"},{\"id\":\"3\",\"url\":\"https://h/c.m3u8\",\"drm\":{}}]}]},"
                + "{\"id\":\"g2\",\"name\":\"\u5b98\u7f51\u76f4\u64ad\",\"channels\":[{\"id\":\"b\",\"name\":\"B\"}]},"
                + "{\"id\":\"g3\",\"name\":\"\",\"channels\":[{\"id\":\"c\",\"name\":\"C\",\"number\":7}]}]}");
        // Three groups go in with three channels but only two channels come back, and C is second.
        assertEquals(2, channels.size());
        Channel first = channels.get(0);
        assertEquals("g1", first.groupId);
        assertEquals("\u65b0\u95fb", first.group);
        // Route 1 has no name of its own, so its name is generated from a label plus 1.
        assertEquals("\u7ebf\u8def 1", first.streams.get(0).name);
        assertEquals("https://h/b.m3u8", first.streams.get(0).fallbackUrl);
        assertFalse(first.streams.get(0).unsupported);
        // The .mpd route and the route with a drm object, even an empty one, stay in the list but
        // are marked unsupported.
        assertTrue(first.streams.get(1).unsupported);
        assertTrue(first.streams.get(2).unsupported);
        assertEquals(7, channels.get(1).number);
    }

    @Test
    public void malformedCatalogsAreRefusedWhole() {
        // The cases are: no revision, no groups, a duplicate channel id, a duplicate group id,
        // text after the object, and a duplicate route id within one channel.
        refused("{\"groups\":[]}");
        refused("{\"revision\":\"r\"}");
        refused("{\"revision\":\"r\",\"groups\":[{\"id\":\"g\",\"channels\":[{\"id\":\"a\"},{\"id\":\"a\"}]}]}");
        refused("{\"revision\":\"r\",\"groups\":[{\"id\":\"g\",\"channels\":[]},{\"id\":\"g\",\"channels\":[]}]}");
        refused("{\"revision\":\"r\",\"groups\":[]} {}");
        refused("{\"revision\":\"r\",\"groups\":[{\"id\":\"g\",\"channels\":[{\"id\":\"a\",\"routes\":["
                + "{\"id\":\"1\",\"url\":\"https://h/a.m3u8\"},{\"id\":\"1\",\"url\":\"https://h/b.m3u8\"}]}]}]}");
    }
}
