// Stand-in for the Niagara server (not the real station): the REST interface that evo's
// NiagaraClient calls (ping, login/logout with a session cookie, components, points, alarms,
// alarm classes, alarm summaries, maintenance events, users, station and admin settings), served on
// loopback with the JDK's HTTP server. All state is kept in memory and starts empty but for the
// users named by -Dniagara.users and the station's two built-in alarm classes. A user whose
// permissions lack "w" may only read ("a" lets him acknowledge alarms). The station's folder
// <niagara.home>/<stationName> holds its shared folder; mails sent go to its mail folder.
package com.garravan.stubs.niagara;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class NiagaraStandIn {

    static final ObjectMapper JSON = new ObjectMapper();
    private static final String SESSION_COOKIE = "JSESSIONID";

    /** An error answer: HTTP status and message. */
    static final class HttpError extends RuntimeException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private record Reply(int status, JsonNode body, String cookie) {
        static Reply ok(JsonNode body) {
            return new Reply(body == null ? 204 : 200, body, null);
        }
    }

    private record Session(String username, String address, long loginTime) {
    }

    private final String basePath;
    private final int port;
    private final Path stationHome;
    private final Map<String, Map<String, ObjectNode>> collections = new HashMap<>();
    private final Map<String, ObjectNode> settings = new HashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private int mailsSent;
    private long lastRestart;
    private long lastSave;

    NiagaraStandIn(int port, String basePath, Path stationHome, String users) {
        this.port = port;
        this.basePath = basePath;
        this.stationHome = stationHome.toAbsolutePath().normalize();
        for (String user : users.split(",")) {
            String[] f = user.trim().split(":");
            if (f.length < 2) {
                continue;
            }
            ObjectNode u = JSON.createObjectNode().put("username", f[0]).put("fullName", f[0])
                    .put("permissions", f.length > 2 ? f[2] : "rw").put("tenant", f.length > 3 && Boolean.parseBoolean(f[3]));
            u.putArray("roles").add(f.length > 3 && Boolean.parseBoolean(f[3]) ? "tenant" : "admin");
            collection("users").put(f[0], u);
            passwords.put(f[0], f[1]);
        }
        settings.put("niagara-admin", JSON.createObjectNode());
        settings.put("trap-sender", JSON.createObjectNode().put("enabled", false));
        settings.put("bacnet", JSON.createObjectNode().put("bacnetEnabled", false));
        settings.put("station", JSON.createObjectNode().put("stationName", System.getProperty("niagara.stationName", "evo")));
        for (String builtIn : new String[] {"defaultAlarmClass:Default Alarm Class", "Info Alarm Class:Info Alarm Class"}) {
            String[] f = builtIn.split(":");
            collection("alarm-classes").put(f[0], JSON.createObjectNode().put("id", f[0]).put("name", f[1]));
        }
    }

    public static void main(String[] args) throws IOException {
        int port = Integer.getInteger("niagara.port", 8080);
        String base = System.getProperty("niagara.basePath", "/evo/api");
        Path home = Paths.get(System.getProperty("niagara.home", System.getProperty("java.io.tmpdir") + "/niagara-stand-in"));
        Files.createDirectories(home);
        NiagaraStandIn standIn = new NiagaraStandIn(port, base, home, System.getProperty("niagara.users", "admin:admin"));
        Files.createDirectories(standIn.stationDir().resolve("shared"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(base, standIn::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("Niagara stand-in on http://127.0.0.1:" + port + base + " (station home " + standIn.stationHome + ")");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        String path = exchange.getRequestURI().getRawPath().substring(basePath.length());
        Reply reply;
        try {
            String[] segments = path.replaceAll("^/+|/+$", "").split("/");
            for (int i = 0; i < segments.length; i++) {
                segments[i] = URLDecoder.decode(segments[i], StandardCharsets.UTF_8);
            }
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            byte[] raw = exchange.getRequestBody().readAllBytes();
            JsonNode body = raw.length == 0 ? null : JSON.readTree(raw);
            synchronized (this) {
                reply = route(exchange, method, segments, params, body);
            }
        } catch (HttpError e) {
            reply = new Reply(e.status, JSON.createObjectNode().put("message", e.getMessage()), null);
        } catch (IllegalArgumentException | IOException e) {
            reply = new Reply(400, JSON.createObjectNode().put("message", String.valueOf(e.getMessage())), null);
        }
        System.out.println(method + " " + exchange.getRequestURI() + " -> " + reply.status());
        if (reply.cookie() != null) {
            exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + reply.cookie() + "; Path=/; HttpOnly");
        }
        byte[] out = reply.body() == null ? new byte[0] : JSON.writeValueAsBytes(reply.body());
        if (out.length > 0) {
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Reply route(HttpExchange exchange, String method, String[] s, Map<String, String> params, JsonNode body) {
        switch (s[0]) {
            case "ping":
                return Reply.ok(JSON.createObjectNode().put("running", true).put("stationName", settings.get("station").path("stationName").asText()));
            case "login":
                require(method, "POST");
                return login(body, exchange.getRemoteAddress().getAddress().getHostAddress());
            case "logout":
                require(method, "POST");
                sessions.remove(sessionId(exchange));
                return Reply.ok(null);
            default:
                break;
        }
        String sessionId = sessionId(exchange);
        if (sessionId == null || !sessions.containsKey(sessionId)) {
            throw new HttpError(401, "No valid session");
        }
        String permissions = collection("users").get(sessions.get(sessionId).username()).path("permissions").asText("");
        if (!method.equals("GET") && !permissions.contains("w") && !(s[0].equals("alarms") && permissions.contains("a"))) {
            throw new HttpError(403, "The user may not change /" + s[0]);
        }
        String[] rest = tail(s, 1);
        switch (s[0]) {
            case "users":
                return crud("users", "username", method, rest, params, body);
            case "components":
                if (rest.length == 2) {
                    return componentAction(method, rest[0], rest[1], params, body);
                }
                Reply reply = crud("components", "id", method, rest, params, body);
                if (method.equals("DELETE") && rest.length == 1) {
                    deleteChildComponents(rest[0]);
                }
                return reply;
            case "points":
            case "alarms":
            case "alarm-classes":
                return crud(s[0], "id", method, rest, params, body);
            case "maintenance-events":
                if (rest.length == 1 && rest[0].equals("cleanup")) {
                    require(method, "POST");
                    return Reply.ok(cleanupMaintenanceEvents());
                }
                return crud("maintenance-events", "id", method, rest, params, body);
            case "alarm-summaries":
                require(method, "GET");
                return Reply.ok(alarmSummaries(rest, params));
            case "niagara-admin":
                if (rest.length > 1 || (rest.length == 1 && !rest[0].equals("trap-sender") && !rest[0].equals("bacnet"))) {
                    throw new HttpError(404, "No such resource");
                }
                return setting(rest.length == 0 ? "niagara-admin" : rest[0], method, body);
            case "station":
                return station(exchange, method, rest, params, body);
            default:
                throw new HttpError(404, "No such resource: /" + String.join("/", s));
        }
    }

    // ---- sessions -------------------------------------------------------------------------

    private Reply login(JsonNode body, String address) {
        String username = body == null ? null : body.path("username").asText(null);
        String password = body == null ? null : body.path("password").asText(null);
        if (username == null || password == null || !password.equals(passwords.get(username))) {
            throw new HttpError(401, "Invalid user name or password");
        }
        String id = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(username, address, System.currentTimeMillis()));
        return new Reply(200, JSON.createObjectNode().put("sessionId", id).put("username", username), id);
    }

    private static String sessionId(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String c = cookie.trim();
                if (c.startsWith(SESSION_COOKIE + "=")) {
                    return c.substring(SESSION_COOKIE.length() + 1);
                }
            }
        }
        return null;
    }

    // ---- collections ----------------------------------------------------------------------

    private Map<String, ObjectNode> collection(String name) {
        return collections.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    private Reply crud(String name, String idField, String method, String[] rest, Map<String, String> params, JsonNode body) {
        Map<String, ObjectNode> items = collection(name);
        if (rest.length > 1) {
            throw new HttpError(404, "No such resource");
        }
        if (rest.length == 1) {
            ObjectNode item = items.get(rest[0]);
            if (item == null) {
                throw new HttpError(404, name + " " + rest[0] + " not found");
            }
            switch (method) {
                case "GET":
                    return Reply.ok(item);
                case "PUT":
                    merge(item, object(body), idField);
                    return Reply.ok(item);
                case "DELETE":
                    items.remove(rest[0]);
                    return Reply.ok(null);
                default:
                    throw new HttpError(405, method + " not allowed");
            }
        }
        switch (method) {
            case "GET": {
                int[] total = new int[1];
                List<ObjectNode> page = QueryFilter.apply(new ArrayList<>(items.values()), params, total);
                ObjectNode result = JSON.createObjectNode().put("totalCount", total[0]);
                result.putArray("results").addAll(page);
                return Reply.ok(result);
            }
            case "POST": {
                ObjectNode item = object(body).deepCopy();
                if ("users".equals(name) && item.has("password")) {
                    passwords.put(item.path("username").asText(), item.remove("password").asText());
                }
                String id = item.path(idField).asText(null);
                if (id == null || id.isEmpty()) {
                    id = UUID.randomUUID().toString();
                    item.put(idField, id);
                } else if (items.containsKey(id)) {
                    throw new HttpError(409, name + " " + id + " exists");
                }
                items.put(id, item);
                return new Reply(201, item, null);
            }
            case "PUT":
            case "DELETE": {
                ObjectNode result = batchResult();
                for (Iterator<ObjectNode> it = items.values().iterator(); it.hasNext(); ) {
                    ObjectNode item = it.next();
                    if (!QueryFilter.matches(item, params.get("$filter"))) {
                        continue;
                    }
                    if (method.equals("PUT")) {
                        merge(item, object(body), idField);
                    } else {
                        it.remove();
                    }
                    count(result, item.path(idField).asText(), item.path("name").asText(null), null);
                }
                return Reply.ok(result);
            }
            case "PATCH": {
                ObjectNode result = batchResult();
                for (JsonNode change : list(body)) {
                    String id = change.path(idField).asText(null);
                    ObjectNode item = id == null ? null : items.get(id);
                    if (item == null) {
                        result.put("numberMatched", result.path("numberMatched").asInt() + 1);
                        message(result, id, change.path("name").asText(null), "ERROR", name + " " + id + " not found");
                        continue;
                    }
                    merge(item, object(change), idField);
                    count(result, id, item.path("name").asText(null), null);
                }
                return Reply.ok(result);
            }
            default:
                throw new HttpError(405, method + " not allowed");
        }
    }

    private static void merge(ObjectNode target, ObjectNode changes, String idField) {
        Iterator<Map.Entry<String, JsonNode>> fields = changes.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> f = fields.next();
            if (!f.getKey().equals(idField)) {
                target.set(f.getKey(), f.getValue().deepCopy());
            }
        }
    }

    private static ObjectNode object(JsonNode body) {
        if (body == null || !body.isObject()) {
            throw new IllegalArgumentException("A JSON object is required");
        }
        return (ObjectNode) body;
    }

    /** A PATCH body: an array, or an object holding one array (e.g. {"components": [...]}). */
    private static List<JsonNode> list(JsonNode body) {
        List<JsonNode> out = new ArrayList<>();
        JsonNode array = body;
        if (body != null && body.isObject()) {
            Iterator<JsonNode> values = body.elements();
            array = values.hasNext() ? values.next() : null;
        }
        if (array == null || !array.isArray()) {
            throw new IllegalArgumentException("A JSON array of changes is required");
        }
        array.forEach(out::add);
        return out;
    }

    private static ObjectNode batchResult() {
        ObjectNode r = JSON.createObjectNode().put("numberMatched", 0).put("numberProcessed", 0);
        r.putNull("jobBatchId");
        r.putArray("messages");
        r.putArray("results");
        return r;
    }

    private static void count(ObjectNode result, String id, String name, String info) {
        result.put("numberMatched", result.path("numberMatched").asInt() + 1);
        result.put("numberProcessed", result.path("numberProcessed").asInt() + 1);
        if (info != null) {
            message(result, id, name, "INFO", info);
        }
    }

    private static void message(ObjectNode result, String id, String name, String type, String text) {
        ((ArrayNode) result.get("messages")).addObject().put("id", id).put("name", name).put("type", type).put("message", text);
    }

    // ---- components -----------------------------------------------------------------------

    private Reply componentAction(String method, String id, String action, Map<String, String> params, JsonNode body) {
        ObjectNode component = collection("components").get(id);
        if (component == null) {
            throw new HttpError(404, "component " + id + " not found");
        }
        long now = System.currentTimeMillis();
        switch (action) {
            case "ping":
                require(method, "GET");
                component.put("lastPing", now);
                return Reply.ok(null);
            case "force-poll":
                require(method, "GET");
                component.put("lastForcePoll", now);
                return Reply.ok(null);
            case "formula-test":
                require(method, "GET");
                return Reply.ok(formulaTest(params));
            case "optimize-polling":
                require(method, "POST");
                return Reply.ok(optimizePolling(id, component, object(body)));
            default:
                throw new HttpError(404, "No such component action: " + action);
        }
    }

    private ObjectNode formulaTest(Map<String, String> params) {
        ObjectNode result = JSON.createObjectNode();
        String formula = params.get("testFormula");
        String type = params.getOrDefault("formulaType", "NUMERIC");
        int precision = params.containsKey("precision") ? Integer.parseInt(params.get("precision")) : 1;
        try {
            if (formula == null || formula.isBlank()) {
                throw new IllegalArgumentException("No formula");
            }
            double value = Formula.evaluate(formula, this::pointValue);
            result.put("value", type.equals("BOOLEAN") ? String.valueOf(value != 0)
                    : String.format(Locale.ROOT, "%." + Math.max(0, precision) + "f", value));
            result.putNull("errorMessage");
        } catch (IllegalArgumentException e) {
            result.putNull("value");
            result.put("errorMessage", e.getMessage());
        }
        return result;
    }

    private Double pointValue(String pointId) {
        ObjectNode point = collection("points").get(pointId);
        String v = point == null ? null : QueryFilter.value(point, "liveValue");
        if (v == null) {
            return null;
        }
        if (v.equalsIgnoreCase("true") || v.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(v) ? 1.0 : 0.0;
        }
        try {
            return Double.parseDouble(v);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Groups the Modbus addresses of the component's points into runs of consecutive registers, one
     * poll configuration a run (at most 125 registers, a Modbus read's limit), and keeps them.
     */
    private ObjectNode optimizePolling(String id, ObjectNode component, ObjectNode request) {
        List<JsonNode> points = new ArrayList<>();
        component.path("inputPoints").forEach(points::add);
        for (ObjectNode p : collection("points").values()) {
            if (id.equals(p.path("collectionId").asText())) {
                points.add(p);
            }
        }
        java.util.TreeSet<Integer> addresses = new java.util.TreeSet<>();
        for (JsonNode p : points) {
            String a = QueryFilter.value(p, "modbusConfig.dataAddressValue");
            if (a != null && a.trim().matches("\\d+")) {
                addresses.add(Integer.parseInt(a.trim()));
            }
        }
        ArrayNode polls = JSON.createArrayNode();
        int start = -1;
        int previous = -2;
        for (int a : addresses) {
            if (a != previous + 1 || a - start >= 125) {
                if (start >= 0) {
                    addPoll(polls, start, previous);
                }
                start = a;
            }
            previous = a;
        }
        if (start >= 0) {
            addPoll(polls, start, previous);
        }
        ObjectNode networkConfig = request.has("networkConfig") && request.get("networkConfig").isObject()
                ? (ObjectNode) request.get("networkConfig").deepCopy() : JSON.createObjectNode();
        networkConfig.set("modbusDevicePollConfigs", polls);
        ObjectNode stored = component.has("networkConfig") && component.get("networkConfig").isObject()
                ? (ObjectNode) component.get("networkConfig") : component.putObject("networkConfig");
        stored.set("modbusDevicePollConfigs", polls.deepCopy());
        ObjectNode answer = component.deepCopy();
        answer.set("networkConfig", networkConfig);
        return answer;
    }

    private static void addPoll(ArrayNode polls, int first, int last) {
        int n = polls.size() + 1;
        polls.addObject().put("id", "poll-" + n).put("name", "Poll " + n).put("enabled", true)
                .put("startAddressValue", String.valueOf(first)).put("consecutivePointsToPoll", last - first + 1)
                .put("readGroupSize", last - first + 1);
    }

    private void deleteChildComponents(String parentId) {
        List<String> children = new ArrayList<>();
        for (ObjectNode c : collection("components").values()) {
            if (parentId.equals(c.path("parentId").asText(null))) {
                children.add(c.path("id").asText());
            }
        }
        for (String child : children) {
            collection("components").remove(child);
            deleteChildComponents(child);
        }
    }

    // ---- alarms and maintenance -----------------------------------------------------------

    /** Alarms counted by category (categoryId, else alarmClassId), with the unacknowledged ones apart. */
    private JsonNode alarmSummaries(String[] rest, Map<String, String> params) {
        Map<String, ObjectNode> summaries = new LinkedHashMap<>();
        for (ObjectNode alarm : collection("alarms").values()) {
            String category = alarm.path("categoryId").asText(alarm.path("alarmClassId").asText(null));
            if (category == null) {
                continue;
            }
            ObjectNode s = summaries.computeIfAbsent(category, c -> JSON.createObjectNode()
                    .put("categoryId", c).put("alarmCount", 0).put("unacknowledgedCount", 0));
            s.put("alarmCount", s.get("alarmCount").asInt() + 1);
            if (!alarm.path("acknowledged").asBoolean(false)) {
                s.put("unacknowledgedCount", s.get("unacknowledgedCount").asInt() + 1);
            }
        }
        if (rest.length == 1) {
            ObjectNode s = summaries.get(rest[0]);
            if (s == null) {
                throw new HttpError(404, "No alarms in category " + rest[0]);
            }
            return s;
        }
        int[] total = new int[1];
        List<ObjectNode> page = QueryFilter.apply(new ArrayList<>(summaries.values()), params, total);
        ObjectNode result = JSON.createObjectNode().put("totalCount", total[0]);
        result.putArray("results").addAll(page);
        return result;
    }

    /** Ends the maintenance events whose scheduled end (epoch milliseconds) has passed. */
    private ObjectNode cleanupMaintenanceEvents() {
        ObjectNode result = batchResult();
        long now = System.currentTimeMillis();
        for (ObjectNode event : collection("maintenance-events").values()) {
            JsonNode end = event.get("scheduledEnd");
            if (end != null && end.canConvertToLong() && end.asLong() < now && !event.hasNonNull("actualEnd")) {
                event.put("actualEnd", now);
                count(result, event.path("id").asText(), event.path("name").asText(null), "ended");
            }
        }
        return result;
    }

    // ---- settings and station -------------------------------------------------------------

    private Reply setting(String name, String method, JsonNode body) {
        ObjectNode value = settings.get(name);
        if (method.equals("PUT")) {
            merge(value, object(body), "");
        } else {
            require(method, "GET");
        }
        return Reply.ok(value);
    }

    private Reply station(HttpExchange exchange, String method, String[] rest, Map<String, String> params, JsonNode body) {
        if (rest.length == 0) {
            if (method.equals("PUT")) {
                merge(settings.get("station"), object(body), "stationId");
                return Reply.ok(null);
            }
            require(method, "GET");
            return Reply.ok(stationInfo());
        }
        switch (rest[0]) {
            case "action": {
                require(method, "POST");
                String action = object(body).path("action").asText("");
                if (action.equals("RESTART")) {
                    // RESTART here only stamps lastRestart and drops every session, so callers
                    // must log in again, while every stored collection, setting and file stays as
                    // it was; a real Niagara station restart stops the station and starts it
                    // again.
                    lastRestart = System.currentTimeMillis();
                    sessions.clear();
                } else if (action.equals("SAVE")) {
                    // SAVE here only stamps lastSave and writes nothing to disk; a real Niagara
                    // station save writes the station's configuration to its files.
                    lastSave = System.currentTimeMillis();
                } else {
                    throw new IllegalArgumentException("Unknown station action: " + action);
                }
                return Reply.ok(null);
            }
            case "file": {
                require(method, "GET");
                Path file = stationHome.resolve(params.getOrDefault("directory", "")).resolve(params.getOrDefault("fileName", "")).normalize();
                if (!file.startsWith(stationHome)) {
                    throw new IllegalArgumentException("The file lies outside the station home");
                }
                if (!Files.isRegularFile(file)) {
                    throw new HttpError(404, "No station file " + stationHome.relativize(file));
                }
                try {
                    return Reply.ok(JSON.createObjectNode().put("path", file.toString())
                            .put("bytesAsBase64", Base64.getEncoder().encodeToString(Files.readAllBytes(file))));
                } catch (IOException e) {
                    throw new HttpError(500, "Cannot read " + file + ": " + e.getMessage());
                }
            }
            case "email": {
                require(method, "POST");
                ObjectNode mail = object(body).deepCopy().put("sentTime", System.currentTimeMillis());
                try {
                    Path file = Files.createDirectories(stationDir().resolve("mail")).resolve("mail-" + mail.path("sentTime").asLong() + "-" + (++mailsSent) + ".json");
                    JSON.writeValue(file.toFile(), mail);
                    System.out.println("Mail to " + mail.path("toAddresses").asText() + " put in " + file);
                } catch (IOException e) {
                    throw new HttpError(500, "Cannot keep the mail: " + e.getMessage());
                }
                return Reply.ok(null);
            }
            case "alarm-classes":
                return crud("alarm-classes", "id", method, tail(rest, 1), params, body);
            default:
                throw new HttpError(404, "No such station resource: " + rest[0]);
        }
    }

    private Path stationDir() {
        return stationHome.resolve(settings.get("station").path("stationName").asText());
    }

    /** The station's state: what this process and its platform report, then the stored properties. */
    private ObjectNode stationInfo() {
        Runtime rt = Runtime.getRuntime();
        ObjectNode s = JSON.createObjectNode()
                .put("stationId", settings.get("station").path("stationName").asText())
                .put("stationUrl", "http://127.0.0.1:" + port + basePath)
                .put("systemDate", System.currentTimeMillis())
                .put("host", InetAddress.getLoopbackAddress().getHostName())
                .put("javaVmName", System.getProperty("java.vm.name"))
                .put("javaVmVendor", System.getProperty("java.vm.vendor"))
                .put("javaVmVersion", System.getProperty("java.vm.version"))
                .put("osArch", System.getProperty("os.arch"))
                .put("osName", System.getProperty("os.name"))
                .put("osVersion", System.getProperty("os.version"))
                .put("locale", Locale.getDefault().toLanguageTag())
                .put("timeZone", TimeZone.getDefault().getID())
                .put("numCpus", rt.availableProcessors())
                .put("currentCpuUsage", (int) Math.max(0, 100 * ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage() / rt.availableProcessors()))
                .put("totalPhysicalMemory", (int) (rt.maxMemory() / (1024 * 1024)))
                .put("freePhysicalMemory", (int) ((rt.maxMemory() - rt.totalMemory() + rt.freeMemory()) / (1024 * 1024)))
                .put("lastRestart", lastRestart)
                .put("lastSave", lastSave);
        ArrayNode users = s.putArray("loggedInUsers");
        for (Session session : sessions.values()) {
            users.addObject().put("username", session.username()).put("lastLoginTime", session.loginTime())
                    .put("application", "evo").put("address", session.address());
        }
        merge(s, settings.get("station"), "");
        return s;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static void require(String method, String expected) {
        if (!method.equals(expected)) {
            throw new HttpError(405, method + " not allowed");
        }
    }

    private static String[] tail(String[] s, int from) {
        String[] rest = new String[Math.max(0, s.length - from)];
        System.arraycopy(s, from, rest, 0, rest.length);
        return rest;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
