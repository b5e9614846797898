// Stand-in for Cloud TPM's API (/api/1.0/{tradingpartners,agreements,agreementtemplates,companyprofiles,migs}):
// not its code, a plain in-memory store of the objects as they were posted.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.stubs.cloud.CloudStandIn.Request;
import com.garravan.stubs.cloud.CloudStandIn.Response;

import java.time.Instant;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Objects are created with POST /{type} (id, versionId and administrative data added when absent)
 * and read as a list or by id or version id; MIG versions get drafts (POST /migs/{id}/versions/{versionId}/draft)
 * that are saved with PUT /migs/versions/{versionId}; ?latest=true lists the newest version of each MIG.
 */
final class Tpm {

    private final Map<String, Map<String, ObjectNode>> objects = new LinkedHashMap<>();

    synchronized Response handle(Request request, String path) throws Exception {
        String[] parts = path.split("/");
        Map<String, ObjectNode> type = objects.computeIfAbsent(parts[0], key -> new LinkedHashMap<>());
        if (parts.length == 1 && request.method.equals("POST")) {
            ObjectNode object = (ObjectNode) request.json();
            String now = Instant.now().toString();
            object.put("id", object.path("id").asText(UUID.randomUUID().toString()));
            object.put("versionId", object.path("versionId").asText(UUID.randomUUID().toString()));
            object.put("version", object.path("version").asText("1.0"));
            object.put("status", object.path("status").asText("Active"));
            object.set("administrativeData", object.has("administrativeData") ? object.get("administrativeData")
                : OData.JSON.createObjectNode().put("createdBy", request.user).put("createdAt", now).put("modifiedBy", request.user).put("modifiedAt", now));
            type.put(object.get("versionId").asText(), object);
            return Response.json(201, object);
        }
        if (parts.length == 1) {
            List<ObjectNode> list = List.copyOf(type.values());
            if ("true".equals(request.query.get("latest"))) {
                list = list.stream().collect(Collectors.groupingBy(o -> o.path("id").asText(), LinkedHashMap::new,
                    Collectors.maxBy(Comparator.comparing((ObjectNode o) -> o.path("administrativeData").path("modifiedAt").asText()))))
                    .values().stream().map(o -> o.get()).collect(Collectors.toList());
            }
            ArrayNode array = OData.JSON.createArrayNode();
            list.forEach(array::add);
            return Response.json(200, array);
        }
        if (parts.length == 2 && request.method.equals("GET")) {
            String id = CloudStandIn.decode(parts[1]);
            return type.values().stream().filter(o -> id.equals(o.path("id").asText()) || id.equals(o.path("versionId").asText())).reduce((a, b) -> b)
                .map(o -> new Response(200, "application/json", o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8)))
                .orElse(Response.notFound(id));
        }
        if (parts.length == 5 && parts[2].equals("versions") && parts[4].equals("draft")) {
            ObjectNode active = type.get(CloudStandIn.decode(parts[3]));
            if (active == null) {
                return Response.notFound(parts[3]);
            }
            ObjectNode draft = active.deepCopy();
            draft.put("versionId", UUID.randomUUID().toString()).put("status", "Draft").put("allSelected", "true".equals(request.query.get("selectAll")));
            ((ObjectNode) draft.get("administrativeData")).put("modifiedBy", request.user).put("modifiedAt", Instant.now().toString());
            type.put(draft.get("versionId").asText(), draft);
            return Response.json(201, draft);
        }
        if (parts.length == 3 && parts[1].equals("versions") && request.method.equals("PUT")) {
            ObjectNode version = type.get(CloudStandIn.decode(parts[2]));
            if (version == null) {
                return Response.notFound(parts[2]);
            }
            version.put("allSelected", "true".equals(request.query.get("selectAll")));
            ((ObjectNode) version.get("administrativeData")).put("modifiedBy", request.user).put("modifiedAt", Instant.now().toString());
            return Response.json(200, version);
        }
        return Response.notFound(path);
    }
}
