// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.tpm.client.mig;

import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.tpm.client.TpmBaseClient;
import com.garravan.integration.tpm.enumtypes.TpmObjectType;

/**
 * Cloud TPM migs: /api/1.0/migs.
 */
public class MessageImplementationGuidelinesClient extends TpmBaseClient {

    public MessageImplementationGuidelinesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String collection() {
        return "/migs";
    }

    @Override
    protected TpmObjectType objectType() {
        return TpmObjectType.CLOUD_MIG;
    }

    /** The latest version of every MIG. */
    public java.util.List<com.garravan.integration.tpm.entity.TpmObjectMetadata> getAllLatestMetadata(
        com.garravan.integration.common.entity.RequestContext requestContext) {
        com.fasterxml.jackson.databind.JsonNode answer = getJson(requestContext, TPM + collection() + "?latest=true");
        java.util.List<com.garravan.integration.tpm.entity.TpmObjectMetadata> result = new java.util.ArrayList<>();
        for (com.fasterxml.jackson.databind.JsonNode node : answer.isArray() ? answer : odataResults(answer)) {
            result.add(toMetadata(node));
        }
        return result;
    }

    /** Creates a draft of an active MIG version with every segment and field selected. */
    public void createDraftWithAllSegmentsAndFieldsSelected(com.garravan.integration.common.entity.RequestContext requestContext,
                                                            String migId, String versionId) {
        checked(post(requestContext, TPM + collection() + "/" + encode(migId) + "/versions/" + encode(versionId)
            + "/draft?selectAll=true", "{}", org.apache.http.entity.ContentType.APPLICATION_JSON));
    }

    /** Selects every segment and field of a draft MIG version and saves it. */
    public void saveAllSegmentsAndFields(com.garravan.integration.common.entity.RequestContext requestContext, String versionId) {
        checked(put(requestContext, TPM + collection() + "/versions/" + encode(versionId) + "?selectAll=true", "{}",
            org.apache.http.entity.ContentType.APPLICATION_JSON));
    }
}
