// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.entity.ContentType;

/**
 * Resources (scripts, XSLT, schemas ...) inside an integration flow:
 * /api/v1/IntegrationDesigntimeArtifacts(Id=..,Version='active')/Resources.
 */
public class IFlowResourcesClient extends CpiBaseClient {

    public IFlowResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    protected String resources(String artifactId) {
        return API + "/IntegrationDesigntimeArtifacts" + artifactKey(artifactId, "active") + "/Resources";
    }

    private static String resourceKey(String name, String resourceType) {
        return "(Name=" + literal(name) + ",ResourceType=" + literal(resourceType) + ")";
    }

    /** Content of a resource as text; a resource (or flow) that is not there is answered with HttpClientErrorException. */
    public String getIFlowResourceContent(RequestContext requestContext, String iFlowName, String resourceName, String resourceType) {
        Response response = get(requestContext, resources(iFlowName) + resourceKey(resourceName, resourceType) + "/$value", "*/*");
        if (response.status >= 400 && response.status < 500) {
            throw org.springframework.web.client.HttpClientErrorException.create(org.springframework.http.HttpStatus.valueOf(response.status),
                response.bodyAsString(), new org.springframework.http.HttpHeaders(), response.body, java.nio.charset.StandardCharsets.UTF_8);
        }
        return checked(response).bodyAsString();
    }

    /** Adds a resource; the content is given base64-encoded. */
    public void createResourceForIFlow(RequestContext requestContext, String iFlowName, String resourceName, String resourceType,
                                       String base64Content) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Name", resourceName);
        body.put("ResourceType", resourceType);
        body.put("ResourceContent", base64Content);
        postJson(requestContext, resources(iFlowName), body, iFlowName, false);
    }

    /** Replaces the content of a resource; the content is given base64-encoded. */
    public void updateIFlowResource(RequestContext requestContext, String iFlowName, String resourceName, String resourceType,
                                    String base64Content) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("ResourceContent", base64Content);
        putJson(requestContext, resources(iFlowName) + resourceKey(resourceName, resourceType), body, iFlowName, false);
    }
}
