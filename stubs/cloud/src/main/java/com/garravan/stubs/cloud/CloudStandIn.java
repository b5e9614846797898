// Stand-in for the cloud systems that stubs/integration-client calls (Cloud Integration, API Management,
// Cloud TPM) and for the bot's chat-completions endpoint: a plain server on loopback, not their code.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * The server: one user (system properties cloud.user / cloud.password, default cpi / cpi) signs in
 * with basic authentication, or as an OAuth client (same id and secret) with a token from
 * POST .../oauth/token; modifying calls carry the X-CSRF-Token fetched with "X-CSRF-Token: Fetch".
 * Start: {@code mvn -o -f stubs/cloud/pom.xml package exec:java} (port: system property cloud.port,
 * default 8091). Its state is kept in memory and starts empty.
 */
public final class CloudStandIn {

    private final HttpServer server;
    private final String user = System.getProperty("cloud.user", "cpi");
    private final String password = System.getProperty("cloud.password", "cpi");
    private final String csrfToken = UUID.randomUUID().toString();
    private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
    private final Cpi cpi;
    private final Tpm tpm = new Tpm();
    private final Apim apim = new Apim();

    private CloudStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.createContext("/", this::handle);
        cpi = new Cpi(this);
    }

    /** Starts the stand-in on 127.0.0.1 and the given port (0: a free one). */
    public static CloudStandIn start(int port) throws IOException {
        CloudStandIn standIn = new CloudStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public static void main(String[] args) throws IOException {
        CloudStandIn standIn = start(Integer.getInteger("cloud.port", 8091));
        System.out.println("Cloud stand-in on " + standIn.url() + " (user " + standIn.user + ")");
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One request: method, path segments (still encoded), decoded query, headers and body. */
    static final class Request {
        final String method;
        final String path;
        final Map<String, String> query = new LinkedHashMap<>();
        final HttpExchange exchange;
        final byte[] body;
        final String user;

        Request(HttpExchange exchange, String user) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            this.path = exchange.getRequestURI().getRawPath();
            this.body = exchange.getRequestBody().readAllBytes();
            this.user = user;
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    int equals = pair.indexOf('=');
                    query.put(decode(equals < 0 ? pair : pair.substring(0, equals)), equals < 0 ? "" : decode(pair.substring(equals + 1)));
                }
            }
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        JsonNode json() throws IOException {
            return body.length == 0 ? OData.JSON.createObjectNode() : OData.JSON.readTree(body);
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** An answer. */
    static final class Response {
        final int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Response json(int status, Object value) throws IOException {
            return new Response(status, "application/json", OData.JSON.writeValueAsBytes(value));
        }

        static Response text(int status, String text) {
            return new Response(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Response notFound(String what) {
            return text(404, "Not found: " + what);
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Response response;
        try {
            String path = exchange.getRequestURI().getPath();
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (path.equals("/v1/chat/completions")) {
                response = Chat.answer(new Request(exchange, null));
            } else if (path.endsWith("/oauth/token") && exchange.getRequestMethod().equals("POST")) {
                response = token(authorization);
            } else if (!signedIn(authorization)) {
                response = Response.text(401, "Unauthorized");
                response.headers.put("WWW-Authenticate", "Basic realm=\"stand-in\"");
            } else if ("Fetch".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                response = Response.json(200, OData.JSON.createObjectNode());
                response.headers.put("X-CSRF-Token", csrfToken);
            } else if (!exchange.getRequestMethod().equals("GET") && !path.startsWith("/http/") && !path.startsWith("/cxf/")
                && !csrfToken.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token"))) {
                response = Response.text(403, "CSRF token validation failed");
                response.headers.put("X-CSRF-Token", "Required");
            } else {
                response = route(new Request(exchange, user), path);
            }
        } catch (IllegalArgumentException ex) {
            response = Response.text(400, String.valueOf(ex.getMessage()));
        } catch (Exception ex) {
            response = Response.text(500, ex.toString());
        }
        response.headers.forEach((name, value) -> exchange.getResponseHeaders().add(name, value));
        exchange.getResponseHeaders().set("Content-Type", response.contentType);
        exchange.sendResponseHeaders(response.status, response.body.length == 0 ? -1 : response.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(response.body);
        }
    }

    private Response route(Request request, String path) throws Exception {
        if (path.startsWith("/api/v1")) {
            return cpi.odata(request, path.substring("/api/v1".length()));
        }
        if (path.startsWith("/itspaces/api/1.0/workspace/")) {
            return cpi.workspace(request);
        }
        if (path.startsWith("/Operations/")) {
            return cpi.operation(request, path.substring(path.lastIndexOf('.') + 1));
        }
        if (path.equals("/api/1.0/configurations")) {
            return cpi.configurations();
        }
        if (path.startsWith("/http/") || path.startsWith("/cxf/")) {
            return cpi.message(request, path);
        }
        if (path.startsWith("/apiportal/api/1.0/")) {
            return apim.handle(request, path.substring("/apiportal/api/1.0/".length()));
        }
        if (path.startsWith("/api/1.0/")) {
            return tpm.handle(request, path.substring("/api/1.0/".length()));
        }
        return Response.notFound(path);
    }

    private boolean signedIn(String authorization) {
        if (authorization == null) {
            return false;
        }
        if (authorization.startsWith("Bearer ")) {
            return accessTokens.contains(authorization.substring(7));
        }
        return authorization.equals(basic(user, password));
    }

    private static String basic(String name, String secret) {
        return "Basic " + Base64.getEncoder().encodeToString((name + ":" + secret).getBytes(StandardCharsets.UTF_8));
    }

    /** OAuth client credentials: the client id and secret are the user's name and password. */
    private Response token(String authorization) throws IOException {
        // The OAuth client id and secret are the same as the basic user and password. The real
        // services issue OAuth client credentials of their own.
        if (!basic(user, password).equals(authorization)) {
            return Response.json(401, Map.of("error", "invalid_client"));
        }
        String token = UUID.randomUUID().toString();
        // Tokens stay valid until the server stops, even though the answer states expires_in 3600.
        // The real token service rejects a token once that time has passed.
        accessTokens.add(token);
        return Response.json(200, Map.of("access_token", token, "token_type", "bearer", "expires_in", 3600));
    }
}
