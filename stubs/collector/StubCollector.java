package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the SDK's collection server, which cannot be reached from here.
 * Listens on 127.0.0.1 on a free port and serves the three paths the SDK posts to. Each POST's one
 * form field (info= or json=) is URL-decoded, kept per path and printed. The reply is succeed "1"
 * when the payload is a JSON object whose common.app_key is one of the keys the stub was started
 * with, else succeed "0".
 */
public final class StubCollector {

    public static final String APP = "/mobileinf/rest/receive/app";
    public static final String ERROR = "/mobileinf/rest/receive/error";
    public static final String VDN = "/mobileinf/rest/vdn/collect";

    private final HttpServer server;
    private final List<String> appKeys;
    private final Map<String, List<String>> received = new HashMap<>();

    public StubCollector(String... appKeys) throws IOException {
        this.appKeys = Arrays.asList(appKeys);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{APP, ERROR, VDN}) {
            server.createContext(path, this::handle);
        }
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted to the path so far, decoded. */
    public synchronized List<String> received(String path) {
        return new ArrayList<>(received.getOrDefault(path, new ArrayList<>()));
    }

    /** Waits up to the given time for the path to have received count posts. */
    public synchronized List<String> await(String path, int count, long millis) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(millis);
        while (received.getOrDefault(path, new ArrayList<>()).size() < count && System.nanoTime() < end) {
            wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())));
        }
        return received(path);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int eq = body.indexOf('=');
        String payload = URLDecoder.decode(eq < 0 ? body : body.substring(eq + 1), StandardCharsets.UTF_8);
        String path = exchange.getHttpContext().getPath();
        System.out.println("[collector] " + path + " received: " + payload);

        synchronized (this) {
            received.computeIfAbsent(path, p -> new ArrayList<>()).add(payload);
            notifyAll();
        }
        byte[] reply = ("{\"succeed\":\"" + (knownKey(payload) ? "1" : "0") + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private boolean knownKey(String payload) {
        try {
            JSONObject common = new JSONObject(payload).getJSONObject("common");
            return appKeys.contains(common.optString("app_key"));
        } catch (Exception e) {
            return false;
        }
    }
}
