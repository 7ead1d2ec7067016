/*
 * Two uses in the media proxy: a parsed local request (path, Host, Range, HEAD), and the mapper
 * that gives each URL of a rewritten playlist its local address in the session.
 */
package b;

import com.talvavel.tv.legacy.media.MediaProxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

public final class LocalRequest {
    public static final Pattern RESOLUTION = Pattern.compile("RESOLUTION=(\\d+)x(\\d+)");
    public String path;
    public String host;
    public String range;
    public boolean head;
    public MediaProxy proxy;
    public boolean withCredentials;
    public ProxySession session;
    public ProxiedResource resource;

    public LocalRequest(String path, String host, String range, boolean head) {
        this.path = path;
        this.host = host;
        this.range = range;
        this.head = head;
    }

    public LocalRequest(MediaProxy proxy, boolean withCredentials, ProxySession session, ProxiedResource resource) {
        this.proxy = proxy;
        this.withCredentials = withCredentials;
        this.session = session;
        this.resource = resource;
    }

    /**
     * Credentials follow a URL only while it stays on the endpoint that the session opened.
     */
    public String map(HttpUrl target, boolean playlist) {
        boolean credentials = withCredentials && MediaProxy.isSameEndpoint(session.remote, target);
        return proxy.localUrl(MediaProxy.resourceFor(session, target, playlist, credentials).path);
    }

    /**
     * Passes a variant's RESOLUTION attribute on as the video size.
     */
    public void variant(String tag) {
        Matcher matcher = RESOLUTION.matcher(tag);
        VideoSizeListener listener = proxy.videoSizeListener;
        if (listener != null && matcher.find()) {
            listener.report(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)));
        }
    }
}
