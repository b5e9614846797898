// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.client;

import com.garravan.integration.common.client.BaseRestClient;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.entity.TpmObjectMetadata;
import com.garravan.integration.tpm.entity.TpmObjectReference;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Common calls of the Cloud TPM clients (/api/1.0/{objects}): list, read one as raw JSON, and
 * reading the header data of an object from its JSON.
 */
public abstract class TpmBaseClient extends BaseRestClient {

    protected static final String TPM = "/api/1.0";

    protected TpmBaseClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String csrfTokenPath() {
        return TPM + "/";
    }

    /** Collection path, for example /api/1.0/tradingpartners. */
    protected abstract String collection();

    protected abstract TpmObjectType objectType();

    public List<TpmObjectMetadata> getAllMetadata(RequestContext requestContext) {
        JsonNode answer = getJson(requestContext, TPM + collection());
        List<TpmObjectMetadata> result = new ArrayList<>();
        for (JsonNode node : answer.isArray() ? answer : odataResults(answer)) {
            result.add(toMetadata(node));
        }
        return result;
    }

    public String getRawById(String id, RequestContext requestContext) {
        return checked(get(requestContext, TPM + collection() + "/" + encode(id), "application/json")).bodyAsString();
    }

    protected TpmObjectMetadata toMetadata(JsonNode node) {
        TpmObjectMetadata metadata = new TpmObjectMetadata();
        metadata.setTpmObjectType(objectType());
        metadata.setObjectId(first(node, "id", "Id", "objectId"));
        metadata.setDisplayedName(first(node, "displayName", "name", "Name"));
        metadata.setVersion(first(node, "version", "Version", "semanticVersion"));
        metadata.setVersionId(first(node, "versionId", "VersionId"));
        metadata.setStatus(first(node, "status", "Status"));
        JsonNode administrative = node.path("administrativeData");
        metadata.getAdministrativeData().setCreatedBy(text(administrative, "createdBy"));
        metadata.getAdministrativeData().setModifiedBy(text(administrative, "modifiedBy"));
        metadata.getAdministrativeData().setCreatedAt(date(administrative.path("createdAt")));
        metadata.getAdministrativeData().setModifiedAt(date(administrative.path("modifiedAt")));
        for (JsonNode reference : node.path("references")) {
            metadata.getTpmObjectReferences().add(new TpmObjectReference(
                objectType(text(reference, "type")), text(reference, "id"), text(reference, "versionId")));
        }
        metadata.setJsonPayload(node.toString());
        return metadata;
    }

    /** The tracked TPM type of the given name, or null for other types. */
    private static TpmObjectType objectType(String name) {
        for (TpmObjectType type : TpmObjectType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }
        return null;
    }

    private static String first(JsonNode node, String... names) {
        for (String name : names) {
            String value = text(node, name);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    private static Date date(JsonNode node) {
        if (node == null || node.isMissingNode() || node.isNull()) {
            return null;
        }
        if (node.isNumber()) {
            return new Date(node.asLong());
        }
        try {
            return Date.from(java.time.Instant.parse(node.asText()));
        } catch (java.time.format.DateTimeParseException ex) {
            return null;
        }
    }
}
