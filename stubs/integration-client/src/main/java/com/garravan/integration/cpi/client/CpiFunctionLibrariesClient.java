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
 * CPI FunctionLibraries design-time artifacts: /api/v1/FunctionLibrariesDesigntimeArtifacts and the workspace API.
 */
public class CpiFunctionLibrariesClient extends DesigntimeArtifactClientSupport {

    public CpiFunctionLibrariesClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "FunctionLibrariesDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployFunctionLibrariesDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "FunctionLibraries";
    }

    public List<CpiArtifact> getFunctionLibrariesByPackage(RequestContext requestContext, String packageTechnicalName,
                                                           String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public void createFunctionLibraries(RequestContext requestContext, CreateFunctionLibrariesRequest request) {
        create(requestContext, request.getId(), request.getName(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public String deployFunctionLibraries(RequestContext requestContext, String packageExternalId, String artifactExternalId, String technicalName) {
        return deploy(requestContext, technicalName);
    }
}
