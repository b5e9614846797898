// Stand-in for Cloud Integration (OData API, workspace API, operations commands, runtime): not its code,
// a plain in-memory tenant that the project's client can work against.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.stubs.cloud.CloudStandIn.Request;
import com.garravan.stubs.cloud.CloudStandIn.Response;
import com.sap.gateway.ip.core.customdev.util.Message;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * The Cloud Integration tenant: packages and design-time artifacts as uploaded (bundles kept and
 * served back), deployment into runtime artifacts, an HTTP endpoint per deployed iFlow that
 * makes a message processing log for every message, and the operations commands.
 */
final class Cpi {

    /** Workspace type and runtime type of each design-time artifact set. */
    private static final Map<String, String[]> KINDS = Map.of(
        "IntegrationDesigntimeArtifacts", new String[] {"IFlow", "INTEGRATION_FLOW"},
        "ValueMappingDesigntimeArtifacts", new String[] {"ValueMapping", "VALUE_MAPPING"},
        "ScriptCollectionDesigntimeArtifacts", new String[] {"ScriptCollection", "SCRIPT_COLLECTION"},
        "MessageMappingDesigntimeArtifacts", new String[] {"MessageMapping", "MESSAGE_MAPPING"},
        "FunctionLibrariesDesigntimeArtifacts", new String[] {"FunctionLibraries", "FUNCTION_LIBRARIES"},
        "RestApiDesigntimeArtifacts", new String[] {"RestAPIProvider", "REST_API"},
        "SoapApiDesigntimeArtifacts", new String[] {"SOAPAPIProvider", "SOAP_API"});
    /** The address of an iFlow's HTTPS sender (urlPath, served under /http) or SOAP/IDoc sender (address, under /cxf). */
    private static final Pattern ADDRESS = Pattern.compile("<key>(urlPath|address)</key>\\s*<value>([^<]+)</value>");
    /** Request headers that are transport, not message, headers (the rest become custom header properties). */
    private static final Set<String> TRANSPORT_HEADERS = Set.of("host", "connection", "content-length", "content-type", "accept",
        "accept-encoding", "authorization", "user-agent", "cookie", "x-csrf-token", "expect", "transfer-encoding",
        "sap_mplcorrelationid", "sap_applicationid", "sap_messagetype", "sap_sender", "sap_receiver");

    private final CloudStandIn server;
    private final OData store = new OData();
    private final Map<String, String> logLevels = new ConcurrentHashMap<>();
    private final AtomicLong traceIds = new AtomicLong();
    private final String nodeId = UUID.randomUUID().toString();

    Cpi(CloudStandIn server) {
        this.server = server;
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    // ---- OData /api/v1 -------------------------------------------------------------------------

    Response odata(Request request, String rest) throws Exception {
        List<String> segments = Arrays.stream(rest.split("/")).filter(s -> !s.isEmpty()).map(CloudStandIn::decode).collect(Collectors.toList());
        if (segments.isEmpty()) {
            return Response.json(200, Map.of("d", Map.of("EntitySets", KINDS.keySet())));
        }
        String[] first = segment(segments.get(0));
        if (first[0].startsWith("Deploy") && request.method.equals("POST")) {
            String set = first[0].substring("Deploy".length()) + "s";
            ObjectNode artifact = store.get(set, request.query.getOrDefault("Id", "").replaceAll("^'|'$", ""));
            // The 202 answer comes only after deploy has finished, so the runtime artifact is
            // already STARTED or ERROR and its BuildAndDeployStatus is already SUCCESS or FAIL.
            // The real tenant accepts the request with a task id and deploys in the background, so
            // its status is still pending at first.
            return artifact == null ? Response.notFound("artifact") : Response.text(202, deploy(set, artifact));
        }
        if (first[0].equals("ExecuteIntegrationDesigntimeArtifactsGuidelines") && request.method.equals("POST")) {
            ObjectNode artifact = store.get("IntegrationDesigntimeArtifacts", request.query.getOrDefault("Id", "").replaceAll("^'|'$", ""));
            return artifact == null ? Response.notFound("artifact") : Response.json(201, store.single("DesignGuidelineExecutionResults", designGuidelines(artifact), null));
        }
        String set = first[0];
        if (first[1] == null) {
            if (segments.size() > 1 && segments.get(1).equals("$count")) {
                return Response.text(200, String.valueOf(OData.count(store.all(set), request.query)));
            }
            return collection(request, set, store.all(set), null);
        }
        String key = OData.key(set, first[1], null);
        ObjectNode entity = store.get(set, key);
        if (entity == null && KINDS.containsKey(set) && (entity = artifactByRegId(key)) != null) {
            key = entity.path("Id").asText(); // the client addresses an artifact by its registry id too
        }
        for (int i = 1; i < segments.size() && entity != null; i++) {
            String segment = segments.get(i);
            if (segment.equals("$value")) {
                return new Response(200, "application/octet-stream", set.equals("IntegrationPackages") ? packageArchive(entity) : OData.value(entity));
            }
            if (segment.equals("$links")) {
                continue;
            }
            String[] navigation = segment(segment);
            if (navigation[0].equals("ErrorInformation")) {
                return errorInformation(entity, i + 1 < segments.size());
            }
            String target = OData.navigationTarget(set, navigation[0]);
            if (navigation[1] == null) {
                if (request.method.equals("POST")) {
                    ObjectNode child = OData.storeContent((ObjectNode) request.json());
                    child.put("_parent", key);
                    store.put(target, child);
                    bundleChanged(set, entity, child);
                    return Response.json(201, store.single(target, child, null));
                }
                List<ObjectNode> children = store.navigate(set, key, entity, navigation[0]);
                return children == null ? Response.notFound(segment) : collection(request, target, children, null);
            }
            String childKey = OData.key(target, navigation[1], key);
            ObjectNode child = store.get(target, childKey);
            if (child == null && request.method.equals("PUT") && i == segments.size() - 1) {
                child = store.put(target, OData.keyEntity(target, navigation[1], key));
            }
            if (child != null && target.equals("Resources") && !request.method.equals("GET")) {
                ObjectNode parent = entity;
                Response answer = entity(request, target, childKey, child);
                bundleChanged(set, parent, child);
                return answer;
            }
            set = target;
            key = childKey;
            entity = child;
        }
        return entity == null ? Response.notFound(rest) : entity(request, set, key, entity);
    }

    /** Name and key text (or null) of a path segment such as Name('x') or Name(A='x',B='y'). */
    private static String[] segment(String segment) {
        int open = segment.indexOf('(');
        return open < 0 ? new String[] {segment, null} : new String[] {segment.substring(0, open), segment.substring(open + 1, segment.lastIndexOf(')'))};
    }

    private Response collection(Request request, String set, List<ObjectNode> entities, String unused) throws Exception {
        switch (request.method) {
            case "GET":
                Long count = "allpages".equals(request.query.get("$inlinecount")) ? OData.count(entities, request.query) : null;
                return Response.json(200, store.collection(set, OData.query(entities, request.query), request.query, count));
            case "POST":
                ObjectNode entity = OData.storeContent((ObjectNode) request.json());
                created(set, entity, request.user);
                store.put(set, entity);
                return Response.json(201, store.single(set, entity, null));
            default:
                return Response.text(405, request.method + " not allowed on " + set);
        }
    }

    private Response entity(Request request, String set, String key, ObjectNode entity) throws Exception {
        switch (request.method) {
            case "GET":
                return Response.json(200, store.single(set, entity, request.query.get("$expand")));
            case "PUT":
            case "PATCH":
            case "MERGE":
                entity.setAll(OData.storeContent((ObjectNode) request.json()));
                for (String changed : List.of("DeployedOn", "ModificationDate")) {
                    if (entity.has(changed)) {
                        entity.put(changed, OData.date(now()));
                    }
                }
                if (KINDS.containsKey(set)) {
                    entity.put("ModifiedBy", request.user).put("ModifiedAt", OData.date(now()));
                    resources(entity);
                }
                return new Response(204, "text/plain", new byte[0]);
            case "DELETE":
                store.remove(set, key);
                if (set.equals("IntegrationRuntimeArtifacts")) {
                    store.remove("ServiceEndpoints", key);
                }
                if (KINDS.containsKey(set)) {
                    store.all("Resources").stream().filter(r -> key.equals(r.path("_parent").asText()))
                        .forEach(r -> store.remove("Resources", OData.keyOf("Resources", r)));
                }
                return new Response(202, "text/plain", new byte[0]);
            default:
                return Response.text(405, request.method + " not allowed on " + set);
        }
    }

    private static Response errorInformation(ObjectNode entity, boolean value) throws IOException {
        if (!entity.hasNonNull("_error")) {
            return Response.notFound("ErrorInformation");
        }
        if (value) {
            return Response.text(200, entity.get("_error").asText());
        }
        return Response.json(200, Map.of("d", Map.of("MessageGuid", entity.path("MessageGuid").asText(),
            "LastErrorModelStepId", entity.path("_errorStep").asText())));
    }

    /**
     * Runs the design guidelines on an artifact's bundle: an integration flow model is present, and
     * no script or mapping resource is empty. The results are kept as an execution of the artifact.
     */
    private ObjectNode designGuidelines(ObjectNode artifact) throws IOException {
        // In this stub the design guidelines are just two checks, a flow model in the bundle and
        // no empty resource. The real tenant runs a much larger set of guidelines.
        Map<String, byte[]> files = unzip(OData.value(artifact));
        boolean model = files.keySet().stream().anyMatch(name -> name.endsWith(".iflw"));
        boolean filled = store.navigate("IntegrationDesigntimeArtifacts", artifact.path("Id").asText(), artifact, "Resources").stream()
            .allMatch(resource -> OData.value(resource).length > 0);
        ArrayNode rules = OData.JSON.createArrayNode();
        rules.add(OData.JSON.createObjectNode().put("RuleId", "IntegrationFlowModel").put("RuleName", "The bundle holds an integration flow model")
            .put("Status", model ? "PASS" : "FAIL"));
        rules.add(OData.JSON.createObjectNode().put("RuleId", "NoEmptyResources").put("RuleName", "No script or mapping resource is empty")
            .put("Status", filled ? "PASS" : "FAIL"));
        ObjectNode execution = OData.JSON.createObjectNode().put("ExecutionId", UUID.randomUUID().toString()).put("_parent", artifact.path("Id").asText())
            .put("ExecutionStatus", "COMPLETED");
        execution.set("DesignGuidelines", OData.JSON.createObjectNode().set("results", rules));
        return store.put("DesignGuidelineExecutionResults", execution);
    }

    /** A package's export: the package's properties and the bundle of each of its artifacts. */
    private byte[] packageArchive(ObjectNode integrationPackage) throws IOException {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        files.put(integrationPackage.path("Id").asText() + ".json", store.served("IntegrationPackages", integrationPackage, null).toString().getBytes(StandardCharsets.UTF_8));
        for (String set : KINDS.keySet()) {
            for (ObjectNode artifact : store.all(set)) {
                if (integrationPackage.path("Id").asText().equals(artifact.path("PackageId").asText())) {
                    files.put(artifact.path("Id").asText() + ".zip", OData.value(artifact));
                }
            }
        }
        return zip(files);
    }

    /** What a created entity gets from the tenant: packages and artifacts their dates, ids and resources. */
    private void created(String set, ObjectNode entity, String user) throws IOException {
        if (Set.of("UserCredentials", "OAuth2ClientCredentials", "SecureParameters").contains(set)) {
            entity.put("DeployedBy", user).put("DeployedOn", OData.date(now()));
        } else if (Set.of("StringParameters", "BinaryParameters").contains(set)) {
            entity.put("CreatedTime", OData.date(now())).put("ModificationDate", OData.date(now()));
        } else if (set.equals("CustomTagConfigurations")) {
            entity.put("_content", Base64.getEncoder().encodeToString(entity.toString().getBytes(StandardCharsets.UTF_8))).put("Id", "CustomTags");
        } else if (set.equals("IntegrationPackages")) {
            entity.put("TechnicalName", entity.path("Id").asText());
            entity.put("CreatedBy", user).put("CreationDate", OData.date(now()));
            entity.put("ModifiedBy", user).put("ModificationDate", OData.date(now()));
        } else if (KINDS.containsKey(set)) {
            entity.put("Version", entity.path("Version").asText("1.0.0"));
            entity.put("_regId", UUID.randomUUID().toString().replace("-", ""));
            entity.put("CreatedBy", user).put("CreatedAt", OData.date(now()));
            entity.put("ModifiedBy", user).put("ModifiedAt", OData.date(now()));
            resources(entity);
        }
    }

    /** The category of a resource in the workspace by its folder: src/main/resources/{location}/{name}.{extension}. */
    private static String category(String folder) {
        return switch (folder) {
            case "script" -> "SCRIPT";
            case "mapping" -> "MAPPING";
            case "lib" -> "ARCHIVE";
            default -> "SCHEMA";
        };
    }

    /** The resources of an artifact, read from its bundle: files under src/main/resources/{folder}/. */
    private void resources(ObjectNode artifact) throws IOException {
        if (!artifact.hasNonNull("_content")) {
            return;
        }
        String key = artifact.path("Id").asText();
        store.all("Resources").stream().filter(r -> key.equals(r.path("_parent").asText())).forEach(r -> store.remove("Resources", OData.keyOf("Resources", r)));
        for (Map.Entry<String, byte[]> file : unzip(OData.value(artifact)).entrySet()) {
            String name = file.getKey();
            if (!name.startsWith("src/main/resources/") || name.endsWith("/") || name.split("/").length < 5 || name.contains("/scenarioflows/")) {
                continue;
            }
            String fileName = name.substring(name.lastIndexOf('/') + 1);
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            ObjectNode resource = OData.JSON.createObjectNode();
            resource.put("_parent", key);
            resource.put("Name", fileName);
            resource.put("ResourceType", extension.equals("xsl") ? "xslt" : extension);
            resource.put("ReferencedResourceType", name.split("/")[3]);
            resource.put("_content", Base64.getEncoder().encodeToString(file.getValue()));
            store.put("Resources", resource);
        }
    }

    /** A resource was added or changed: its file in the artifact's bundle is written to match. */
    private void bundleChanged(String set, ObjectNode artifact, ObjectNode resource) throws IOException {
        if (!KINDS.containsKey(set) || !resource.hasNonNull("Name")) {
            return;
        }
        String type = resource.path("ResourceType").asText();
        String folder = Set.of("xslt", "mmap").contains(type) ? "mapping" : type.equals("jar") ? "lib"
            : Set.of("xsd", "wsdl", "json", "edmx").contains(type) ? type : "script";
        String name = resource.get("Name").asText();
        Map<String, byte[]> files = artifact.hasNonNull("_content") ? unzip(OData.value(artifact)) : new java.util.LinkedHashMap<>();
        String path = files.keySet().stream().filter(file -> file.startsWith("src/main/resources/") && file.endsWith("/" + name)).findFirst()
            .orElse("src/main/resources/" + folder + "/" + (name.contains(".") ? name : name + "." + type));
        files.put(path, OData.value(resource));
        artifact.put("_content", Base64.getEncoder().encodeToString(zip(files)));
    }

    static Map<String, byte[]> unzip(byte[] archive) throws IOException {
        Map<String, byte[]> files = new java.util.LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                files.put(entry.getName(), in.readAllBytes());
            }
        }
        return files;
    }

    private static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    // ---- deployment ----------------------------------------------------------------------------

    /** Deploys an artifact: it becomes a runtime artifact (an iFlow with its HTTP address); gives the task id. */
    private String deploy(String set, ObjectNode artifact) throws IOException {
        String id = artifact.path("Id").asText();
        ObjectNode runtime = OData.JSON.createObjectNode();
        runtime.put("Id", id).put("Name", artifact.path("Name").asText(id)).put("Version", artifact.path("Version").asText())
            .put("Type", KINDS.get(set)[1]).put("DeployedBy", artifact.path("ModifiedBy").asText()).put("DeployedOn", OData.date(now()));
        String address = "/http/" + id;
        try {
            // Deployment in this stub ends in ERROR only when unzip or IFlowRuntime.steps throws,
            // and the bundle gets no further checks. The real tenant validates the bundle before
            // it starts it.
            IFlowRuntime.steps(unzip(OData.value(artifact)));
            for (Map.Entry<String, byte[]> file : unzip(OData.value(artifact)).entrySet()) {
                Matcher sender = ADDRESS.matcher(new String(file.getValue(), StandardCharsets.UTF_8));
                if (file.getKey().endsWith(".iflw") && sender.find()) {
                    address = (sender.group(1).equals("urlPath") ? "/http" : "/cxf") + (sender.group(2).startsWith("/") ? "" : "/") + sender.group(2);
                }
            }
            runtime.put("Status", "STARTED");
        } catch (Exception ex) {
            runtime.put("Status", "ERROR");
            runtime.put("_error", OData.JSON.writeValueAsString(Map.of("message", Map.of("subsystemName", "deployment",
                "messageId", "BundleNotReadable"), "parameter", List.of(String.valueOf(ex.getMessage())))));
        }
        runtime.put("_address", address).put("_package", artifact.path("PackageId").asText()).put("_content", artifact.path("_content").asText(""));
        store.put("IntegrationRuntimeArtifacts", runtime);
        ObjectNode endpoint = OData.JSON.createObjectNode().put("Id", id).put("Name", runtime.get("Name").asText()).put("Version", runtime.get("Version").asText());
        store.put("ServiceEndpoints", endpoint);
        ObjectNode entryPoint = OData.JSON.createObjectNode().put("_parent", id).put("Id", id).put("Name", id).put("Type", "PROD")
            .put("Url", server.url() + address);
        store.put("EntryPoints", entryPoint);
        String taskId = UUID.randomUUID().toString();
        store.put("BuildAndDeployStatus", OData.JSON.createObjectNode().put("TaskId", taskId)
            .put("Status", runtime.get("Status").asText().equals("STARTED") ? "SUCCESS" : "FAIL"));
        return taskId;
    }

    // ---- workspace API -------------------------------------------------------------------------

    private ObjectNode artifactByRegId(String regId) {
        for (String set : KINDS.keySet()) {
            for (ObjectNode artifact : store.all(set)) {
                if (regId.equals(artifact.path("_regId").asText())) {
                    return artifact.put("_set", set);
                }
            }
        }
        return null;
    }

    Response workspace(Request request) throws Exception {
        List<String> parts = Arrays.stream(request.path.substring("/itspaces/api/1.0/workspace/".length()).split("/"))
            .map(CloudStandIn::decode).collect(Collectors.toList());
        String packageId = parts.get(0);
        if (parts.size() > 1 && parts.get(1).equals("documents")) {
            if (request.method.equals("POST")) {
                ObjectNode document = document(request);
                document.put("reg_id", UUID.randomUUID().toString().replace("-", "")).put("_package", packageId)
                    .put("modifiedBy", request.user).put("modificationDate", now());
                document.put("Id", document.get("reg_id").asText()).put("technicalName", document.path("name").asText())
                    .put("displayedName", document.path("name").asText());
                store.put("Documents", document);
                return Response.json(201, store.served("Documents", document, null));
            }
            ArrayNode documents = OData.JSON.createArrayNode();
            store.all("Documents").stream().filter(d -> packageId.equals(d.path("_package").asText()))
                .forEach(d -> documents.add(store.served("Documents", d, null)));
            return Response.json(200, documents);
        }
        if (parts.size() == 2) {
            ArrayNode artifacts = OData.JSON.createArrayNode();
            for (String set : KINDS.keySet()) {
                for (ObjectNode artifact : store.all(set)) {
                    if (packageId.equals(artifact.path("PackageId").asText())) {
                        artifacts.add(OData.JSON.createObjectNode().put("reg_id", artifact.path("_regId").asText())
                            .put("name", artifact.path("Id").asText()).put("tooltip", artifact.path("Id").asText())
                            .put("displayName", artifact.path("Name").asText()).put("description", artifact.path("Description").asText(null))
                            .put("semanticVersion", artifact.path("Version").asText()).put("type", KINDS.get(set)[0])
                            .put("createdBy", artifact.path("CreatedBy").asText()).put("modifiedBy", artifact.path("ModifiedBy").asText())
                            .put("modifiedAt", Long.parseLong(artifact.path("ModifiedAt").asText().replaceAll("\\D", ""))));
                    }
                }
            }
            return Response.json(200, artifacts);
        }
        ObjectNode artifact = artifactByRegId(parts.get(2));
        if (artifact == null) {
            return Response.notFound(parts.get(2));
        }
        String set = artifact.get("_set").asText();
        if (parts.size() == 3 && request.method.equals("DELETE")) {
            return entity(request, set, artifact.path("Id").asText(), artifact);
        }
        if (parts.size() == 5 && request.method.equals("GET")) {
            return new Response(200, "application/zip", OData.value(artifact));
        }
        if (parts.size() == 7 && parts.get(6).equals("resources")) {
            ArrayNode resources = OData.JSON.createArrayNode();
            store.navigate(set, artifact.path("Id").asText(), artifact, "Resources").forEach(r -> resources.add(OData.JSON.createObjectNode()
                .put("resourceName", r.path("Name").asText().replaceAll("\\.[^.]*$", "")).put("resourceType", r.path("ResourceType").asText())
                .put("resourceExtension", r.path("Name").asText().replaceAll(".*\\.", ""))
                .put("resourceCategory", category(r.path("ReferencedResourceType").asText())).put("resourceLocation", r.path("ReferencedResourceType").asText())));
            return Response.json(200, OData.JSON.createObjectNode().<ObjectNode>set("resources", resources).set("references", OData.JSON.createArrayNode()));
        }
        if (parts.size() == 7 && "DEPLOY".equals(request.query.get("webdav"))) {
            return Response.json(200, Map.of("taskId", deploy(set, artifact)));
        }
        return Response.notFound(request.path);
    }

    /** A posted document: a URL document as JSON, or a file document as multipart metadata + file. */
    private static ObjectNode document(Request request) throws IOException {
        String contentType = String.valueOf(request.header("Content-Type"));
        if (!contentType.startsWith("multipart/")) {
            return ((ObjectNode) request.json()).put("type", "Url").put("url", request.json().path("additionalAttrs").path("url").path(0).asText(null));
        }
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        String body = new String(request.body, StandardCharsets.ISO_8859_1);
        ObjectNode document = OData.JSON.createObjectNode();
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            byte[] content = part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"metadata\"")) {
                document.setAll((ObjectNode) OData.JSON.readTree(content));
            } else if (headers.contains("name=\"file\"")) {
                document.put("_content", Base64.getEncoder().encodeToString(content)).put("contentType", "application/octet-stream");
            }
        }
        return document.put("type", "File");
    }

    // ---- runtime: messages to deployed iFlows --------------------------------------------------

    /**
     * A message to the address (/http/.. or /cxf/..) of a deployed iFlow: run through the steps of
     * the deployed bundle, answered with the body they leave, and logged as a message processing log.
     */
    Response message(Request request, String address) throws IOException {
        ObjectNode iFlow = store.all("IntegrationRuntimeArtifacts").stream()
            .filter(a -> address.equals(a.path("_address").asText()) && "STARTED".equals(a.path("Status").asText())).findFirst().orElse(null);
        if (iFlow == null) {
            return Response.notFound("no deployed integration flow listens on " + address);
        }
        long start = now();
        Map<String, Object> headers = new java.util.LinkedHashMap<>();
        request.exchange.getRequestHeaders().forEach((name, values) -> {
            if (!TRANSPORT_HEADERS.contains(name.toLowerCase())) {
                headers.put(name, values.get(0));
            }
        });
        Message message = new Message();
        message.setBody(new String(request.body, StandardCharsets.UTF_8));
        message.setHeaders(headers);
        List<IFlowRuntime.StepRun> runs = new ArrayList<>();
        IFlowRuntime.MessageLog messageLog = new IFlowRuntime.MessageLog();
        String error = null;
        String errorStep = null;
        try {
            runs = IFlowRuntime.run(unzip(OData.value(iFlow)), message, messageLog);
        } catch (IFlowRuntime.StepFailure ex) {
            error = ex.getMessage();
            errorStep = ex.modelStepId;
        } catch (Exception ex) {
            error = ex.toString();
            errorStep = "StartEvent_1";
        }
        String body = error != null ? error : message.getBody(String.class);
        byte[] output = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        Object contentType = message.getHeaders().get("Content-Type");
        String guid = log(request, iFlow, start, runs, messageLog, output, error, errorStep);
        Response response = new Response(error == null ? 200 : 500, error != null ? "text/plain"
            : contentType != null ? contentType.toString() : contentType(request), output);
        response.headers.put("SAP_MessageProcessingLogID", guid);
        response.headers.put("SAP_MplCorrelationId", store.get("MessageProcessingLogs", guid).path("CorrelationId").asText());
        return response;
    }

    private static String contentType(Request request) {
        String type = request.header("Content-Type");
        return type == null ? "application/octet-stream" : type;
    }

    private String log(Request request, ObjectNode iFlow, long start, List<IFlowRuntime.StepRun> runs, IFlowRuntime.MessageLog messageLog, byte[] output,
                       String error, String errorStep) throws IOException {
        String id = iFlow.get("Id").asText();
        String guid = "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 27).toUpperCase();
        String level = logLevels.getOrDefault(id, "INFO");
        long end = now();
        String status = error == null ? "COMPLETED" : "FAILED";
        String correlationId = request.header("SAP_MplCorrelationId");
        ObjectNode mpl = OData.JSON.createObjectNode();
        mpl.put("MessageGuid", guid).put("CorrelationId", correlationId != null ? correlationId : "A" + UUID.randomUUID().toString().replace("-", "").substring(0, 27))
            .put("ApplicationMessageId", request.header("SAP_ApplicationID")).put("ApplicationMessageType", request.header("SAP_MessageType"))
            .put("IntegrationFlowName", id).put("Status", status).put("CustomStatus", status).put("LogLevel", level)
            .put("LogStart", OData.date(start)).put("LogEnd", OData.date(end))
            .put("Sender", request.header("SAP_Sender")).put("Receiver", request.header("SAP_Receiver"))
            .put("AlternateWebLink", server.url() + "/itspaces/shell/monitoring/MessageDetails/" + guid)
            .set("IntegrationArtifact", OData.JSON.createObjectNode().put("Id", id).put("Name", iFlow.path("Name").asText())
                .put("Type", iFlow.path("Type").asText()).put("PackageId", iFlow.path("_package").asText()));
        if (error != null) {
            mpl.put("_error", error).put("_errorStep", errorStep);
        }
        store.put("MessageProcessingLogs", mpl);
        request.exchange.getRequestHeaders().forEach((name, values) -> {
            if (!TRANSPORT_HEADERS.contains(name.toLowerCase())) {
                store.put("MessageProcessingLogCustomHeaderProperties", OData.JSON.createObjectNode()
                    .put("Id", UUID.randomUUID().toString()).put("_log", guid).put("Name", name).put("Value", String.join(",", values)));
            }
        });
        String runId = guid + "-run";
        store.put("MessageProcessingLogRuns", OData.JSON.createObjectNode().put("Id", runId).put("MessageProcessingLogId", guid)
            .put("OverallState", status).put("ProcessId", id).put("LogLevel", level).put("RunStart", OData.date(start)).put("RunStop", OData.date(end)));
        int child = 1;
        step(runId, guid, child++, "StartEvent_1", "StartEvent", "COMPLETED", null, start, request.body, level, request);
        for (IFlowRuntime.StepRun run : runs) {
            byte[] payload = run.body == null ? new byte[0] : run.body.getBytes(StandardCharsets.UTF_8);
            step(runId, guid, child++, run.modelStepId, run.activity, "COMPLETED", null, end, payload, level, request);
        }
        if (error != null) {
            step(runId, guid, child++, errorStep, "Error", "FAILED", error, end, new byte[0], level, request);
        }
        step(runId, guid, child, "EndEvent_1", "EndEvent", status, error, end, output, level, request);
        store.put("MessageProcessingLogAttachments", OData.JSON.createObjectNode().put("Id", guid + "-payload").put("MessageGuid", guid)
            .put("MessageId", guid).put("Name", "payload").put("ContentType", contentType(request)).put("ModelStepId", "StartEvent_1")
            .put("Date", OData.date(start)).put("PayloadSize", request.body.length)
            .put("_content", Base64.getEncoder().encodeToString(request.body)));
        for (String[] attachment : messageLog.attachments) {
            byte[] content = attachment[2].getBytes(StandardCharsets.UTF_8);
            store.put("MessageProcessingLogAttachments", OData.JSON.createObjectNode().put("Id", guid + "-" + attachment[0]).put("MessageGuid", guid)
                .put("MessageId", guid).put("Name", attachment[0]).put("ContentType", attachment[1]).put("Date", OData.date(end))
                .put("PayloadSize", content.length).put("_content", Base64.getEncoder().encodeToString(content)));
        }
        return guid;
    }

    private void step(String runId, String guid, int childCount, String modelStepId, String activity, String status, String error,
                      long time, byte[] payload, String level, Request request) {
        // Every step gets a single time for both StepStart and StepStop, and every step after the
        // start event shares the message's end time. The real log records each step's own start
        // and stop.
        ObjectNode step = OData.JSON.createObjectNode().put("RunId", runId).put("ChildCount", childCount).put("MessageProcessingLogId", guid)
            .put("StepId", modelStepId).put("ModelStepId", modelStepId).put("Activity", activity).put("Status", status)
            .put("Error", error).put("BranchId", "1").put("StepStart", OData.date(time)).put("StepStop", OData.date(time));
        store.put("MessageProcessingLogRunSteps", step);
        if (!"TRACE".equals(level)) {
            return;
        }
        ArrayNode headers = OData.JSON.createArrayNode();
        request.exchange.getRequestHeaders().forEach((name, values) -> headers.add(OData.JSON.createObjectNode().put("Name", name).put("Value", String.join(",", values))));
        ObjectNode trace = OData.JSON.createObjectNode().put("TraceId", String.valueOf(traceIds.incrementAndGet())).put("MplId", guid)
            .put("RunId", runId).put("ModelStepId", modelStepId).put("ChildCount", childCount).put("MimeType", contentType(request))
            .put("PayloadSize", payload.length).put("ProcessingDate", OData.date(time)).put("_step", OData.keyOf("MessageProcessingLogRunSteps", step))
            .put("_content", Base64.getEncoder().encodeToString(payload));
        trace.set("Properties", OData.JSON.createObjectNode().set("results", headers));
        trace.set("ExchangeProperties", OData.JSON.createObjectNode().set("results", OData.JSON.createArrayNode()));
        store.put("TraceMessages", trace);
    }

    // ---- operations commands and configurations -------------------------------------------------

    Response operation(Request request, String command) throws IOException {
        switch (command) {
            case "ParticipantListCommand":
                // The participant list always holds this one node, named after the server's URL.
                // The real tenant lists the nodes of its cluster.
                return Response.json(200, Map.of("participantInformation", Map.of("nodes",
                    List.of(Map.of("id", nodeId, "name", "iflmap " + server.url(), "nodeType", "IFLMAP")))));
            case "NodeProcessStatisticCommand":
                // CPU and memory are those of the JVM that runs this stub, not of an integration
                // runtime node.
                com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
                Runtime runtime = Runtime.getRuntime();
                return Response.json(200, Map.of("info", Map.of("cpu", Math.max(0, os.getProcessCpuLoad() * 100),
                    "memory", 100.0 * (runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory())));
            case "StatisticOverviewCommand":
                Map<String, Long> byStatus = store.all("MessageProcessingLogs").stream()
                    .collect(Collectors.groupingBy(mpl -> mpl.path("Status").asText(), Collectors.counting()));
                return Response.json(200, Map.of("statistics", byStatus));
            case "IntegrationComponentSetMplLogLevelCommand":
                JsonNode body = request.json();
                // The log level set here applies to later messages of that artifact and never
                // lapses. The real tenant ends a TRACE level after a limited time.
                logLevels.put(body.path("artifactSymbolicName").asText(), body.path("mplLogLevel").asText("INFO"));
                return Response.json(200, Map.of("artifactSymbolicName", body.path("artifactSymbolicName").asText(), "mplLogLevel", logLevels.get(body.path("artifactSymbolicName").asText())));
            default:
                return Response.notFound(command);
        }
    }

    /** Build numbers of the tenant's parts: this stand-in's version (system property cloud.build). */
    Response configurations() throws IOException {
        // Every part of the tenant reports the same build number, taken from one system property.
        // The real tenant reports each part's own build.
        String build = System.getProperty("cloud.build", "1.0.0");
        return Response.json(200, Map.of("tenantBuildNumber", build, "cloudIntegrationBuildNumber", build,
            "cloudIntegrationRunTimeBuildNumber", build, "apiManagementBuildNumber", build, "integrationAdvisorBuildNumber", build));
    }
}
