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
 * CPI REST and SOAP API design-time artifacts: /api/v1/RestApiDesigntimeArtifacts and the workspace
 * API, which lists, downloads and deletes both kinds.
 */
public class CpiRestAndSoapApiClient extends DesigntimeArtifactClientSupport {

    public CpiRestAndSoapApiClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "RestApiDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployRestApiDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "RestAPIProvider";
    }

    @Override
    protected boolean listsType(String type) {
        return super.listsType(type) || type.equalsIgnoreCase(CpiArtifactType.SOAP_API.getWorkspaceType());
    }

    public List<CpiArtifact> getRestAndSoapApiObjectsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                               String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public byte[] downloadRestOrSoapApi(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return downloadByExternalIds(requestContext, packageExternalId, artifactExternalId);
    }

    public void deleteAndUndeployRestOrSoapApi(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        delete(requestContext, API + "/IntegrationRuntimeArtifacts(" + literal(technicalName) + ")");
        deleteChecked(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts/" + encode(artifactExternalId), artifactExternalId, false);
    }
}
