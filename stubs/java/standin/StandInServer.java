/*
 * The local stand-in for the servers that the app names (news content, images, version check,
 * analytics, account and login servers), none of which can be reached here. One HTTPS server on
 * 127.0.0.1 answers for every host; the JVM reaches it through -Djdk.net.hosts.file and trusts it
 * through -Djavax.net.ssl.trustStore (both made by build/standin.sh).
 *
 * Content is served from a folder: a GET of https://<host>/<path>?<query> answers with the file
 * <folder>/<host>/<path>, or <folder>/<host>/<path>__<query> when there is a query; a path whose
 * last part has no file extension is a folder, read as <path>/index (or <path>/index__<query>).
 * A part of that name (between slashes) longer than 255 bytes is cut to its first 255.
 * What the folder lacks is a 404. Handlers for servers that
 * keep state are added with handle(host, pathPrefix, handler): OpenIdProvider and AccountServer
 * are always there. Every request is recorded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String host;
        /** The path with its query, as sent. */
        public final String target;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String host, String target, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.host = host;
            this.target = target;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String header(String name) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) {
                    return entry.getValue().get(0);
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return method + " https://" + host + target;
        }
    }

    /** Answers the requests for one host under one path prefix. */
    public interface Handler {
        /** @return false to fall back to the content folder */
        boolean handle(Request request, HttpExchange exchange) throws IOException;
    }

    private static HttpsServer server;
    private static volatile File folder;
    private static final Map<String, Handler> handlers = new ConcurrentHashMap<>();
    private static final List<Request> requests = new ArrayList<>();

    private StandInServer() {
    }

    /** Starts the server once per JVM (or keeps it) and serves the given folder from now on. */
    public static synchronized void start(File contentFolder) throws Exception {
        folder = contentFolder;
        if (server != null) {
            return;
        }
        int port = Integer.getInteger("standin.port", 443);
        String keyStore = System.getProperty("standin.keystore", "target/standin/server.p12");
        char[] password = System.getProperty("standin.password", "changeit").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandInServer::serve);
        https.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in server");
            thread.setDaemon(true);
            return thread;
        }));
        https.start();
        server = https;
        reset();
    }

    /** Routes the requests for a host whose path starts with the prefix to the handler. */
    public static void handle(String host, String pathPrefix, Handler handler) {
        handlers.put(host + pathPrefix, handler);
    }

    /** Forgets the added handlers, the recorded requests and what the stand-in servers keep. */
    public static void reset() {
        handlers.clear();
        synchronized (requests) {
            requests.clear();
        }
        OpenIdProvider.install();
        AccountServer.install();
    }

    public static List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The file that a request for the host and target (path with query) is answered from. */
    public static File contentFile(String host, String target) {
        int q = target.indexOf('?');
        String path = q < 0 ? target : target.substring(0, q);
        // A path whose last part has no file extension is a folder: its file is "index" in it,
        // so that a path can hold both a reply and deeper paths.
        if (!path.substring(path.lastIndexOf('/') + 1).contains(".")) {
            path += path.endsWith("/") ? "index" : "/index";
        }
        String name = q < 0 || q == target.length() - 1 ? path : path + "__" + target.substring(q + 1);
        // A part of the name longer than a file name may be (255 bytes) is cut to its first 255.
        return new File(new File(folder, host), name.replaceAll("([^/]{255})[^/]+", "$1"));
    }

    public static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void sendText(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        send(exchange, code, contentType + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            String target = exchange.getRequestURI().getRawPath();
            if (exchange.getRequestURI().getRawQuery() != null) {
                target += "?" + exchange.getRequestURI().getRawQuery();
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            Request request = new Request(exchange.getRequestMethod(), host, target,
                    exchange.getRequestHeaders(), body.toByteArray());
            synchronized (requests) {
                requests.add(request);
            }
            String path = exchange.getRequestURI().getRawPath();
            for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
                if ((host + path).startsWith(entry.getKey()) && entry.getValue().handle(request, exchange)) {
                    return;
                }
            }
            File file = contentFile(host, target);
            if (!file.isFile()) {
                sendText(exchange, 404, "text/plain", "Not found: " + request);
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } catch (RuntimeException e) {
            sendText(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.contains(".json")) return "application/json";
        if (lower.contains(".xml")) return "application/xml";
        if (lower.contains(".htm")) return "text/html; charset=utf-8";
        if (lower.contains(".jpg") || lower.contains(".jpeg")) return "image/jpeg";
        if (lower.contains(".png")) return "image/png";
        if (lower.contains(".mp4")) return "video/mp4";
        return "application/octet-stream";
    }
}
