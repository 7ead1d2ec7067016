/*
 * One media proxy session: the random token of its local paths, the upstream headers, the
 * resources handed out so far and the upstream calls still open.
 */
package b;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import okhttp3.Call;
import okhttp3.HttpUrl;

public final class ProxySession {
    public final String token;
    public final HttpUrl remote;
    public final LinkedHashMap headers;
    public final HashMap<String, ProxiedResource> resourcesByKey = new HashMap<>();
    /**
     * In access order, so the least recently used resource is evicted first.
     */
    public final LinkedHashMap<String, ProxiedResource> resourcesByPath = new LinkedHashMap<>(16, 0.75f, true);
    public final HashSet<Call> calls = new HashSet<>();
    public int nextId;
    public int totalSize;
    public String mainPath = "";
    public volatile boolean active = true;
    public String lastError = "";

    public ProxySession(String token, HttpUrl remote, LinkedHashMap<String, String> headers) {
        this.token = token;
        this.remote = remote;
        this.headers = headers;
    }
}
