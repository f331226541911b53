package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the taxi company's server, which can't be had here: a small HTTPS server on
 * loopback that keeps real state and answers the app's API calls from it. Each area registers
 * its own endpoints from its own file ({@link Area}); every answer is {"code":N,"descr":...,"data":...}.
 * The start command and the tests start it; the certificate is made by build/prepare.sh.
 */
public final class TaxiServerStub {

    /** One area of the API: registers its endpoints on start. */
    public interface Area {
        void register(TaxiServerStub server);
    }

    /** An endpoint: returns the "data" of a successful answer, or throws {@link ApiError}. */
    public interface Handler {
        Object handle(Request request) throws ApiError;
    }

    /** An error answer: its code and text go into the body, with HTTP 200 as the server does. */
    public static final class ApiError extends Exception {
        public final int code;

        public ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final Map<String, String> headers;
        public final JsonObject body;

        Request(String method, String path, Map<String, String> query, Map<String, String> headers, JsonObject body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        /** A parameter from the body, else from the query string. */
        public String param(String name) {
            if (body != null && body.has(name) && !body.get(name).isJsonNull()) {
                JsonElement e = body.get(name);
                return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return query.get(name);
        }

        public String require(String name) throws ApiError {
            String value = param(name);
            if (value == null || value.isEmpty()) {
                throw new ApiError(ERROR_BAD_PARAMS, "missing parameter: " + name);
            }
            return value;
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }
    }

    public static final int ERROR_BAD_PARAMS = 100;
    public static final int ERROR_NOT_FOUND = 404;

    private static volatile TaxiServerStub running;

    public final Gson gson = new Gson();
    /** The server's state, shared by the areas: one map a kind of thing (clients, orders, ...). */
    public final Map<String, Map<String, Object>> state = new ConcurrentHashMap<>();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private TaxiServerStub(int port, String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", this::serve);
    }

    /**
     * Starts the server on loopback at the port given, with the areas given, unless one runs
     * already; the key store comes from the system property stub.keystore.
     */
    public static synchronized TaxiServerStub start(int port, Area... areas) throws Exception {
        if (running == null) {
            TaxiServerStub stub = new TaxiServerStub(port, System.getProperty("stub.keystore", "target/stub-server/keystore.p12"));
            for (Area area : areas) {
                area.register(stub);
            }
            stub.server.start();
            running = stub;
        }
        return running;
    }

    public static TaxiServerStub get() {
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** The map that holds one kind of thing, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> Map<String, T> table(String name) {
        return (Map<String, T>) (Map<String, ?>) state.computeIfAbsent(name, k -> new ConcurrentHashMap<>());
    }

    private void serve(HttpExchange exchange) throws IOException {
        JsonObject answer = new JsonObject();
        try {
            String path = exchange.getRequestURI().getPath();
            Handler handler = routes.get(path);
            Request request = new Request(exchange.getRequestMethod(), path,
                    parseQuery(exchange.getRequestURI().getRawQuery()), headers(exchange), readBody(exchange));
            if (handler == null) {
                throw new ApiError(ERROR_NOT_FOUND, "no such method: " + path);
            }
            Object data = handler.handle(request);
            answer.addProperty("code", 0);
            answer.addProperty("descr", "OK");
            answer.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        } catch (ApiError e) {
            answer.addProperty("code", e.code);
            answer.addProperty("descr", e.getMessage());
        } catch (RuntimeException e) {
            answer.addProperty("code", 500);
            answer.addProperty("descr", String.valueOf(e));
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> headers(HttpExchange exchange) {
        Map<String, String> map = new LinkedHashMap<>();
        exchange.getRequestHeaders().forEach((k, v) -> map.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        return map;
    }

    private static JsonObject readBody(HttpExchange exchange) throws IOException {
        byte[] bytes = exchange.getRequestBody().readAllBytes();
        if (bytes.length == 0) {
            return new JsonObject();
        }
        String text = new String(bytes, StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            JsonObject form = new JsonObject();
            parseQuery(text).forEach(form::addProperty);
            return form;
        }
        JsonElement json = JsonParser.parseString(text);
        return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return map;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
