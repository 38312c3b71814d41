// Stands in for the app's backend (push pairing, update check, crash reports) for local runs and tests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONException;
import org.json.JSONObject;

public final class StandInBackend {
    /** One received request; query and body are "" when absent. */
    public static final class Request {
        public final String method, path, query, body;
        Request(String method, String path, String query, String body) {
            this.method = method; this.path = path; this.query = query; this.body = body;
        }
        @Override public String toString() { return method + " " + path + (query.isEmpty() ? "" : "?" + query) + " " + body; }
    }

    private static final Map<String, String> METHODS = Map.of(
            "/push/android/complete", "POST", "/push/android/refresh", "POST",
            "/push/android/unregister", "POST", "/app/update", "GET", "/app/crash-reports", "POST");
    private static final String BAD = "{\"error\":\"invalid_request\"}";
    private static final String UNKNOWN_DEVICE = "{\"error\":\"unknown_device\"}";
    private static final String OK = "{\"ok\":true}";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new ArrayList<>();
    private final List<String> crashReports = new ArrayList<>();
    private final Set<String> pairingCodes = new HashSet<>();
    private final Map<String, String[]> devices = new LinkedHashMap<>(); // secret -> {provider, installationId}
    private final Map<String, Deque<Integer>> faults = new HashMap<>();
    private final Map<String, JSONObject> releases = new HashMap<>(); // channel -> latest release and lowest supported

    private StandInBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in-backend");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    public static StandInBackend start(int port) throws IOException {
        StandInBackend b = new StandInBackend(port);
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }
    public String baseUrl() { return "http://127.0.0.1:" + port(); }
    public void stop() { server.stop(0); executor.shutdownNow(); }

    public synchronized void registerPairingCode(String code) { pairingCodes.add(code); }
    /** The channel's latest release (title, message and url may be null) and the lowest version code it still supports. */
    public synchronized void setRelease(String channel, int latestVersionCode, int lowestSupported, String title, String message, String url) {
        try {
            releases.put(channel, new JSONObject().put("latest_version_code", latestVersionCode).put("lowest_supported", lowestSupported)
                    .put("title", title).put("message", message).put("url", url));
        } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }
    public synchronized void failNext(String path, int httpStatus) {
        faults.computeIfAbsent(path, k -> new ArrayDeque<>()).add(httpStatus);
    }
    public synchronized List<Request> requests() { return List.copyOf(requests); }
    public synchronized List<String> crashReports() { return List.copyOf(crashReports); }
    public synchronized boolean isRegistered(String secret) { return devices.containsKey(secret); }
    public synchronized String secretFor(String installationId) {
        String found = null;
        for (Map.Entry<String, String[]> e : devices.entrySet())
            if (e.getValue()[1].equals(installationId)) found = e.getKey();
        return found;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = ex.getRequestURI().getPath(), raw = ex.getRequestURI().getRawQuery();
            String query = raw == null ? "" : raw, method = ex.getRequestMethod();
            int status; String answer;
            synchronized (this) {
                requests.add(new Request(method, path, query, body));
                Deque<Integer> q = faults.get(path);
                Integer fault = q == null ? null : q.poll();
                if (fault != null) { status = fault; answer = "{}"; }
                else if (!METHODS.containsKey(path)) { status = 404; answer = "{\"error\":\"not_found\"}"; }
                else if (!METHODS.get(path).equals(method)) { status = 405; answer = "{\"error\":\"method_not_allowed\"}"; }
                else { String[] r = route(path, query, body); status = Integer.parseInt(r[0]); answer = r[1]; }
            }
            byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
        }
    }

    /** Called with the monitor held; returns {status, body}. */
    private String[] route(String path, String query, String body) {
        if (path.equals("/app/update")) {
            Map<String, String> params = parseQuery(query);
            String channel = params.get("channel");
            if (channel == null || channel.isBlank()) return r(400, BAD);
            int version;
            try { version = Integer.parseInt(params.getOrDefault("version_code", "")); }
            catch (NumberFormatException e) { return r(400, BAD); }
            JSONObject release = releases.get(channel);
            if (release == null || version >= release.optInt("latest_version_code")) return r(200, "{\"status\":\"none\"}");
            try {
                JSONObject answer = new JSONObject(release.toString());
                answer.put("status", version < (Integer) answer.remove("lowest_supported") ? "required" : "optional");
                return r(200, answer.toString());
            } catch (JSONException e) { throw new IllegalStateException(e); }
        }
        JSONObject j;
        try { j = new JSONObject(body); } catch (JSONException e) { return r(400, BAD); }
        switch (path) {
            case "/app/crash-reports":
                if (!(j.opt("kind") instanceof String)) return r(400, BAD);
                crashReports.add(body);
                return r(201, OK);
            case "/push/android/complete": {
                String code = str(j, "pairing_code"), provider = provider(j), inst = str(j, "installation_id");
                if (code == null || provider == null || inst == null) return r(400, BAD);
                if (!pairingCodes.remove(code)) return r(404, "{\"error\":\"unknown_pairing_code\"}");
                String old = str(j, "device_secret");
                if (old != null) devices.remove(old);
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                String secret = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
                devices.put(secret, new String[] {provider, inst});
                return r(200, new JSONObject(Map.of("device_secret", secret)).toString());
            }
            case "/push/android/refresh": {
                String secret = str(j, "device_secret"), provider = provider(j), inst = str(j, "installation_id");
                if (secret == null || provider == null || inst == null) return r(400, BAD);
                String[] d = devices.get(secret);
                if (d == null) return r(404, UNKNOWN_DEVICE);
                d[0] = provider; d[1] = inst;
                return r(200, OK);
            }
            default: { // /push/android/unregister
                String secret = str(j, "device_secret");
                if (secret == null) return r(400, BAD);
                return devices.remove(secret) == null ? r(404, UNKNOWN_DEVICE) : r(200, OK);
            }
        }
    }

    private static String[] r(int status, String body) { return new String[] {String.valueOf(status), body}; }

    private static String str(JSONObject j, String key) {
        Object v = j.opt(key);
        return v instanceof String && !((String) v).isBlank() ? (String) v : null;
    }

    private static String provider(JSONObject j) {
        String p = str(j, "provider");
        return "fcm".equals(p) || "hms".equals(p) ? p : null;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> m = new HashMap<>();
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            m.putIfAbsent(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
