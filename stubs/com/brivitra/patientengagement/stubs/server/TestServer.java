/*
 * Stand-in for the organization's web server (tests and the start command only): one JDK HTTP server on
 * 127.0.0.1 and a free port, answering the endpoints of the ServerHandlers it is started with from its
 * ServerState. The organization's web services live under getOrganizationUrl().
 */
package com.brivitra.patientengagement.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves HTTP on the loopback address at a port the system picks. start() builds a fresh
 * ServerState from the seed file before asking each handler to register, and it has to happen in
 * that order because route() and routePrefix() read the organization path from that state.
 * dispatch() first looks for an exact "METHOD /path" key, then for any matching prefix route,
 * since the prefix map is unordered, several matching prefixes leave the choice unspecified. With
 * no route it answers 404, and an exception from a route becomes a 500 carrying its text. An empty
 * body is sent with length -1, which means no response body.
 */
public class TestServer {
    /** One request as a route sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query;
        public final String body;
        private final HttpExchange exchange;

        Request(HttpExchange exchange, String body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getPath();
            this.query = parseQuery(exchange.getRequestURI().getRawQuery());
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public JsonObject json() {
            return body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
        }

        /** @return the bearer token of the request, or null */
        public String bearerToken() {
            String authorization = header("Authorization");
            return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        }
    }

    /** What a route answers. */
    public static final class Response {
        final int status;
        final String contentType;
        final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(JsonElement body) {
            return new Response(200, "application/json; charset=utf-8", body.toString());
        }

        public static Response html(String body) {
            return new Response(200, "text/html; charset=utf-8", body);
        }

        public static Response status(int status) {
            return new Response(status, "text/plain; charset=utf-8", "");
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private final ServerHandler[] handlers;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final Map<String, Route> prefixRoutes = new ConcurrentHashMap<>();
    private ServerState state;
    private HttpServer server;

    public TestServer(ServerHandler... handlers) {
        this.handlers = handlers;
    }

    public void start() throws IOException {
        state = new ServerState(ServerState.SEED);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);
        for (ServerHandler handler : handlers) {
            handler.register(this);
        }
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public ServerState getState() {
        return state;
    }

    /** @return the server's handler of the given type (a test reads what it was sent there) */
    public <T extends ServerHandler> T getHandler(Class<T> type) {
        for (ServerHandler handler : handlers) {
            if (type.isInstance(handler)) {
                return type.cast(handler);
            }
        }
        throw new IllegalArgumentException("no " + type.getSimpleName());
    }

    /** @return the server's address, ending with "/" */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** @return the organization's web-service URL (its phonebook URL), ending with "/" */
    public String getOrganizationUrl() {
        return getBaseUrl() + state.getOrganization().get("path").getAsString();
    }

    /** Answers "METHOD /path" requests; the path is relative to the organization URL. */
    public void route(String method, String organizationPath, Route route) {
        routes.put(method + " /" + state.getOrganization().get("path").getAsString() + organizationPath, route);
    }

    /** Answers "METHOD" requests for every path below {@code organizationPathPrefix}. */
    public void routePrefix(String method, String organizationPathPrefix, Route route) {
        prefixRoutes.put(method + " /" + state.getOrganization().get("path").getAsString() + organizationPathPrefix, route);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try (HttpExchange e = exchange) {
            Request request = new Request(e, new String(e.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String key = request.method + " " + request.path;
            Route route = routes.get(key);
            if (route == null) {
                for (Map.Entry<String, Route> prefix : prefixRoutes.entrySet()) {
                    if (key.startsWith(prefix.getKey())) {
                        route = prefix.getValue();
                    }
                }
            }
            Response response;
            try {
                response = route == null ? Response.status(404) : route.handle(request);
            } catch (Exception failure) {
                response = new Response(500, "text/plain; charset=utf-8", String.valueOf(failure));
            }
            byte[] bytes = response.body.getBytes(StandardCharsets.UTF_8);
            e.getResponseHeaders().set("Content-Type", response.contentType);
            e.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = e.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return query;
        }
        for (String pair : rawQuery.split("&")) {
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }
}
