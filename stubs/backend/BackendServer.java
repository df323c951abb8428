package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's backend servers: one in-process server on 127.0.0.1 (:443 https, :80
 * http, :8999 for the guest router) that answers every host the app names, with in-memory state.
 * The run maps those host names to 127.0.0.1 (stubs/hosts via -Djdk.net.hosts.file) and trusts
 * the stand-in's certificate (stubs/truststore.p12 via -Djavax.net.ssl.trustStore).
 */
public final class BackendServer {
    static final Gson GSON = new GsonBuilder().serializeNulls().create();
    /** Another class loader's server (a second Robolectric sandbox) is stopped through this key. */
    private static final String RUNNING_KEY = "backend.server.stop";
    private static final String PASSWORD = "changeit";

    /** Stops this class loader's servers; null until started. */
    private static Runnable stopper;
    static Data data;
    /** The production and the preview API server, each with its own state. */
    static ApiBackend production;
    static ApiBackend preview;
    static Services services;

    private BackendServer() {
    }

    public static synchronized void start() {
        Object running = System.getProperties().get(RUNNING_KEY);
        if (running != null && running == stopper) {
            return;
        }
        // Each Robolectric sandbox loads this class anew: the live server may be another one's.
        if (running instanceof Runnable) {
            ((Runnable) running).run();
        }
        try {
            data = GSON.fromJson(new InputStreamReader(
                    BackendServer.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8), Data.class);
            production = new ApiBackend(data);
            preview = new ApiBackend(data);
            services = new Services(data);
            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            final List<HttpServer> servers = new ArrayList<>();
            HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            servers.add(https);
            servers.add(HttpServer.create(new InetSocketAddress(loopback, 80), 50));
            servers.add(HttpServer.create(new InetSocketAddress(loopback, 8999), 50));
            for (HttpServer server : servers) {
                server.createContext("/", new Dispatcher());
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
            }
            stopper = () -> {
                for (HttpServer server : servers) {
                    server.stop(0);
                }
            };
            System.getProperties().put(RUNNING_KEY, stopper);
        } catch (Exception e) {
            throw new IllegalStateException("backend stand-in could not start", e);
        }
    }

    /** Feedback log uploads received so far. */
    public static List<Services.LogUpload> logUploads() {
        return services.logUploads();
    }

    /** Makes the log server answer log and image uploads with this HTTP status; 0 takes them again. */
    public static void refuseUploads(int status) {
        services.refuseUploads(status);
    }

    /** Sets the app version the upgrade files offer; null makes them answer code 404. */
    public static void holdVersion(String version) {
        services.holdVersion(version);
    }

    /** Push ids the user registered on the production server. */
    public static List<String> pushIds(String userId) {
        return production.pushIdsOf(userId);
    }

    /** Whether the guest router was asked to prepare (the developer screen). */
    public static boolean routerPrepared() {
        return services.routerPrepared();
    }

    /** Router device ids whose ad rent was released. */
    public static List<String> rentedRouters() {
        return services.rentedRouters();
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = BackendServer.class.getResourceAsStream("server.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** One request: host without port, path, query and form fields, cookies, raw body. */
    static final class Request {
        String host;
        String method;
        String path;
        final Map<String, String> params = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();

        String param(String name) {
            return params.get(name);
        }
    }

    /** A reply: HTTP status, content type, body. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json; charset=utf-8",
                    GSON.toJson(value).getBytes(StandardCharsets.UTF_8));
        }

        /** The app's envelope: {code, msg, data}. */
        static Reply envelope(int code, String msg, Object data) {
            Map<String, Object> map = new HashMap<>();
            map.put("code", code);
            map.put("msg", msg);
            map.put("data", data);
            return json(200, map);
        }

        static Reply ok(Object data) {
            return envelope(0, "ok", data);
        }
    }

    private static final class Dispatcher implements HttpHandler {
        @Override
        public void handle(HttpExchange exchange) throws IOException {
            Reply reply;
            try {
                reply = route(read(exchange));
            } catch (Exception e) {
                reply = Reply.envelope(500, "server error: " + e, null);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
    }

    private static Reply route(Request request) throws Exception {
        if (request.path.equals("/generate_204")) {
            // the connectivity check: this machine stands for the internet
            return new Reply(204, "text/plain", new byte[0]);
        }
        switch (request.host) {
            case "api.service.example":
                return production.handle(request);
            case "preview.api.service.example":
                return preview.handle(request);
            default:
                Reply reply = services.handle(request);
                return reply != null ? reply : Reply.envelope(404, "no such endpoint: " + request.path, null);
        }
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Request request = new Request();
        String host = exchange.getRequestHeaders().getFirst("Host");
        request.host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
        request.method = exchange.getRequestMethod();
        request.path = exchange.getRequestURI().getRawPath();
        decodeForm(exchange.getRequestURI().getRawQuery(), request.params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
        }
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            decodeForm(new String(body.toByteArray(), StandardCharsets.UTF_8), request.params);
        }
        List<String> cookieHeaders = exchange.getRequestHeaders().get("Cookie");
        if (cookieHeaders != null) {
            for (String header : cookieHeaders) {
                for (String pair : header.split(";")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        request.cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                    }
                }
            }
        }
        return request;
    }

    private static void decodeForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
    }
}
