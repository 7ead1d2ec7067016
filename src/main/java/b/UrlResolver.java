/*
 * Resolves redirect and playlist URLs against their base, allowing only http(s) without user
 * info, and rewrites an HLS playlist so that every URL in it points at the local proxy.
 */
package b;

import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * Resolves references against a base and rejects any result that carries user info, or a
 * non-http(s) one when asked. rewrite walks a playlist line by line. Each URI attribute of a tag
 * and each plain URI line is resolved against the base and replaced with the local address from
 * the mapper.
 */
public final class UrlResolver {
    public static final Pattern URI_ATTRIBUTE = Pattern.compile("URI=\"([^\"]*)\"");

    private UrlResolver() {
    }

    public static HttpUrl resolve(HttpUrl base, String location, boolean httpOnly) throws IOException {
        // HttpUrl.resolve returns null for a reference it cannot parse, and that null is rejected
        // below.
        HttpUrl target = base.resolve(location.trim());
        if (target == null || httpOnly && !target.scheme().startsWith("http")
                || !target.username().isEmpty() || !target.password().isEmpty()) {
            throw new IOException("Unsafe media URL");
        }
        return target;
    }

    public static String rewrite(String text, HttpUrl base, LocalRequest mapper) throws HttpStatusException {
        // The -1 limit keeps trailing empty lines. Each line is then written with a single
        // newline, so CRLF endings come out as LF.
        String[] lines = text.split("\r?\n", -1);
        if (!lines[0].trim().startsWith("#EXTM3U")) throw new HlsException("Unsupported HLS: missing #EXTM3U");
        StringBuilder out = new StringBuilder(text.length() + 256);
        boolean variantNext = false;
        try {
            for (String line : lines) {
                String trimmed = line.trim();
                if (trimmed.startsWith("#")) {
                    // variantNext marks the next plain URI line, after any blank lines, as a
                    // variant playlist.
                    boolean variant = trimmed.startsWith("#EXT-X-STREAM-INF");
                    if (variant) {
                        variantNext = true;
                        mapper.variant(trimmed);
                    }
                    // Rendition and I-frame tags carry playlist URIs in their attributes, while
                    // other tags, such as keys, map theirs as non-playlist.
                    boolean playlist = trimmed.startsWith("#EXT-X-MEDIA") || trimmed.startsWith("#EXT-X-I-FRAME-STREAM-INF");
                    Matcher matcher = URI_ATTRIBUTE.matcher(trimmed);
                    StringBuffer tag = new StringBuffer();
                    while (matcher.find()) {
                        String local = mapper.map(resolve(base, matcher.group(1), true), playlist);
                        matcher.appendReplacement(tag, Matcher.quoteReplacement("URI=\"" + local + "\""));
                    }
                    matcher.appendTail(tag);
                    out.append(tag);
                } else if (trimmed.length() > 0) {
                    HttpUrl target = resolve(base, trimmed, true);
                    // Without a preceding variant tag, a path ending in .m3u8 in any case, such as
                    // /live/INDEX.M3U8, is still mapped as a playlist.
                    out.append(mapper.map(target, variantNext || target.encodedPath().toLowerCase(Locale.US).endsWith(".m3u8")));
                    variantNext = false;
                }
                out.append('\n');
            }
        } catch (HttpStatusException failure) {
            throw failure;
        } catch (IOException unsafe) {
            throw new HttpStatusException("Unsafe media URL in playlist", 502);
        }
        return out.toString();
    }
}
