// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.cpi.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.entity.designtime_artifacts.*;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * CPI MessageMapping design-time artifacts: /api/v1/MessageMappingDesigntimeArtifacts and the workspace API.
 */
public class CpiMessageMappingClient extends DesigntimeArtifactClientSupport {

    public CpiMessageMappingClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "MessageMappingDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployMessageMappingDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "MessageMapping";
    }

    public List<CpiArtifact> getMessageMappingsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                         String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public void createMessageMapping(RequestContext requestContext, CreateMessageMappingRequest request) {
        create(requestContext, request.getId(), request.getName(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateMessageMapping(RequestContext requestContext, UpdateMessageMappingRequest request) {
        update(requestContext, request.getId(), request.getName(), request.getBundledModel());
    }

    public String deployMessageMapping(RequestContext requestContext, String packageExternalId, String technicalName) {
        return deploy(requestContext, technicalName);
    }

    public void deleteMessageMapping(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        deleteArtifactById(requestContext, technicalName);
    }
}
