// Stand-in for the app's backend ("flap" API), for running and testing the app on this machine.
// A JDK com.sun.net.httpserver server on a loopback port that serves every endpoint the app's tasks
// call (flipboard/sync/*Task.java) as newline-delimited JSON, computed from the catalog in
// stubs/backend/catalog.json and the state kept from the requests (Store).
// Start: BackendServer.start(port) (0 = a free port), or main [port].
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
    /** Rows per content drawer page. */
    static final int PAGE = 10;

    /** http://127.0.0.1:port */
    public final String baseUrl;
    final Store store;

    private BackendServer(HttpServer http) throws IOException {
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
        store = new Store(baseUrl, (Map) Json.parse(new String(Files.readAllBytes(catalogFile().toPath()), StandardCharsets.UTF_8)));
    }

    /** Starts a server on 127.0.0.1:port; port 0 takes a free port. */
    public static BackendServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        BackendServer server = new BackendServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        System.out.println("backend stand-in at " + start(args.length > 0 ? Integer.parseInt(args[0]) : 0).baseUrl);
    }

    /** System property "backend.catalog", else stubs/backend/catalog.json in the working directory or above. */
    static File catalogFile() throws IOException {
        if (System.getProperty("backend.catalog") != null) return new File(System.getProperty("backend.catalog"));
        for (File d = new File("").getAbsoluteFile(); d != null; d = d.getParentFile()) {
            if (new File(d, "stubs/backend/catalog.json").isFile()) return new File(d, "stubs/backend/catalog.json");
        }
        throw new IOException("stubs/backend/catalog.json not found");
    }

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

    /** One request: query and form parameters (a deflated body inflated first), the raw body and the headers read. */
    static final class Request {
        final String path, contentType, ifModifiedSince, forwardedFor;
        final Map<String, List<String>> params = new HashMap<>();
        final byte[] body;

        Request(HttpExchange ex) throws IOException {
            path = ex.getRequestURI().getRawPath();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            ifModifiedSince = ex.getRequestHeaders().getFirst("If-Modified-Since");
            forwardedFor = ex.getRequestHeaders().getFirst("X-Forwarded-For");
            InputStream in = ex.getRequestBody();
            body = ("deflate".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding")) ? new InflaterInputStream(in) : in).readAllBytes();
            parseForm(ex.getRequestURI().getRawQuery());
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, StandardCharsets.UTF_8));
        }

        private void parseForm(String s) {
            for (String pair : s == null ? new String[0] : s.split("&")) {
                int eq = pair.indexOf('=');
                if (!pair.isEmpty()) params.computeIfAbsent(decode(eq < 0 ? pair : pair.substring(0, eq)), k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }

        String get(String k) {
            return params.containsKey(k) ? params.get(k).get(0) : null;
        }

        List<String> all(String k) {
            return params.getOrDefault(k, new ArrayList<>());
        }

        int getInt(String k, int def) {
            try {
                return Integer.parseInt(get(k));
            } catch (RuntimeException e) {
                return def;
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Request q = new Request(ex);
            synchronized (store) {
                r = store.serve(q);
            }
            r.headers.put("X-Flipboard-GEOIP_COUNTRY_CODE", store.countryCode(q));
        } catch (Exception e) {
            e.printStackTrace();
            r = new Reply(500, "text/plain; charset=utf-8", ("backend error: " + e).getBytes(StandardCharsets.UTF_8));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        r.headers.forEach(ex.getResponseHeaders()::set);
        boolean empty = r.body.length == 0 || r.status == 304;
        ex.sendResponseHeaders(r.status, empty ? -1 : r.body.length);
        if (!empty) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(r.body);
            }
        }
        ex.close();
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    static SimpleDateFormat httpDates() {
        SimpleDateFormat f = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("GMT"));
        return f;
    }

    static String httpDate(long ms) {
        return httpDates().format(new Date(ms));
    }

    static long parseHttpDate(String s) {
        try {
            return httpDates().parse(s).getTime();
        } catch (Exception e) {
            return -1;
        }
    }
}
