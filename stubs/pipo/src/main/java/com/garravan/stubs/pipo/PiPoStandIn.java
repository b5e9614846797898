// Stand-in for a SAP PI/PO system (not the real server): the HTTP interfaces that irt calls on a PI
// agent's URL - the Integration Directory web services and their WSDLs, the directory's HMI channel
// read, the simple query of directory and repository, adapter message monitoring, the message
// overview servlet, the XI sender servlet, the old installation's transfer service and the recording
// and stored-message services of irt's component - served with the JDK's HTTP server. All state is
// kept in memory and starts empty.
package com.garravan.stubs.pipo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Start: {@code java -Dpipo.port=50000 com.garravan.stubs.pipo.PiPoStandIn} (port 0 takes a free one);
 * in a JVM: {@code PiPoStandIn.start(0)} and {@link #getPort()}.
 */
public final class PiPoStandIn {

    /** One request as the services see it. */
    record Request(String method, String path, Map<String, String> query, byte[] body, String user, String contentType) {
        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    /** One answer: status, content type and body. */
    record Reply(int status, String contentType, byte[] body) {
        static Reply xml(int status, String xml) {
            return new Reply(status, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
        }

        static Reply soap(String bodyXml) {
            return xml(200, Xml.envelope(bodyXml));
        }

        static Reply fault(String message) {
            return xml(500, Xml.fault(message));
        }
    }

    private final HttpServer server;
    private final Directory directory = new Directory();
    private final AgentComponent agentComponent = new AgentComponent();
    private final MessageMonitor monitor = new MessageMonitor(directory, agentComponent);
    private final OldTransferService transfer = new OldTransferService();

    private PiPoStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
    }

    public static PiPoStandIn start(int port) throws IOException {
        PiPoStandIn standIn = new PiPoStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PiPoStandIn standIn = start(Integer.getInteger("pipo.port", 50000));
        System.out.println("PI/PO stand-in listening on http://127.0.0.1:" + standIn.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Request request = read(exchange);
            reply = request.user() == null ? new Reply(401, "text/plain", "Basic authentication required".getBytes(StandardCharsets.UTF_8))
                : route(request);
        } catch (IllegalArgumentException ex) {
            reply = Reply.fault(ex.getMessage());
        } catch (RuntimeException ex) {
            reply = Reply.fault(ex.toString());
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType());
        exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(Request request) {
        String path = request.path();
        boolean post = "POST".equals(request.method());
        if (path.startsWith("/dir/hmi/channel")) {
            return directory.hmiChannel(request);
        }
        if (post && (path.equals("/dir/query/int") || path.equals("/rep/query/int"))) {
            return directory.simpleQuery(request, path.startsWith("/dir"));
        }
        if (post && path.equals("/AdapterMessageMonitoring/basic")) {
            return monitor.soap(request);
        }
        if (path.equals("/mdt/messageoverviewqueryservlet")) {
            return monitor.overview(request);
        }
        if (post && path.equals("/XISOAPAdapter/MessageServlet")) {
            return monitor.receive(request);
        }
        if (post && path.equals("/IrtOldTransferringService/IrtOldTransferringServiceBean")) {
            return transfer.soap(request);
        }
        if (post && (path.equals("/IrtRecordingService/IrtRecordingServiceBean") || path.equals("/IrtStoredMessageService/IrtStoredMessageServiceBean"))) {
            return agentComponent.soap(request, path.startsWith("/IrtStored"));
        }
        String[] segments = path.split("/");
        if (segments.length == 3 && segments[1].endsWith("InService") && segments[2].endsWith("InImplBean")
            && segments[1].substring(0, segments[1].length() - 9).equals(segments[2].substring(0, segments[2].length() - 10))) {
            String service = segments[1].substring(0, segments[1].length() - 9);
            if (!post && request.query().containsKey("wsdl")) {
                return directory.wsdl(service);
            }
            if (post) {
                return directory.soap(service, request);
            }
        }
        return new Reply(404, "text/plain", ("No service at " + path).getBytes(StandardCharsets.UTF_8));
    }

    private static Request read(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String user = null;
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Basic ")) {
            // Only the user name is taken and the password is never checked, so any Basic
            // credentials pass, unlike a real PI system, which answers 401 to wrong ones; a header
            // that isn't valid base64 makes the decoder throw IllegalArgumentException, which
            // handle turns into a SOAP fault with status 500.
            String credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
            user = credentials.contains(":") ? credentials.substring(0, credentials.indexOf(':')) : credentials;
        }
        byte[] body = exchange.getRequestBody().readAllBytes();
        return new Request(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, body, user,
            exchange.getRequestHeaders().getFirst("Content-Type"));
    }
}
