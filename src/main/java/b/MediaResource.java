/*
 * An upstream answer that the media proxy is serving; its call stays registered in the session
 * until close, so stopping the session cancels it.
 */
package b;

import com.talvavel.tv.legacy.media.MediaProxy;

import java.io.Closeable;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Response;

public final class MediaResource implements Closeable {
    public final MediaProxy proxy;
    public final ProxySession session;
    public final Call call;
    public final Response response;
    public final HttpUrl url;
    public final boolean withCredentials;

    public MediaResource(MediaProxy proxy, ProxySession session, Call call, Response response, HttpUrl url, boolean withCredentials) {
        this.proxy = proxy;
        this.session = session;
        this.call = call;
        this.response = response;
        this.url = url;
        this.withCredentials = withCredentials;
    }

    @Override
    public void close() {
        synchronized (proxy.lock) {
            session.calls.remove(call);
        }
        response.close();
    }
}
