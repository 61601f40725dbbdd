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
 * The web root defaults to <java.io.tmpdir>/valvitra-stub. A file "<name>.delay" holding N makes the server
 * wait N ms after each 8 KB of <name>, as a slow network does.
 *
 * Before the files, a few pages of the note-sharing server and the Word converter are answered from what
 * is posted (URL-encoded form fields, the folder's XML among them as "xml"), keeping their data under the web root:
 *   share1.server.example/login.php   PhoneNumber -> the number's own UID (kept in .share/users.properties)
 *   share1.server.example/send.php    UID, toPhoneNumber, FileID, Title, xml -> kept for the receiving number
 *                                     as share1.server.example/inbox/<number>/<FileID>_<time>.xml (+ .properties)
 *   share1.server.example/inbox.php   UID -> JSON array of {url, Title, From, FileID, SaveTime} sent to its number
 *   share1.server.example/delete.php  FileID, SaveTime -> removes that item
 *   files.example/converter/convert.php, convert2.php, convert3.php   UID, FileID, xml -> a .docx of the folder's
 *                                     marks (text and source, text only, text, source and comment), made with
 *                                     Apache POI, saved under files.example/converter/docs/; answers {"url": ...}
 * A missing or wrong field gets 400. The converter needs POI on the class path:
 *
 *   java -cp <class path with poi-ooxml> stubs/server/StubServer.java [web root]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Each request, on either port, goes to the same handle method, which drops any port from the Host
 * header and first lets answer handle the few dynamic pages; answer decodes the URL-encoded body
 * and runs one page at a time under a lock on the class, so users.properties and the inbox files
 * are never read and rewritten by two requests at once. Any other page goes to find, which maps
 * host and decoded path to a file under the root, refuses paths containing "..", and falls back to
 * index.html for a directory. serveFile then sends that file through send, which writes it in
 * 8192-byte blocks so a .delay pause can fall between them.
 */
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
        // The converter's classes load now, before the ports open, so the first conversion answers
        // as fast as the later ones.
        try (XWPFDocument docx = new XWPFDocument()) {
            paragraph(docx, "", true, 18);
            docx.write(new ByteArrayOutputStream());
        }
        DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder().parse(new InputSource(new StringReader("<folder/>")));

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
            if (answer(exchange, host + path)) {
                return;
            }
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

    /** Answers the dynamic pages; false for any other page, which is then served from the files. */
    private boolean answer(HttpExchange exchange, String page) throws IOException {
        String type = page.matches("files\\.example/converter/convert[23]?\\.php") ? page.replaceAll("\\D", "") : null;
        if (type == null && !page.matches("share1\\.server\\.example/(login|send|inbox|delete)\\.php")) {
            return false;
        }
        Map<String, String> form = form(exchange.getRequestBody().readAllBytes());
        try {
            String reply;
            synchronized (StubServer.class) {
                reply = type != null ? convert(form, type) : page.endsWith("login.php") ? login(need(form, "PhoneNumber", "\\d+"))
                        : page.endsWith("send.php") ? send(form) : page.endsWith("inbox.php") ? inbox(form.get("UID"))
                        : delete(need(form, "FileID", "\\w+") + "_" + need(form, "SaveTime", ".+").replaceAll("\\D", ""));
            }
            if (reply == null) {
                send(exchange, 404, "text/plain", "not found".getBytes());
            } else {
                send(exchange, 200, reply.startsWith("[") || reply.startsWith("{") ? "application/json; charset=utf-8"
                        : "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
        return true;
    }

    /** The form fields, URL-encoded, as a form server decodes them. */
    static Map<String, String> form(byte[] body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String need(Map<String, String> form, String key, String pattern) {
        String value = form.get(key);
        if (value == null || !value.matches(pattern)) {
            throw new IllegalArgumentException("missing or wrong " + key);
        }
        return value;
    }

    private Properties users() throws IOException {
        Properties users = new Properties();
        File file = new File(root, ".share/users.properties");
        if (file.isFile()) {
            try (FileInputStream in = new FileInputStream(file)) {
                users.load(in);
            }
        }
        return users;
    }

    private String login(String phone) throws IOException {
        Properties users = users();
        if (users.getProperty(phone) == null) {
            users.setProperty(phone, UUID.randomUUID().toString());
            new File(root, ".share").mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(root, ".share/users.properties"))) {
                users.store(out, "phone number = UID");
            }
        }
        return users.getProperty(phone);
    }

    private String phoneOf(String uid) throws IOException {
        for (Map.Entry<Object, Object> user : users().entrySet()) {
            if (user.getValue().equals(uid)) {
                return (String) user.getKey();
            }
        }
        return null;
    }

    private String send(Map<String, String> form) throws IOException {
        String to = need(form, "toPhoneNumber", "\\d+");
        String xml = need(form, "xml", "(?s).+");
        Properties item = new Properties();
        item.setProperty("FileID", need(form, "FileID", "\\w+"));
        item.setProperty("Title", need(form, "Title", "(?s).*"));
        String from = phoneOf(form.get("UID"));
        item.setProperty("From", from == null ? "" : from);
        item.setProperty("SaveTime", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        File dir = new File(root, "share1.server.example/inbox/" + to);
        dir.mkdirs();
        String name = item.getProperty("FileID") + "_" + item.getProperty("SaveTime").replaceAll("\\D", "");
        Files.write(new File(dir, name + ".xml").toPath(), xml.getBytes(StandardCharsets.UTF_8));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".properties"))) {
            item.store(out, null);
        }
        return "sent to " + to;
    }

    private String inbox(String uid) throws IOException {
        String phone = phoneOf(uid);
        File[] items = phone == null ? null : new File(root, "share1.server.example/inbox/" + phone).listFiles((d, n) -> n.endsWith(".properties"));
        StringBuilder json = new StringBuilder("[");
        if (items != null) {
            Arrays.sort(items, Comparator.comparing(File::lastModified));
            for (File file : items) {
                Properties item = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    item.load(in);
                }
                json.append(json.length() > 1 ? "," : "").append("{\"url\":").append(quote("http://share1.server.example/inbox/"
                        + phone + "/" + file.getName().replace(".properties", ".xml")));
                for (String key : new String[]{"Title", "From", "FileID", "SaveTime"}) {
                    json.append(",").append(quote(key)).append(":").append(quote(item.getProperty(key)));
                }
                json.append("}");
            }
        }
        return json.append("]").toString();
    }

    private String delete(String name) {
        File[] inboxes = new File(root, "share1.server.example/inbox").listFiles();
        for (File dir : inboxes == null ? new File[0] : inboxes) {
            if (new File(dir, name + ".properties").delete()) {
                new File(dir, name + ".xml").delete();
                return "deleted";
            }
        }
        return null;
    }

    /** Type "" (convert.php): each mark's text and source; "2": the text only; "3": text, source and comment. */
    private String convert(Map<String, String> form, String type) throws Exception {
        String name = need(form, "UID", "\\w+") + "_" + need(form, "FileID", "\\w+") + ".docx";
        Element folder = (Element) DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(need(form, "xml", "(?s).+")))).getElementsByTagName("folder").item(0);
        File file = new File(root, "files.example/converter/docs/" + name);
        file.getParentFile().mkdirs();
        try (XWPFDocument docx = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            paragraph(docx, folder.getAttribute("title"), true, 18);
            NodeList marks = folder.getElementsByTagName("mark");
            for (int i = 0; i < marks.getLength(); i++) {
                Element mark = (Element) marks.item(i);
                paragraph(docx, mark.getTextContent().trim(), mark.getAttribute("isHeading").equals("true"), 14);
                String source = String.join(" - ", Arrays.stream(new String[]{mark.getAttribute("bookTitle"),
                        mark.getAttribute("bookAuthor"), mark.getAttribute("pageBookInfo")}).filter(s -> !s.isEmpty()).toArray(String[]::new));
                if (!type.equals("2") && !source.isEmpty()) {
                    paragraph(docx, source, false, 10);
                }
                if (type.equals("3") && !mark.getAttribute("comment").isEmpty()) {
                    paragraph(docx, mark.getAttribute("comment"), false, 12);
                }
            }
            docx.write(out);
        }
        return "{\"url\":" + quote("http://files.example/converter/docs/" + name) + "}";
    }

    static void paragraph(XWPFDocument docx, String text, boolean bold, int size) {
        XWPFParagraph paragraph = docx.createParagraph();
        paragraph.setAlignment(ParagraphAlignment.RIGHT);
        XWPFRun run = paragraph.createRun();
        run.setText(text);
        run.setBold(bold);
        run.setFontSize(size);
    }

    static String quote(String text) {
        StringBuilder json = new StringBuilder("\"");
        for (char c : String.valueOf(text).toCharArray()) {
            json.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        }
        return json.append('"').toString();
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
        File delay = new File(file.getPath() + ".delay");
        long pause = delay.isFile() ? Long.parseLong(new String(Files.readAllBytes(delay.toPath())).trim()) : 0;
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
            send(exchange, 206, type(file), rest, pause);
            return;
        }
        send(exchange, 200, type(file), data, pause);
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
        send(exchange, status, type, body, 0);
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body, long pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                for (int at = 0; at < body.length; at += 8192) {
                    out.write(body, at, Math.min(8192, body.length - at));
                    if (pause > 0) {
                        out.flush();
                        try {
                            Thread.sleep(pause);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }
            }
        }
    }
}
