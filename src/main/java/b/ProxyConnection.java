/*
 * One local connection to the media proxy: reads the request, fetches its resource upstream and
 * answers with the playlist rewritten to local URLs, or with the media bytes (ranges passed on).
 */
package b;

import com.talvavel.tv.legacy.media.MediaProxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Serves one accepted local socket on a pool thread. run parses the request, looks up its path
 * among the session's resources under the proxy lock, fetches it upstream and passes the answer to
 * serve. serve either buffers and rewrites a playlist and sends it with a computed length, or
 * streams the media bytes with the upstream status and range headers. Any failure goes to refuse,
 * which writes an error only if head has not yet run. The answered flag links those two methods.
 */
public final class ProxyConnection implements Runnable {
    public final MediaProxy proxy;
    public final Socket socket;
    public final ProxySession session;
    /**
     * Set by head once a status line is written, so refuse never starts a second answer after a
     * partial one.
     */
    public boolean answered;

    public ProxyConnection(MediaProxy proxy, Socket socket, ProxySession session) {
        this.proxy = proxy;
        this.socket = socket;
        this.session = session;
    }

    @Override
    public void run() {
        try {
            // Bounds each blocking read on this socket at 20 s, including the reads that parse the
            // request.
            socket.setSoTimeout(20000);
            LocalRequest request = MediaProxy.parseRequest(socket.getInputStream());
            ProxiedResource resource;
            synchronized (proxy.lock) {
                proxy.ensureActive(session);
                resource = session.resourcesByPath.get(request.path);
            }
            // A path the session does not know is answered 404.
            if (resource == null) throw new HttpStatusException("Unknown media resource", 404);
            // Closing the MediaResource removes its call from the session and closes the response,
            // whether serve returns or throws.
            try (MediaResource upstream = proxy.fetch(session, resource, request, 0L)) {
                serve(request, resource, upstream);
            }
        } catch (Exception failure) {
            refuse(failure);
        } finally {
            // refuse may not have run, so the socket is closed here too; closing an already closed
            // Socket does nothing.
            release();
            synchronized (proxy.lock) {
                proxy.connections.remove(this);
            }
        }
    }

    public void serve(LocalRequest request, ProxiedResource resource, MediaResource upstream) throws IOException {
        Response response = upstream.response;
        ResponseBody body = response.body();
        int code = response.code();
        // && binds tighter than ||, so this rejects any status other than 200 or 206, and also a
        // missing body.
        if (code != 200 && code != 206 || body == null) throw new HttpStatusException("Media source answered " + code, 502);
        String type = response.header("Content-Type", "application/octet-stream");
        OutputStream out = socket.getOutputStream();
        // A resource marked as a playlist, or any answer whose Content-Type contains mpegurl, is
        // buffered and rewritten; everything else is streamed.
        if (resource.playlist || type.toLowerCase(Locale.US).contains("mpegurl")) {
            String text = MediaProxy.decodeUtf8(MediaProxy.readPlaylist(body.byteStream()));
            MediaResource current = upstream;
            // A live media playlist that has not moved on since the last answer is fetched again, a
            // second apart, for up to 6 s; after that the unchanged one is served.
            long deadline = System.nanoTime() + 6_000_000_000L;
            try {
                // A new fetch starts only while more than 1.5 s remain before the 6 s deadline,
                // which leaves that fetch time before the deadline it is given.
                while (text.contains("#EXTINF") && !text.contains("#EXT-X-ENDLIST") && text.equals(resource.lastText) && System.nanoTime() < deadline - 1_500_000_000L) {
                    MediaProxy.waitForReload(proxy, session, 1000L, deadline);
                    // Only earlier re-fetches are closed here; upstream belongs to the caller's
                    // try-with-resources.
                    if (current != upstream) current.close();
                    current = proxy.fetch(session, resource, request, deadline);
                    ResponseBody again = current.response.body();
                    // A re-fetch must answer exactly 200, so 206 is accepted only on the first
                    // fetch.
                    if (current.response.code() != 200 || again == null) throw new HttpStatusException("Media source answered " + current.response.code(), 502);
                    text = MediaProxy.decodeUtf8(MediaProxy.readPlaylist(again.byteStream()));
                }
                // The text is stored before rewriting, so the next request compares upstream text
                // with upstream text.
                resource.lastText = text;
                text = MediaProxy.rewritePlaylist(proxy, session, resource, current, text);
            } finally {
                if (current != upstream) current.close();
            }
            // Content-Length counts the UTF-8 bytes that are written, not the characters.
            byte[] bytes = text.getBytes(MediaProxy.UTF8_CHARSET);
            head(out, 200, "application/vnd.apple.mpegurl", "Content-Length: " + bytes.length + "\r\nCache-Control: no-cache\r\n");
            if (!request.head) out.write(bytes);
            out.flush();
            return;
        }
        // contentLength is -1 when the length is unknown. Then no Content-Length is sent, and the
        // closed connection marks the end of the body.
        long length = body.contentLength();
        String extra = length >= 0 ? "Content-Length: " + length + "\r\n" : "";
        if (code == 206) {
            String contentRange = response.header("Content-Range");
            // HEAD passes -1 rather than the body length to the range check.
            MediaProxy.checkContentRange(request.head ? -1L : length, contentRange, request.range);
            extra += "Content-Range: " + contentRange + "\r\n";
        }
        head(out, code, type, extra + "Accept-Ranges: bytes\r\n");
        if (!request.head) {
            InputStream in = body.byteStream();
            byte[] buffer = new byte[16384];
            // Copies in 16 KiB chunks until end of stream.
            for (int read; (read = in.read(buffer)) != -1; ) out.write(buffer, 0, read);
        }
        out.flush();
    }

    public void head(OutputStream out, int code, String type, String extra) throws IOException {
        answered = true;
        // Every status other than 200 and 206 gets the reason phrase Error.
        String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : "Error";
        out.write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\n" + extra
                + "Connection: close\r\n\r\n").getBytes(MediaProxy.LATIN1_CHARSET));
    }

    /**
     * Answers a failure with its status, 502 unless it carries one, when nothing was sent yet.
     */
    public void refuse(Exception failure) {
        if (session != null) {
            synchronized (proxy.lock) {
                // A null message is stored as the text null by String.valueOf.
                session.lastError = String.valueOf(failure.getMessage());
            }
        }
        // Nothing is written once head has run, even if it wrote only part of an answer.
        if (!answered && !socket.isClosed()) {
            try {
                byte[] message = String.valueOf(failure.getMessage()).getBytes(MediaProxy.UTF8_CHARSET);
                head(socket.getOutputStream(), failure instanceof HttpStatusException ? ((HttpStatusException) failure).status : 502,
                        "text/plain; charset=utf-8", "Content-Length: " + message.length + "\r\n");
                socket.getOutputStream().write(message);
            } catch (IOException ignored) {
            }
        }
        release();
    }

    public void release() {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
