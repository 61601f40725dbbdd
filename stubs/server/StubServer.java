/*
 * Stand-in for the app's outside servers (its version, update, course, book and note-sharing servers),
 * which can't be had here. One small web server on this machine, run as its own process:
 *
 *   java stubs/server/StubServer.java [web root]
 *
 * It answers http on port 80 and https on port 443 (certificate stubs/server/server.p12) for every host
 * that stubs/server/hosts points at this machine. A GET is served from the file <web root>/<host>/<path>
 * (with "?query" appended to the file name when such a file exists), read at each request, so whoever
 * gives it files may change them at any time; "Range: bytes=N-" gives the rest of a file (206).
 * The web root defaults to <java.io.tmpdir>/valvitra-stub.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    private final File root;

    StubServer(File root) {
        this.root = root;
    }

    public static void main(String[] args) throws Exception {
        File root = new File(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir") + "/valvitra-stub");
        root.mkdirs();
        File dir = new File("stubs/server"); // run from the project's root
        StubServer handler = new StubServer(root);

        HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
        http.createContext("/", handler);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(dir, "server.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", handler);
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        System.out.println("stub server: serving " + root + " on ports 80 and 443");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "localhost" : host.replaceFirst(":\\d+$", "");
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            File file = find(host, path, query);
            if (file == null) {
                send(exchange, 404, "text/plain", "not found".getBytes());
                return;
            }
            serveFile(exchange, file);
        } finally {
            exchange.close();
        }
    }

    private File find(String host, String path, String query) throws IOException {
        String decoded = java.net.URLDecoder.decode(path, "UTF-8");
        if (decoded.contains("..")) {
            return null;
        }
        File base = new File(new File(root, host), decoded);
        if (query != null) {
            File withQuery = new File(base.getPath() + "?" + java.net.URLDecoder.decode(query, "UTF-8"));
            if (withQuery.isFile()) {
                return withQuery;
            }
        }
        if (base.isDirectory()) {
            base = new File(base, "index.html");
        }
        return base.isFile() ? base : null;
    }

    private void serveFile(HttpExchange exchange, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        exchange.getResponseHeaders().add("Last-Modified",
                java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(
                        java.time.ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(file.lastModified()), java.time.ZoneOffset.UTC)));
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.matches("bytes=\\d+-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            if (from >= data.length) {
                send(exchange, 416, type(file), new byte[0]);
                return;
            }
            exchange.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            byte[] rest = new byte[data.length - from];
            System.arraycopy(data, from, rest, 0, rest.length);
            send(exchange, 206, type(file), rest);
            return;
        }
        send(exchange, 200, type(file), data);
    }

    static String type(File file) {
        String name = file.getName().replaceFirst("\\?.*$", "");
        if (name.endsWith(".html") || name.endsWith(".htm") || name.endsWith(".php") || !name.contains(".")) {
            return "text/html; charset=utf-8";
        }
        if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        }
        if (name.endsWith(".xml")) {
            return "text/xml; charset=utf-8";
        }
        if (name.endsWith(".json")) {
            return "application/json; charset=utf-8";
        }
        if (name.endsWith(".txt")) {
            return "text/plain; charset=utf-8";
        }
        return "application/octet-stream";
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
