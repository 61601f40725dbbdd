/*
 * Starts a stub web server as a separate Java process on first use, and lays out the files it
 * serves under a temp directory with one subdirectory per host. start() probes port 443 on the
 * loopback address and launches the server only if nothing answers there, then polls until
 * something does. serve() writes or deletes files under ROOT/host/path, and ROOT's path is passed
 * to the process as its argument.
 */
package ir.valvitra.lib;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts stubs/server (once, as its own process) and gives it the files it serves. */
public final class StubServerHelper {
    public static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "valvitra-stub");
    private static Process server;

    private StubServerHelper() {
    }

    public static synchronized void start() throws Exception {
        if (running()) {
            return;
        }
        ROOT.mkdirs();
        // the test class path (surefire's booter jar names it) brings the converter's Apache POI
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "stubs/server/StubServer.java", ROOT.getPath())
                .redirectErrorStream(true).redirectOutput(new File(ROOT, "server.log")).start();
        // Without this hook nothing stops the child process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // The loop makes up to 1200 probes with a 100 ms sleep between them, so start() waits at
        // least two minutes before giving up, plus up to 200 ms of connect timeout per probe.
        for (int i = 0; i < 1200 && !running(); i++) {
            Thread.sleep(100);
        }
        if (!running()) {
            throw new IllegalStateException("the stub server did not start: see " + new File(ROOT, "server.log"));
        }
    }

    private static boolean running() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", 443), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Serves {@code body} at http(s)://host/path; a null body removes the file. */
    public static void serve(String host, String path, String body) throws IOException {
        serve(host, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    public static void serve(String host, String path, byte[] body) throws IOException {
        // The host becomes a directory and the path is resolved inside it. For example,
        // serve("update.example", "lib/x.html", ...) writes ROOT/update.example/lib/x.html.
        File file = new File(new File(ROOT, host), path);
        if (body == null) {
            file.delete();
            return;
        }
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }
}
