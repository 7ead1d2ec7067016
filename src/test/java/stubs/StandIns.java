package stubs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend stand-in of stubs/ for a test class, over TLS with the localhost trust store
 * of stubs/tls.sh and the sample media of stubs/media.sh, and gives its base URL.
 */
public final class StandIns {
    private static Process backend;
    private static String base;

    private StandIns() {
    }

    public static synchronized String backend() throws Exception {
        if (base != null) return base;
        Process tls = new ProcessBuilder("bash", "stubs/tls.sh").redirectErrorStream(true).start();
        String dir = new BufferedReader(new InputStreamReader(tls.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (tls.waitFor() != 0) throw new IllegalStateException("stubs/tls.sh failed: " + dir);
        if (new ProcessBuilder("bash", "stubs/media.sh").inheritIO().start().waitFor() != 0) throw new IllegalStateException("stubs/media.sh failed");
        System.setProperty("javax.net.ssl.trustStore", new File(dir, "truststore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        backend = new ProcessBuilder("python3", "stubs/backend.py", "--port", "0", "--cert", dir + "/localhost.pem",
                "--key", dir + "/localhost.key").redirectError(ProcessBuilder.Redirect.INHERIT).start();
        base = new BufferedReader(new InputStreamReader(backend.getInputStream(), StandardCharsets.UTF_8)).readLine();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::destroy));
        return base;
    }
}
