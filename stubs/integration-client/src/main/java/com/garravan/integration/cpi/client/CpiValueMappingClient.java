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
 * CPI ValueMapping design-time artifacts: /api/v1/ValueMappingDesigntimeArtifacts and the workspace API.
 */
public class CpiValueMappingClient extends DesigntimeArtifactClientSupport {

    public CpiValueMappingClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "ValueMappingDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployValueMappingDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "ValueMapping";
    }

    public List<CpiArtifact> getValueMappingsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                       String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public void createValueMapping(RequestContext requestContext, CreateValueMappingRequest request) {
        create(requestContext, request.getId(), request.getName(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateValueMapping(RequestContext requestContext, UpdateValueMappingRequest request) {
        update(requestContext, request.getId(), request.getName(), request.getBundledModel());
    }

    public String deployValueMapping(RequestContext requestContext, String packageExternalId, String technicalName) {
        return deploy(requestContext, technicalName);
    }

    public void deleteValueMapping(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        deleteArtifactById(requestContext, technicalName);
    }
}
