/*
 * Stand-in for the sports feed at http://sports-feed.example/, which can't be had here; it is not
 * the real feed. It serves a matches file on the JDK's HTTP server: a JSON array, one object per
 * match in the feed's row shape (stream, Neo_Team1, Neo_Team2, Neo_Time, Neo_Img1, Neo_Img2), with
 * "live": true on a live match. The app reaches it through the JVM properties
 * http.proxyHost=127.0.0.1 and http.proxyPort=port().
 */
package feed;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class FeedStub {

    /** Team logos, served under /logos/NAME. */
    private static final Path LOGOS = Paths.get("stubs", "logos");
    /** A client counts as online for this long after its last call of api=online. */
    private static final long ONLINE_MILLIS = 5000;

    private final HttpServer server;
    private final Path matches;
    private final Map<String, AtomicInteger> calls = new ConcurrentHashMap<>();
    private final Map<String, Long> online = new ConcurrentHashMap<>();

    /** Starts serving matches (read again on each request) on port; 0 takes a free one. */
    public FeedStub(int port, Path matches) throws IOException {
        this.matches = matches;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** How many times api.php?api=NAME was called. */
    public int calls(String api) {
        AtomicInteger n = calls.get(api);
        return n == null ? 0 : n.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body = null;
        try {
            if (path.equals("/api.php") && query != null && query.startsWith("api=")) {
                String api = query.substring(4);
                calls.computeIfAbsent(api, k -> new AtomicInteger()).incrementAndGet();
                body = api(api, exchange.getRemoteAddress().getAddress().getHostAddress());
            } else if (path.startsWith("/logos/") && Files.isRegularFile(LOGOS.resolve(path.substring(7)))) {
                body = Files.readAllBytes(LOGOS.resolve(path.substring(7)));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The reply to api.php?api=NAME, or null for an unknown NAME. */
    private byte[] api(String api, String client) throws IOException, JSONException {
        JSONObject reply = new JSONObject();
        if (api.equals("online")) {
            long now = System.currentTimeMillis();
            online.put(client, now);
            online.values().removeIf(last -> now - last > ONLINE_MILLIS);
            reply.put("online", online.size());
        } else if (api.equals("all") || api.equals("on")) {
            JSONArray rows = new JSONArray(new String(Files.readAllBytes(matches), StandardCharsets.UTF_8));
            JSONArray contacts = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                if (api.equals("all") || rows.getJSONObject(i).optBoolean("live")) {
                    contacts.put(rows.get(i));
                }
            }
            reply.put("contacts", contacts);
        } else {
            return null;
        }
        return reply.toString().getBytes(StandardCharsets.UTF_8);
    }
}
