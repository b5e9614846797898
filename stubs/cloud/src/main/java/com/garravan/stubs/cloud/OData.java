// Stand-in for the cloud systems' OData services: a plain in-memory entity store, not their code.
package com.garravan.stubs.cloud;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Entity sets kept in memory. An entity is a JSON object with OData (UpperCamelCase) properties;
 * properties starting with "_" are the store's own (links, content) and are never served. Keys,
 * navigations and queries ($filter, $orderby, $top, $skip, $count, $inlinecount, $expand) follow
 * the OData v2 forms that the client sends.
 */
final class OData {

    static final ObjectMapper JSON = new ObjectMapper();

    /** Key properties of a set (the first is assumed when a key is given without a name). */
    private static final Map<String, List<String>> KEYS = Map.ofEntries(
        Map.entry("MessageProcessingLogs", List.of("MessageGuid")),
        Map.entry("TraceMessages", List.of("TraceId")),
        Map.entry("BuildAndDeployStatus", List.of("TaskId")),
        Map.entry("UserCredentials", List.of("Name")),
        Map.entry("OAuth2ClientCredentials", List.of("Name")),
        Map.entry("SecureParameters", List.of("Name")),
        Map.entry("KeystoreEntries", List.of("Alias")),
        Map.entry("CustomTagConfigurations", List.of("Id")),
        Map.entry("StringParameters", List.of("Pid", "Id")),
        Map.entry("BinaryParameters", List.of("Pid", "Id")),
        Map.entry("DataStoreEntries", List.of("Id", "DataStoreName")),
        Map.entry("MessageProcessingLogRunSteps", List.of("RunId", "ChildCount")),
        Map.entry("MessageProcessingLogCustomHeaderProperties", List.of("Id")),
        Map.entry("Resources", List.of("_parent", "Name", "ResourceType")),
        Map.entry("Configurations", List.of("_parent", "ParameterKey")),
        Map.entry("CustomTags", List.of("_parent", "Name")),
        Map.entry("DesignGuidelineExecutionResults", List.of("_parent", "ExecutionId")),
        Map.entry("KeyMapEntryValues", List.of("map_name", "name")),
        Map.entry("KeyMapEntries", List.of("name")),
        Map.entry("APIProxies", List.of("name")));

    /** A navigation: the target set and the property of the target that holds the source's key. */
    private static final Map<String, String[]> NAVIGATIONS = Map.ofEntries(
        Map.entry("MessageProcessingLogs/Runs", new String[] {"MessageProcessingLogRuns", "MessageProcessingLogId"}),
        Map.entry("MessageProcessingLogs/Attachments", new String[] {"MessageProcessingLogAttachments", "MessageGuid"}),
        Map.entry("MessageProcessingLogs/MessageStoreEntries", new String[] {"MessageStoreEntries", "MessageGuid"}),
        Map.entry("MessageProcessingLogs/CustomHeaderProperties", new String[] {"MessageProcessingLogCustomHeaderProperties", "_log"}),
        Map.entry("MessageProcessingLogRuns/RunSteps", new String[] {"MessageProcessingLogRunSteps", "RunId"}),
        Map.entry("MessageProcessingLogRunSteps/TraceMessages", new String[] {"TraceMessages", "_step"}),
        Map.entry("ServiceEndpoints/EntryPoints", new String[] {"EntryPoints", "_parent"}),
        Map.entry("KeyMapEntries/keyMapEntryValues", new String[] {"KeyMapEntryValues", "map_name"}));

    /** Navigations to one entity: the target set and the property of the source that holds its key. */
    private static final Map<String, String[]> REFERENCES = Map.of(
        "MessageProcessingLogCustomHeaderProperties/Log", new String[] {"MessageProcessingLogs", "_log"});

    /** Secrets of the security material: written, never read back. */
    private static final List<String> SECRETS = List.of("Password", "ClientSecret", "SecureParam");

    private final Map<String, Map<String, ObjectNode>> sets = new LinkedHashMap<>();

    synchronized Map<String, ObjectNode> set(String name) {
        return sets.computeIfAbsent(name, key -> new LinkedHashMap<>());
    }

    static List<String> keyProperties(String set) {
        return KEYS.getOrDefault(set.endsWith("DesigntimeArtifacts") ? "Id" : set, List.of("Id"));
    }

    static String keyOf(String set, JsonNode entity) {
        return keyProperties(set).stream().map(name -> entity.path(name).asText()).collect(Collectors.joining("|"));
    }

    /** The key of a URL key part ('x' or Name='x',Other='y'), in the set's key order, given the parent's key. */
    static String key(String set, String keyText, String parentKey) {
        return keyOf(set, keyEntity(set, keyText, parentKey));
    }

    /** A new entity holding the key properties of a URL key part (an unnamed value is the first key property). */
    static ObjectNode keyEntity(String set, String keyText, String parentKey) {
        ObjectNode entity = JSON.createObjectNode();
        List<String> names = keyProperties(set);
        int unnamed = names.get(0).equals("_parent") ? 1 : 0;
        for (String part : splitOutsideQuotes(keyText)) {
            int equals = part.indexOf('=');
            boolean named = equals > 0 && !part.substring(0, equals).contains("'");
            entity.put(named ? part.substring(0, equals).trim() : names.get(Math.min(unnamed++, names.size() - 1)),
                unquote(named ? part.substring(equals + 1) : part));
        }
        if (parentKey != null) {
            entity.put("_parent", parentKey);
        }
        return entity;
    }

    private static List<String> splitOutsideQuotes(String text) {
        List<String> parts = new ArrayList<>();
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\'') {
                quoted = !quoted;
            } else if (text.charAt(i) == ',' && !quoted) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    private static String unquote(String value) {
        String text = value.trim();
        return text.startsWith("'") && text.endsWith("'") ? text.substring(1, text.length() - 1).replace("''", "'") : text;
    }

    synchronized ObjectNode put(String set, ObjectNode entity) {
        set(set).put(keyOf(set, entity), entity);
        return entity;
    }

    synchronized ObjectNode get(String set, String key) {
        return set(set).get(key);
    }

    synchronized ObjectNode remove(String set, String key) {
        return set(set).remove(key);
    }

    synchronized List<ObjectNode> all(String set) {
        return new ArrayList<>(set(set).values());
    }

    /** The entities a navigation of the entity (key) leads to; null when the navigation is unknown. */
    synchronized List<ObjectNode> navigate(String set, String key, ObjectNode entity, String navigation) {
        String[] many = NAVIGATIONS.get(set + "/" + navigation);
        if (many == null && KEYS.getOrDefault(navigation, List.of()).contains("_parent")) {
            many = new String[] {navigation, "_parent"};
        }
        if (many != null) {
            String[] target = many;
            return set(target[0]).values().stream().filter(child -> key.equals(child.path(target[1]).asText())).collect(Collectors.toList());
        }
        String[] one = REFERENCES.get(set + "/" + navigation);
        if (one != null) {
            ObjectNode target = get(one[0], entity.path(one[1]).asText());
            return target == null ? List.of() : List.of(target);
        }
        JsonNode inline = entity.get(navigation);
        if (inline != null && inline.isObject() && inline.has("results")) {
            List<ObjectNode> list = new ArrayList<>();
            inline.get("results").forEach(item -> list.add((ObjectNode) item));
            return list;
        }
        return null;
    }

    /** The navigation's target set (for keys of entities reached through it). */
    static String navigationTarget(String set, String navigation) {
        String[] many = NAVIGATIONS.get(set + "/" + navigation);
        return many != null ? many[0] : navigation;
    }

    /** The entities that the query options select, in order and paged. */
    static List<ObjectNode> query(List<ObjectNode> entities, Map<String, String> query) {
        List<ObjectNode> selected = entities.stream().filter(Filter.parse(query.get("$filter"))).collect(Collectors.toList());
        String orderBy = query.get("$orderby");
        if (orderBy != null) {
            Comparator<ObjectNode> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<ObjectNode> by = (a, b) -> {
                    int compared = Filter.compare(Filter.sortValue(a, words[0]), Filter.sortValue(b, words[0]));
                    return compared == Integer.MIN_VALUE ? 0 : compared;
                };
                by = words.length > 1 && words[1].equalsIgnoreCase("desc") ? by.reversed() : by;
                order = order == null ? by : order.thenComparing(by);
            }
            selected.sort(order);
        }
        int skip = Integer.parseInt(query.getOrDefault("$skip", "0"));
        int top = Integer.parseInt(query.getOrDefault("$top", String.valueOf(Integer.MAX_VALUE)));
        return selected.stream().skip(skip).limit(top).collect(Collectors.toList());
    }

    static long count(List<ObjectNode> entities, Map<String, String> query) {
        return entities.stream().filter(Filter.parse(query.get("$filter"))).count();
    }

    /** An entity as served: without the store's own properties, with the $expand navigations inlined. */
    synchronized ObjectNode served(String set, ObjectNode entity, String expand) {
        ObjectNode copy = entity.deepCopy();
        entity.fieldNames().forEachRemaining(name -> {
            if (name.startsWith("_") || SECRETS.contains(name)) {
                copy.remove(name);
            }
        });
        if (expand != null) {
            for (String navigation : expand.split(",")) {
                String[] path = navigation.trim().split("/", 2);
                List<ObjectNode> targets = navigate(set, keyOf(set, entity), entity, path[0]);
                if (targets == null) {
                    continue;
                }
                String target = navigationTarget(set, path[0]);
                ArrayNode results = JSON.createArrayNode();
                targets.forEach(item -> results.add(served(target, item, path.length > 1 ? path[1] : null)));
                if (REFERENCES.containsKey(set + "/" + path[0])) {
                    copy.set(path[0], results.size() > 0 ? results.get(0) : null);
                } else {
                    copy.set(path[0], JSON.createObjectNode().set("results", results));
                }
            }
        }
        return copy;
    }

    /** An OData v2 collection answer: {"d":{"results":[..],"__count":".."}}. */
    ObjectNode collection(String set, List<ObjectNode> entities, Map<String, String> query, Long count) {
        ArrayNode results = JSON.createArrayNode();
        entities.forEach(entity -> results.add(served(set, entity, query.get("$expand"))));
        ObjectNode d = JSON.createObjectNode();
        d.set("results", results);
        if (count != null) {
            d.put("__count", String.valueOf(count));
        }
        return JSON.createObjectNode().set("d", d);
    }

    ObjectNode single(String set, ObjectNode entity, String expand) {
        return JSON.createObjectNode().set("d", served(set, entity, expand));
    }

    /** The media value of an entity: its stored content, else its Value/Payload property. */
    static byte[] value(ObjectNode entity) {
        if (entity.hasNonNull("_content")) {
            return Base64.getDecoder().decode(entity.get("_content").asText());
        }
        for (String name : List.of("ArtifactContent", "ResourceContent", "Value", "Payload")) {
            if (entity.hasNonNull(name)) {
                String text = entity.get(name).asText();
                return name.endsWith("Content") ? Base64.getDecoder().decode(text) : text.getBytes(StandardCharsets.UTF_8);
            }
        }
        return new byte[0];
    }

    /** Keeps base64 content (ArtifactContent, ResourceContent) as the entity's media value. */
    static ObjectNode storeContent(ObjectNode entity) {
        for (String name : List.of("ArtifactContent", "ResourceContent")) {
            if (entity.hasNonNull(name)) {
                entity.put("_content", entity.remove(name).asText());
            }
        }
        return entity;
    }

    static String date(long millis) {
        return "/Date(" + millis + ")/";
    }
}
