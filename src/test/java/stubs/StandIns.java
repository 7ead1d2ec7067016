/*
 * Starts helper servers as child processes at most once per JVM and caches the first line each
 * prints as its base URL. prepare runs before any server starts: it gets the TLS directory from
 * tls.sh, builds the sample media and points the JVM's default trust store at the generated
 * truststore. The public methods are synchronized, so concurrent callers never start the same
 * server twice.
 */
package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend and EMBY stand-ins and the WebDAV server of stubs/ for the tests, over TLS with the localhost trust store
 * of stubs/tls.sh and the sample media of stubs/media.sh, and gives their base URLs.
 */
public final class StandIns {
    /**
     * Directory printed by tls.sh; null means prepare has not run yet.
     */
    private static String dir;
    private static String base;
    private static String emby;
    private static String webdav;

    private StandIns() {
    }

    public static synchronized String backend() throws Exception {
        if (base == null) base = start("stubs/backend.py");
        return base;
    }

    public static synchronized String emby() throws Exception {
        if (emby == null) emby = start("stubs/emby.py");
        return emby;
    }

    public static synchronized String webdav() throws Exception {
        if (dir == null) prepare();
        if (webdav == null) webdav = read(new ProcessBuilder("bash", "stubs/webdav.sh"));
        return webdav;
    }

    private static String start(String script) throws Exception {
        if (dir == null) prepare();
        // Port 0 lets the OS pick a free port, so the URL is known only from the script's own
        // output.
        return read(new ProcessBuilder("python3", script, "--port", "0", "--cert", dir + "/localhost.pem", "--key", dir + "/localhost.key"));
    }

    private static String read(ProcessBuilder command) throws Exception {
        Process server = command.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The shutdown hook ends the server when the JVM exits; readLine blocks until the first
        // line and returns null if the process exits without printing.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        return new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
    }

    private static void prepare() throws Exception {
        Process tls = new ProcessBuilder("bash", "stubs/tls.sh").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        dir = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8)).readLine();
        // dir holds whatever tls.sh printed, so the error message shows it.
        if (tls.waitFor() != 0) throw new IllegalStateException("stubs/tls.sh failed: " + dir);
        if (new ProcessBuilder("bash", "stubs/media.sh").inheritIO().start().waitFor() != 0) throw new IllegalStateException("stubs/media.sh failed");
        // These properties take effect only if set before the JVM's default TLS context is first
        // created.
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }
}
