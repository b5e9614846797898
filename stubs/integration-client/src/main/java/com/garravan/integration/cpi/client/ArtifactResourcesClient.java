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

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResource;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactResources;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;

/**
 * Resources and references of a design-time artifact through the workspace API
 * (/itspaces/api/1.0/workspace/{package}/artifacts/{artifact}/entities/{artifact}/{type}s/resources).
 */
public class ArtifactResourcesClient extends CpiBaseClient {

    public ArtifactResourcesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    public ArtifactResources getArtifactResources(RequestContext requestContext, String packageExternalId, String artifactExternalId,
                                                  CpiArtifactType artifactType) {
        JsonNode answer = getJson(requestContext, DesigntimeArtifactClientSupport.WORKSPACE + "/" + encode(packageExternalId) + "/artifacts/"
            + encode(artifactExternalId) + "/entities/" + encode(artifactExternalId) + "/" + artifactType.getWorkspaceName() + "/resources");
        ArtifactResources resources = new ArtifactResources();
        List<ArtifactResource> resourceList = new ArrayList<>();
        for (JsonNode node : answer.path("resources")) {
            resourceList.add(JSON_MAPPER.convertValue(node, ArtifactResource.class));
        }
        List<ArtifactReference> referenceList = new ArrayList<>();
        for (JsonNode node : answer.path("references")) {
            referenceList.add(JSON_MAPPER.convertValue(node, ArtifactReference.class));
        }
        resources.setResourceList(resourceList);
        resources.setReferenceList(referenceList);
        return resources;
    }
}
