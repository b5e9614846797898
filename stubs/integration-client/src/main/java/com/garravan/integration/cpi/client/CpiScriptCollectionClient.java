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
 * CPI ScriptCollection design-time artifacts: /api/v1/ScriptCollectionDesigntimeArtifacts and the workspace API.
 */
public class CpiScriptCollectionClient extends DesigntimeArtifactClientSupport {

    public CpiScriptCollectionClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "ScriptCollectionDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployScriptCollectionDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "ScriptCollection";
    }

    public List<CpiArtifact> getScriptCollectionsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                           String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public void createScriptCollection(RequestContext requestContext, CreateScriptCollectionRequest request) {
        create(requestContext, request.getId(), request.getName(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateScriptCollection(RequestContext requestContext, UpdateScriptCollectionRequest request) {
        update(requestContext, request.getId(), request.getName(), request.getBundledModel());
    }

    public String deployScriptCollection(RequestContext requestContext, String packageExternalId, String artifactExternalId, String technicalName) {
        return deploy(requestContext, technicalName);
    }

    public void deleteScriptCollection(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        deleteArtifactById(requestContext, technicalName);
    }
}
