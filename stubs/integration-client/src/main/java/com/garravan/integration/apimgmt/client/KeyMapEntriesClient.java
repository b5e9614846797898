// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.apimgmt.client;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

import com.garravan.integration.apimgmt.entity.KeyMapEntryMetaData;
import com.garravan.integration.apimgmt.entity.KeyMapEntryValue;
import com.garravan.integration.common.client.BaseRestClient;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * API Management key value maps: /apiportal/api/1.0/Management.svc/KeyMapEntries.
 */
public class KeyMapEntriesClient extends BaseRestClient {

    private static final String ENTRIES = "/apiportal/api/1.0/Management.svc/KeyMapEntries";

    public KeyMapEntriesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected com.fasterxml.jackson.databind.ObjectMapper entityMapper() {
        return JSON_MAPPER;
    }

    @Override
    protected String csrfTokenPath() {
        return "/apiportal/api/1.0/Management.svc/";
    }

    public List<KeyMapEntryMetaData> getKeyMapEntryMetaDataList(RequestContext requestContext) {
        return odataList(getJson(requestContext, ENTRIES), KeyMapEntryMetaData.class);
    }

    /** Names of all key value maps. */
    public List<String> getKeyMapEntries(RequestContext requestContext) {
        List<String> names = new ArrayList<>();
        for (KeyMapEntryMetaData metaData : getKeyMapEntryMetaDataList(requestContext)) {
            names.add(metaData.getName());
        }
        return names;
    }

    /** The map with this name (with its values), or null. */
    public KeyMapEntryMetaData getKeyMapEntryMetaData(String name, RequestContext requestContext) {
        Response response = get(requestContext, ENTRIES + "(" + literal(name) + ")?$expand=keyMapEntryValues", "application/json");
        if (response.status == 404) {
            return null;
        }
        JsonNode node = odataEntity(readTree(checked(response)));
        KeyMapEntryMetaData metaData = convert(node, KeyMapEntryMetaData.class);
        metaData.setKeyMapEntryValues(odataList(node.path("keyMapEntryValues"), KeyMapEntryValue.class));
        return metaData;
    }

    public List<KeyMapEntryValue> getKeyMapEntryValues(String name, RequestContext requestContext) {
        return odataList(getJson(requestContext, ENTRIES + "(" + literal(name) + ")/keyMapEntryValues"), KeyMapEntryValue.class);
    }

    public Map<String, String> getKeyToValueMap(String name, RequestContext requestContext) {
        Map<String, String> map = new LinkedHashMap<>();
        for (KeyMapEntryValue value : getKeyMapEntryValues(name, requestContext)) {
            map.put(value.getName(), value.getValue());
        }
        return map;
    }

    /** Creates the map, or replaces it (delete, then create) when it exists. */
    public void createOrUpdateKeyMapEntry(KeyMapEntryMetaData metaData, RequestContext requestContext) {
        if (get(requestContext, ENTRIES + "(" + literal(metaData.getName()) + ")", "application/json").status != 404) {
            checked(delete(requestContext, ENTRIES + "(" + literal(metaData.getName()) + ")"));
        }
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("name", metaData.getName());
        body.put("encrypted", metaData.isEncrypted());
        body.put("scope", metaData.getScope());
        body.set("keyMapEntryValues", JSON_MAPPER.valueToTree(metaData.getKeyMapEntryValues()));
        checked(post(requestContext, ENTRIES, body, ContentType.APPLICATION_JSON));
    }

    public void deleteKeyMapEntry(String name, RequestContext requestContext) {
        checked(delete(requestContext, ENTRIES + "(" + literal(name) + ")"));
    }

    public void deleteKeyMapEntryValue(String mapName, String name, RequestContext requestContext) {
        checked(delete(requestContext, "/apiportal/api/1.0/Management.svc/KeyMapEntryValues(name=" + literal(name) + ",map_name=" + literal(mapName) + ")"));
    }
}
