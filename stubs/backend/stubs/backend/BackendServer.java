// Stand-in for the app's backend ("flap" API), for running and testing the app on this machine.
// A JDK com.sun.net.httpserver server on a loopback port: it serves every endpoint the app's tasks call
// (flipboard/sync/*Task.java) as newline-delimited JSON, from the catalog in stubs/backend/catalog.json
// and the state it keeps from the requests (accounts, linked services, likes, replies, saved items,
// user state with revisions, uploads). Start: BackendServer.start(port) (0 = a free port), or main.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.zip.InflaterInputStream;

public final class BackendServer {
    /** Page size of the content drawer pages. */
    static final int PAGE = 10;

    public final String baseUrl;
    final HttpServer http;
    final Store store;

    private BackendServer(HttpServer http) throws IOException {
        this.http = http;
        this.baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        this.store = new Store(baseUrl, (Map) Json.parse(new String(Files.readAllBytes(catalogFile().toPath()), StandardCharsets.UTF_8)));
    }

    /** Starts the server on 127.0.0.1:port; port 0 picks a free one. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer server = new BackendServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("backend stand-in at " + s.baseUrl);
    }

    /** The catalog: system property "backend.catalog", else stubs/backend/catalog.json from here or above. */
    static File catalogFile() throws IOException {
        String p = System.getProperty("backend.catalog");
        if (p != null) return new File(p);
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            File f = new File(d, "stubs/backend/catalog.json");
            if (f.isFile()) return f;
        }
        throw new IOException("stubs/backend/catalog.json not found");
    }

    /** One HTTP reply. */
    static final class Reply {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(String text) {
            body = text.getBytes(StandardCharsets.UTF_8);
        }

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, List<String>> p = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            InputStream in = ex.getRequestBody();
            if ("deflate".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                in = new InflaterInputStream(in);
            }
            byte[] body = in.readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), p);
            }
            Request q = new Request(ex.getRequestMethod(), ex.getRequestURI().getRawPath(), p, body, type,
                    ex.getRequestHeaders().getFirst("If-Modified-Since"), ex.getRequestHeaders().getFirst("X-Forwarded-For"));
            synchronized (store) {
                r = store.serve(q);
            }
            r.headers.put("X-Flipboard-GEOIP_COUNTRY_CODE", store.countryCode(q));
        } catch (Throwable t) {
            t.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", ("backend error: " + t).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        for (Map.Entry<String, String> e : r.headers.entrySet()) ex.getResponseHeaders().set(e.getKey(), e.getValue());
        boolean empty = r.body == null || r.body.length == 0 || r.status == 304;
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    /** Adds the pairs of an x-www-form-urlencoded string to p (repeated keys keep every value). */
    static void parseForm(String s, Map<String, List<String>> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = decode(eq < 0 ? pair : pair.substring(0, eq));
            p.computeIfAbsent(k, x -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static String httpDate(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f.format(new Date(ms));
    }

    static long parseHttpDate(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
            f.setTimeZone(TimeZone.getTimeZone("GMT"));
            return f.parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }

    /** What the handler read from one request. */
    static final class Request {
        final String method, path, contentType, ifModifiedSince, forwardedFor;
        final Map<String, List<String>> params;
        final byte[] body;

        Request(String method, String path, Map<String, List<String>> params, byte[] body, String contentType,
                String ifModifiedSince, String forwardedFor) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.body = body;
            this.contentType = contentType;
            this.ifModifiedSince = ifModifiedSince;
            this.forwardedFor = forwardedFor;
        }

        String get(String k) {
            List<String> v = params.get(k);
            return v == null || v.isEmpty() ? null : v.get(0);
        }

        List<String> all(String k) {
            List<String> v = params.get(k);
            return v == null ? new ArrayList<>() : v;
        }

        int getInt(String k, int def) {
            try {
                return Integer.parseInt(get(k));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }
}
