/*
 * One upstream resource of a proxy session, served under a local path.
 */
package b;

import okhttp3.HttpUrl;

public final class ProxiedResource {
    public final HttpUrl url;
    public final String path;
    public final String key;
    public final boolean playlist;
    public final boolean withCredentials;
    /**
     * Characters this entry holds, counted against the session's cache budget.
     */
    public final int size;
    /**
     * The playlist text last served for this resource, before rewriting.
     */
    public volatile String lastText;

    public ProxiedResource(HttpUrl url, String path, String key, boolean playlist, boolean withCredentials) {
        this.url = url;
        this.path = path;
        this.key = key;
        this.playlist = playlist;
        this.withCredentials = withCredentials;
        this.size = url.toString().length() + path.length() + key.length();
    }
}
