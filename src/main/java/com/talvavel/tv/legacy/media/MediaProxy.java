package com.talvavel.tv.legacy.media;

import b.HlsException;
import b.UrlResolver;
import b.BusyRejection;
import b.AcceptLoop;
import b.LocalRequest;
import b.ProxiedResource;
import b.ProxyConnection;
import b.MediaResource;
import b.HttpStatusException;
import b.ProxySession;
import b.VideoSizeListener;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MediaProxy implements Closeable {
  public static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
  public static final Charset LATIN1_CHARSET = Charset.forName("ISO-8859-1");
  /**
   * Either number may be empty, so the suffix form "bytes=-500" and the open form "bytes=100-"
   * both match; a comma-separated list of ranges never matches.
   */
  public static final Pattern RANGE_PATTERN = Pattern.compile("bytes=(\\d*)-(\\d*)");
  /**
   * The total may be "*" when the upstream does not know the full length.
   */
  public static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+|\\*)");
  public final OkHttpClient client;
  public final ThreadPoolExecutor executor;
  /**
   * Volatile because setVideoSizeListener writes it without taking lock.
   */
  public volatile VideoSizeListener videoSizeListener;
  /**
   * Guards session, closed, serverSocket and connections, and is also the monitor that
   * waitForReload sleeps on and stopSession notifies.
   */
  public final Object lock = new Object();
  public final SecureRandom random = new SecureRandom();
  /**
   * stopSession releases and removes only the entries whose session is the one being stopped;
   * close releases all of them.
   */
  public final HashSet<ProxyConnection> connections = new HashSet<>();
  public ServerSocket serverSocket;
  public ProxySession session;
  /**
   * Set once by close() and never cleared, so a closed proxy refuses every later open().
   */
  public boolean closed;

  /**
   * The proxy runs its own client, built from the given one with interceptors removed, no retries
   * or pings, replaced authenticators and cookie jar, and fixed timeouts.
   */
  public MediaProxy(OkHttpClient verifiedClient) {
    if (verifiedClient == null) throw new IllegalArgumentException("A verified media client is required");
    OkHttpClient.Builder b = verifiedClient.newBuilder();
    b.interceptors().clear();
    b.networkInterceptors().clear();
    b.followRedirects(false); // validate every redirect target
    b.retryOnConnectionFailure(false); b.pingInterval(0L, TimeUnit.SECONDS);
    b.proxyAuthenticator(Authenticator.NONE).authenticator(Authenticator.NONE).cookieJar(CookieJar.NO_COOKIES);
    b.connectTimeout(15L, TimeUnit.SECONDS);
    b.readTimeout(20L, TimeUnit.SECONDS);
    b.writeTimeout(15L, TimeUnit.SECONDS);
    client = b.build();
    // Four threads at most and a queue of eight; once both are full, further tasks go to the
    // BusyRejection handler. Idle threads, core ones included, exit after 30 seconds.
    executor = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(8), new BusyRejection());
    executor.allowCoreThreadTimeOut(true);
  }

  /**
   * Rejects null, anything over 8192 chars, backslashes, spaces, control chars and DEL before
   * parsing. A parse failure and a URL with a user name or password raise the same error, and the
   * fragment is stripped. The checked IOException escapes through sneakyThrow without being
   * declared.
   */
  public static HttpUrl parseMediaUrl(String candidate) {
    try {
      if (candidate == null || candidate.length() > 8192 || candidate.indexOf('\\') >= 0) throw new IOException("Invalid media URL");
      for (int i = 0; i < candidate.length(); i++) {
        if (candidate.charAt(i) <= 0x20 || candidate.charAt(i) == 0x7f) throw new IOException("Invalid media URL");
      }
      HttpUrl parsed; try { parsed = HttpUrl.parse(candidate); } catch (IllegalArgumentException invalid) { parsed = null; }
      if (parsed == null || !parsed.username().isEmpty() || !parsed.password().isEmpty()) throw new IOException("Invalid media URL");
      HttpUrl.Builder builder = parsed.newBuilder();
      builder.fragment(null);
      return builder.build();
    } catch (Throwable thrown) {
      throw MediaProxy.<RuntimeException>sneakyThrow(thrown);
    }
  }

  /**
   * Reads one byte at a time so nothing past the newline is consumed, which leaves the next header
   * for the next call. A line of exactly limit bytes passes; limit + 1 bytes without a newline
   * gives 431. One trailing CR is stripped, and Latin-1 maps each byte to one char.
   */
  public static String readLine(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream line = new ByteArrayOutputStream(128);
    while (line.size() <= limit) {
      int b = in.read(); if (b < 0) throw new IOException("Incomplete local request");
      if (b == '\n') {
        byte[] raw = line.toByteArray(); int len = raw.length;
        if (len > 0 && raw[len - 1] == '\r') len--;
        return new String(raw, 0, len, LATIN1_CHARSET);
      }
      // Bytes above 0x7f are accepted; control bytes are not.
      if (b < 0x20 && b != '\r' && b != '\t' || b == 0x7f) throw new HttpStatusException("Invalid local request", 400);
      line.write(b);
    }
    throw new HttpStatusException("Local headers are too large", 431);
  }

  public static ProxiedResource resourceFor(ProxySession session, HttpUrl url, boolean playlist, boolean withCredentials) {
    return cacheResource(session, url, playlist, withCredentials,
        new StringBuilder().append(url).append(playlist ? "|p" : "|a").append(withCredentials ? "|c" : "|n").toString());
  }

  /**
   * A hit needs the same URL and credential mode. Otherwise a new entry replaces it under the old
   * path, so local URLs already handed out stay valid.
   */
  public static ProxiedResource cacheResource(ProxySession session, HttpUrl url, boolean playlist, boolean withCredentials, String key) {
    HashMap byKey = session.resourcesByKey;
    LinkedHashMap byPath = session.resourcesByPath;
    ProxiedResource existing = (ProxiedResource) byKey.get(key);
    if (existing != null && existing.url.equals(url) && existing.withCredentials == withCredentials) {
      byPath.get(existing.path);
      return existing;
    }
    // The local file name follows the remote path, lowercased: "/v/Clip.MP4" gives "media.mp4",
    // and any non-.mp4 segment gives "media".
    String name = playlist ? "playlist.m3u8" : url.encodedPath().toLowerCase(Locale.US).endsWith(".mp4") ? "media.mp4" : "media";
    // New entries get "/<token>/<nextId>/<name>", so ids increase within a session and paths of
    // different sessions never collide.
    String path = existing == null ? "/" + session.token + "/" + session.nextId++ + "/" + name : existing.path;
    ProxiedResource created = new ProxiedResource(url, path, key, playlist, withCredentials);
    byPath.put(path, created);
    byKey.put(key, created);
    int replaced = existing == null ? 0 : existing.size;
    // The running total grows by the new size minus the size of the entry it replaced.
    session.totalSize += created.size - replaced;
    // Evict the oldest entries, never the main resource or the new one, until within limits.
    Iterator iterator = byPath.entrySet().iterator();
    // Stops when the iterator runs out even if still over the limit, because the main and newest
    // entries can't be evicted.
    while ((byPath.size() > 8192 || session.totalSize > 2097152) && iterator.hasNext()) {
      ProxiedResource value = (ProxiedResource) ((Map.Entry) iterator.next()).getValue();
      if (!value.path.equals(session.mainPath) && value != created) {
        iterator.remove();
        byKey.remove(value.key);
        session.totalSize -= value.size;
      }
    }
    return created;
  }

  /**
   * Caps the body at 524288 bytes. A read that would pass the cap throws 413 even if it is the
   * last one; exactly 524288 bytes is accepted.
   */
  public static byte[] readPlaylist(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
    byte[] buffer = new byte[8192];
    while (true) {
      int read = in.read(buffer);
      if (read == -1) return out.toByteArray();
      if (out.size() + read > 524288) break;
      out.write(buffer, 0, read);
    }
    throw new HttpStatusException("HLS playlist is too large", 413);
  }

  /**
   * Malformed or unmappable bytes raise HlsException instead of being silently replaced.
   */
  public static String decodeUtf8(byte[] bytes) throws HlsException {
    try {
      CharsetDecoder decoder = UTF8_CHARSET.newDecoder();
      CodingErrorAction action = CodingErrorAction.REPORT;
      return decoder.onMalformedInput(action).onUnmappableCharacter(action).decode(ByteBuffer.wrap(bytes)).toString();
    } catch (CharacterCodingException invalid) {
      throw new HlsException("Unsupported HLS: invalid UTF-8 manifest");
    }
  }

  /**
   * Rewriting runs under lock after ensureActive, so it never works on a session that stopSession
   * has already cleared. The callback carries the credential mode of the hop that produced the
   * response.
   */
  public static String rewritePlaylist(MediaProxy proxy, ProxySession session, ProxiedResource resource, MediaResource response, String text) throws HttpStatusException {
    boolean withCredentials = response.withCredentials;
    synchronized (proxy.lock) {
      proxy.ensureActive(session);
      return UrlResolver.rewrite(text, response.url, new LocalRequest(proxy, withCredentials, session, resource));
    }
  }

  /**
   * Sleeps until the earlier of now + delayMillis and deadlineNanos. With a 2000 ms delay and a
   * deadline 500 ms away it waits about 500 ms. Waiting on lock lets stopSession's notifyAll cut
   * the wait short, and the ensureActive after each wake then throws 403.
   */
  public static void waitForReload(MediaProxy proxy, ProxySession session, long delayMillis, long deadlineNanos) throws IOException {
    long now = System.nanoTime();
    long until = Math.min(deadlineNanos, TimeUnit.MILLISECONDS.toNanos(delayMillis) + now);
    synchronized (proxy.lock) {
      proxy.ensureActive(session);
      while (System.nanoTime() < until) {
        try {
          // At least 1 ms, because wait(0) would wait with no time limit.
          proxy.lock.wait(Math.max(1L, TimeUnit.NANOSECONDS.toMillis(until - System.nanoTime())));
        } catch (InterruptedException interrupted) {
          // Restores the interrupt flag before turning the interruption into an IOException.
          Thread.currentThread().interrupt();
          throw new IOException("Live reload interrupted");
        }
        proxy.ensureActive(session);
      }
    }
  }

  /**
   * Accepts only "GET" or "HEAD", a path starting with "/" with no query or fragment, and HTTP/1.0
   * or 1.1. The line must split into exactly three fields on single spaces.
   */
  public static LocalRequest parseRequest(InputStream in) {
    try {
      String first = readLine(in, 4096);
      String[] parts = first.split(" ", -1);
      if (parts.length != 3 || !"HTTP/1.1".equals(parts[2]) && !"HTTP/1.0".equals(parts[2])) throw new HttpStatusException("Invalid local request", 400);
      if (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0])) throw new HttpStatusException("Only GET and HEAD are supported", 405);
      if (!parts[1].startsWith("/") || parts[1].indexOf('?') >= 0 || parts[1].indexOf('#') >= 0) throw new HttpStatusException("Unknown media resource", 404);
      int bytes = first.length(), n = 0; String host = "", range = null;
      for (;;) {
        String line = readLine(in, 8192);
        // Two is added for the line terminator. The blank final line counts toward the 64-line and
        // 16384-byte limits.
        bytes += line.length() + 2; n++;
        if (bytes > 16384 || n > 64) throw new HttpStatusException("Local headers are too large", 431);
        if (line.length() == 0) break;
        int colon = line.indexOf(':');
        if (colon < 1) throw new HttpStatusException("Invalid local headers", 400);
        String name = line.substring(0, colon).toLowerCase(Locale.US);
        if (!name.matches("[a-z0-9!#$%&'*+.^_`|~-]+")) throw new HttpStatusException("Invalid local headers", 400);
        String value = line.substring(colon + 1).trim();
        if ("host".equals(name)) { if (host.length() != 0) throw new HttpStatusException("Duplicate local host", 400); host = value; }
        else if ("range".equals(name)) {
          if (range != null) throw new HttpStatusException("Only a single byte range is supported", 416);
          Matcher m = RANGE_PATTERN.matcher(value);
          // Besides matching, the value must be at most 64 chars and not the bare "bytes=-".
          if (value.length() > 64 || !m.matches() || m.group(1).length() == 0 && m.group(2).length() == 0) throw new HttpStatusException("Only a single byte range is supported", 416);
          try {
            long start = m.group(1).isEmpty() ? -1 : Long.parseLong(m.group(1));
            long end = m.group(2).isEmpty() ? -1 : Long.parseLong(m.group(2));
            // Rejects a zero-length suffix such as "bytes=-0" and inverted ranges such as
            // "bytes=500-100". Numbers too large for a long also reach NumberFormatException, so
            // every case answers 416. The raw value is kept for forwarding.
            if (start == -1 && end <= 0 || start >= 0 && end >= 0 && end < start) throw new NumberFormatException();
          } catch (NumberFormatException malformedRange) { throw new HttpStatusException("Invalid media byte range", 416); }
          range = value;
        } else if ("transfer-encoding".equals(name) || "content-length".equals(name) && !"0".equals(value)) throw new HttpStatusException("Local request bodies are unsupported", 400);
      }
      return new LocalRequest(parts[1], host, range, "HEAD".equals(parts[0]));
    } catch (Throwable thrown) {
      throw MediaProxy.<RuntimeException>sneakyThrow(thrown);
    }
  }

  /**
   * A negative expectedLength skips the length check. With "bytes 100-199/1000", an expected
   * length of 100 passes and 99 fails. The total must exceed end, and end == Long.MAX_VALUE is
   * refused so that end - start + 1 can't overflow.
   */
  public static void checkContentRange(long expectedLength, String contentRange, String requestRange) throws HttpStatusException {
    String header = contentRange == null ? "" : contentRange;
    Matcher matcher = CONTENT_RANGE_PATTERN.matcher(header);
    if (requestRange == null || !matcher.matches()) throw new HttpStatusException("Invalid partial media response", 502);
    try {
      long start = Long.parseLong(matcher.group(1));
      long end = Long.parseLong(matcher.group(2));
      if (end < start || end == Long.MAX_VALUE || expectedLength >= 0L && end - start + 1L != expectedLength
          || !"*".equals(matcher.group(3)) && Long.parseLong(matcher.group(3)) <= end) throw new NumberFormatException();
    } catch (NumberFormatException malformed) {
      throw new HttpStatusException("Invalid partial media response", 502);
    }
  }

  public String open(String mediaUrl, Map<String, String> headers) throws IOException {
    synchronized (lock) {
      // The previous session is stopped first, so its calls are cancelled even if this open fails
      // later.
      stopSession();
      if (closed) throw new IOException("Media proxy is closed");
      HttpUrl remote = parseMediaUrl(mediaUrl);
      LinkedHashMap<String, String> safeHeaders = filterHeaders(headers);
      if (serverSocket == null) {
        // Port 0 picks a free ephemeral port, with a backlog of 8. The socket and accept thread
        // are reused by later sessions until close().
        ServerSocket s = new ServerSocket(0, 8, InetAddress.getByAddress(new byte[] { 127, 0, 0, 1 }));
        serverSocket = s;
        Thread accept = new Thread(new AcceptLoop(this, s, 0), "legacy-media-accept");
        accept.setDaemon(true); accept.start();
      }
      byte[] token = new byte[24]; random.nextBytes(token);
      // 24 random bytes become a 48-char lowercase hex token, which is the first path segment of
      // every local URL.
      StringBuilder sb = new StringBuilder(token.length * 2); for (byte b : token) { int v = b & 0xff; sb.append("0123456789abcdef".charAt(v >>> 4)).append("0123456789abcdef".charAt(v & 15)); }
      session = new ProxySession(sb.toString(), remote, safeHeaders);
      String ext = remote.encodedPath().toLowerCase(Locale.US);
      ProxiedResource resource = resourceFor(session, remote, ext.endsWith(".m3u8"), true);
      // Recording mainPath keeps the main resource safe from cache eviction.
      return localUrl(session.mainPath = resource.path);
    }
  }

  @Override public void close() {
    // Calling close() again does nothing. shutdownNow also interrupts running executor tasks.
    synchronized (lock) { if (closed) return; closed = true; stopSession();
      if (serverSocket != null) try { serverSocket.close(); } catch (IOException ignored) {}
      serverSocket = null;
      for (ProxyConnection c : new ArrayList<>(connections)) c.release();
      executor.shutdownNow();
    }
  }

  public String getLastError() { synchronized (lock) { return session == null ? "" : session.lastError; } }
  public void revoke() { synchronized (lock) { stopSession(); } }
  public void setVideoSizeListener(VideoSizeListener l) { videoSizeListener = l; }

  /**
   * Follows up to five redirects. A non-redirect status is returned as a MediaResource, and its
   * call stays registered in session.calls so stopSession can still cancel it. A deadlineNanos of
   * 0 means no deadline.
   */
  public final MediaResource fetch(ProxySession session, ProxiedResource resource, LocalRequest localRequest, long deadlineNanos) throws IOException {
    HttpUrl url = resource.url;
    boolean withCredentials = resource.withCredentials;
    int redirects = 0;
    while (redirects <= 5) {
      Request.Builder builder = new Request.Builder();
      builder.url(url);
      builder.method(localRequest.head ? "HEAD" : "GET", null);
      // Identity encoding keeps upstream byte offsets equal to the bytes served, so forwarded
      // ranges stay consistent.
      builder.header("Accept-Encoding", "identity");
      for (Map.Entry entry : (Set<Map.Entry>) session.headers.entrySet()) {
        String key = (String) entry.getKey();
        // Credential headers are only sent to the original endpoint.
        if (!withCredentials && ("authorization".equals(key) || "cookie".equals(key) || "referer".equals(key)
            || "origin".equals(key) || "x-emby-token".equals(key))) continue;
        builder.header(key, (String) entry.getValue());
      }
      // Range goes only to non-playlist targets; playlists are always fetched whole.
      if (localRequest.range != null && !resource.playlist && !url.encodedPath().toLowerCase(Locale.US).endsWith(".m3u8")) {
        builder.header("Range", localRequest.range);
      }
      Request httpRequest = builder.build();
      Call call = client.newCall(httpRequest);
      if (deadlineNanos != 0L) {
        long remaining = deadlineNanos - System.nanoTime();
        if (remaining <= 0L) throw new IOException("Live reload budget expired");
        call.timeout().deadline(remaining, TimeUnit.NANOSECONDS);
      }
      boolean credentialed;
      // The call is registered under lock after ensureActive, so a concurrent stopSession either
      // sees it and cancels it, or this check fails first.
      synchronized (lock) {
        ensureActive(session);
        session.calls.add(call);
        credentialed = withCredentials;
      }
      Response response;
      try {
        response = call.execute();
      } catch (IOException failure) {
        synchronized (lock) { session.calls.remove(call); }
        throw failure;
      } catch (RuntimeException failure) {
        synchronized (lock) { session.calls.remove(call); }
        throw failure;
      }
      int code = response.code();
      if (code != 301 && code != 302 && code != 303 && code != 307 && code != 308) {
        return new MediaResource(this, session, call, response, url, credentialed);
      }
      String location = response.header("Location", null);
      response.close();
      synchronized (lock) {
        session.calls.remove(call);
        ensureActive(session);
      }
      if (redirects == 5 || location == null || location.length() > 8192) throw new HttpStatusException("Invalid or excessive media redirects", 502);
      withCredentials = true;
      HttpUrl next;
      try {
        next = UrlResolver.resolve(url, location, true);
      } catch (IOException unsafe) {
        throw new HttpStatusException("Unsafe media redirect", 502);
      }
      // Credentials survive a hop only if the previous hop had them and the target has the same
      // scheme, host and port. Once dropped, they never come back: a→b drops them, and a later b→a
      // redirect keeps them off.
      if (!credentialed || !isSameEndpoint(url, next)) withCredentials = false;
      redirects++;
      url = next;
    }
    throw new HttpStatusException("Excessive media redirects", 502);
  }

  public final boolean isActive(ProxySession s) { return !closed && s != null && s == session && s.active; }
  public final void ensureActive(ProxySession s) throws HttpStatusException { if (!isActive(s)) throw new HttpStatusException("Playback session expired", 403); }
  /**
   * Must run while holding lock, because notifyAll needs the monitor. Nulling session first makes
   * isActive fail at once for all threads.
   */
  public final void stopSession() {
    ProxySession old = session; session = null;
    if (old == null) return;
    old.active = false; lock.notifyAll();
    for (Call call : (HashSet<Call>) old.calls) call.cancel();
    ArrayList<ProxyConnection> old_connections = new ArrayList<>(connections);
    // ThreadPoolExecutor.remove only takes tasks still waiting in the queue; a running connection
    // is stopped through release().
    for (ProxyConnection conn : old_connections) if (conn.session == old) { conn.release(); executor.remove(conn); connections.remove(conn); }
    old.resourcesByPath.clear(); old.resourcesByKey.clear();
  }
  /**
   * Only valid after open() has bound serverSocket.
   */
  public final String localUrl(String path) { return "http://127.0.0.1:" + serverSocket.getLocalPort() + path; }
  /**
   * Path, query and user info are ignored.
   */
  public static boolean isSameEndpoint(HttpUrl a, HttpUrl b) {
    return a.scheme().equals(b.scheme()) && a.host().equals(b.host()) && a.port() == b.port();
  }
  /**
   * Keeps only allowlisted header names, lowercased, and skips null names and values. The 64-entry
   * limit counts every input entry, while the byte budget counts only kept values. Two names
   * differing only in case collapse to one, the later one winning.
   */
  public static LinkedHashMap<String, String> filterHeaders(Map<String, String> headers) throws IOException {
    LinkedHashMap<String, String> out = new LinkedHashMap<>();
    if (headers == null) return out;
    if (headers.size() > 64) throw new IOException("Too many media headers");
    int bytes = 0;
    for (Map.Entry<String, String> e : headers.entrySet()) {
      if (e.getKey() == null) continue;
      String name = e.getKey().toLowerCase(Locale.US);
      if (!("user-agent".equals(name) || "referer".equals(name) || "origin".equals(name) || "accept".equals(name) || "accept-language".equals(name) || "authorization".equals(name) || "cookie".equals(name) || "x-emby-token".equals(name))) continue;
      String value = e.getValue(); if (value == null) continue;
      bytes += value.length(); if (value.length() > 8192 || bytes > 16384) throw new IOException("Media headers are too large");
      for (int i = 0; i < value.length(); i++) { char c = value.charAt(i); if (c < 0x20 && c != '\t' || c == 0x7f) throw new IOException("Invalid media header"); }
      out.put(name, value);
    }
    return out;
  }

  // Rethrows any throwable, checked ones included, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so no runtime check occurs and the original throwable propagates
    // unchanged.
    throw (T) thrown;
  }
}
