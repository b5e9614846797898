// Stand-in for API Management's API portal services (Management.svc, Transport.svc): not its code,
// a plain in-memory store of API proxies and key value maps.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garravan.stubs.cloud.CloudStandIn.Request;
import com.garravan.stubs.cloud.CloudStandIn.Response;

import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * API proxies are imported as transport ZIPs (POST Transport.svc/APIProxies?name=..) and exported
 * as they were imported; their inner objects (APIProxies('x')/policies, /targetEndPoints ...) are the
 * files of the ZIP's folders (Policy, APITargetEndPoint ...). Key value maps are created with their values, read, expanded and deleted.
 */
final class Apim {

    private final OData store = new OData();

    Response handle(Request request, String path) throws Exception {
        if (path.equals("Transport.svc/APIProxies")) {
            String name = request.query.get("name");
            if (request.method.equals("POST")) {
                Cpi.unzip(request.body);
                ObjectNode proxy = OData.JSON.createObjectNode().put("name", name).put("title", name)
                    .put("version", "1").put("modifiedBy", request.user).put("modificationDate", System.currentTimeMillis());
                proxy.put("_content", Base64.getEncoder().encodeToString(request.body));
                store.put("APIProxies", proxy);
                return Response.json(201, Map.of("name", name));
            }
            ObjectNode proxy = store.get("APIProxies", name);
            return proxy == null ? Response.notFound(name) : new Response(200, "application/zip", OData.value(proxy));
        }
        if (!path.startsWith("Management.svc/")) {
            return Response.notFound(path);
        }
        String[] parts = path.substring("Management.svc/".length()).split("/");
        int open = parts[0].indexOf('(');
        String set = open < 0 ? parts[0] : parts[0].substring(0, open);
        if (open < 0) {
            if (request.method.equals("POST")) {
                ObjectNode entity = (ObjectNode) request.json();
                for (JsonNode value : entity.path("keyMapEntryValues")) {
                    store.put("KeyMapEntryValues", ((ObjectNode) value.deepCopy()).put("map_name", entity.path("name").asText()));
                }
                entity.remove("keyMapEntryValues");
                entity.put("modifiedBy", request.user).put("modificationDate", System.currentTimeMillis());
                store.put(set, entity);
                return Response.json(201, Map.of("d", store.served(set, entity, null)));
            }
            return Response.json(200, store.collection(set, store.all(set), request.query, null));
        }
        String keyText = CloudStandIn.decode(parts[0].substring(open + 1, parts[0].lastIndexOf(')')));
        String key = OData.key(set, keyText, null);
        ObjectNode entity = store.get(set, key);
        if (entity == null) {
            return Response.notFound(parts[0]);
        }
        if (request.method.equals("DELETE")) {
            store.remove(set, key);
            List<ObjectNode> values = store.navigate(set, key, entity, "keyMapEntryValues");
            if (values != null) {
                values.forEach(v -> store.remove("KeyMapEntryValues", OData.keyOf("KeyMapEntryValues", v)));
            }
            return new Response(204, "text/plain", new byte[0]);
        }
        if (parts.length == 1) {
            return Response.json(200, store.single(set, entity, request.query.get("$expand")));
        }
        List<ObjectNode> values = store.navigate(set, key, entity, parts[1]);
        if (values == null) {
            values = innerObjects(entity, parts[1]);
        }
        return Response.json(200, store.collection(parts[1], values, request.query, null));
    }

    /** The folder of the transport ZIP that holds the objects of each navigation of a proxy. */
    private static final Map<String, String> FOLDERS = Map.of("proxyEndPoints", "APIProxyEndPoint", "resources", "APIResource",
        "targetEndPoints", "APITargetEndPoint", "policies", "Policy", "fileResources", "FileResource");

    /** The files of the navigation's folder of the proxy's ZIP, as objects named by the file. */
    private static List<ObjectNode> innerObjects(ObjectNode proxy, String navigation) throws Exception {
        String folder = FOLDERS.getOrDefault(navigation, navigation);
        return Cpi.unzip(OData.value(proxy)).keySet().stream().filter(name -> name.contains("/" + folder + "/") && !name.endsWith("/"))
            .map(name -> OData.JSON.createObjectNode().put("name", name.substring(name.lastIndexOf('/') + 1).replaceAll("\\.[^.]*$", ""))
                .put("fileName", name))
            .collect(Collectors.toList());
    }
}
