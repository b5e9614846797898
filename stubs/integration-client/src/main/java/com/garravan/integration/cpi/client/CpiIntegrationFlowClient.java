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
 * CPI Integration design-time artifacts: /api/v1/IntegrationDesigntimeArtifacts and the workspace API.
 */
public class CpiIntegrationFlowClient extends DesigntimeArtifactClientSupport {

    public CpiIntegrationFlowClient(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    @Override
    protected String entitySet() {
        return "IntegrationDesigntimeArtifacts";
    }

    @Override
    protected String deployFunction() {
        return "DeployIntegrationDesigntimeArtifact";
    }

    @Override
    protected String workspaceType() {
        return "IFlow";
    }

    public List<CpiArtifact> getIFlowsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                String packageDisplayedName, String packageExternalId) {
        return listByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
    }

    public byte[] downloadIFlow(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return downloadByExternalIds(requestContext, packageExternalId, artifactExternalId);
    }

    public void createIFlow(RequestContext requestContext, CreateIFlowRequest request) {
        create(requestContext, request.getId(), request.getName(), request.getPackageTechnicalName(), request.getBundledModel());
    }

    public void updateIFlow(RequestContext requestContext, UpdateIFlowRequest request) {
        update(requestContext, request.getId(), request.getName(), request.getBundledModel());
    }

    /** Deploys through the workspace API; returns the deployment task id. */
    public String deployIFlow(RequestContext requestContext, String packageExternalId, String artifactExternalId, String technicalName) {
        Response response = checkedWrite(put(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts/"
            + encode(artifactExternalId) + "/entities/" + encode(artifactExternalId) + "/iflows/" + encode(technicalName)
            + "?webdav=DEPLOY", null, null), artifactExternalId, false);
        JsonNode answer = readTree(response);
        String taskId = text(answer, "taskId");
        return taskId != null ? taskId : response.bodyAsString();
    }

    /** Deploys through /api/v1/DeployIntegrationDesigntimeArtifact; returns the task id. */
    public String deployIFlowViaPublicApi(RequestContext requestContext, String technicalName) {
        return deploy(requestContext, technicalName);
    }

    /** Status (SUCCESS, FAIL, DEPLOYING ...) of a deployment task. */
    public String checkDeploymentStatus(RequestContext requestContext, String taskId) {
        Response response = checked(get(requestContext, API + "/BuildAndDeployStatus(TaskId=" + literal(taskId) + ")", "application/json"));
        JsonNode entity = odataEntity(readTree(response));
        String status = text(entity, "Status");
        return status != null ? status : response.bodyAsString();
    }

    /** Sets the message processing log level of the deployed flows to TRACE (operations command). */
    public void setTraceLogLevelForIFlows(RequestContext requestContext, java.util.Collection<String> technicalNames) {
        for (String technicalName : technicalNames) {
            ObjectNode body = JSON_MAPPER.createObjectNode();
            body.put("artifactSymbolicName", technicalName);
            body.put("mplLogLevel", "TRACE");
            body.put("nodeType", "IFLMAP");
            postJson(requestContext, "/Operations/com.sap.it.op.tmn.commands.dashboard.webui.IntegrationComponentSetMplLogLevelCommand",
                body, technicalName, false);
        }
    }

    /** Undeploys the runtime artifact and deletes the design-time artifact, each where present. */
    public com.garravan.integration.cpi.entity.DeleteAndUndeployIFlowResult deleteAndUndeployIFlow(RequestContext requestContext, String technicalName) {
        com.garravan.integration.cpi.entity.DeleteAndUndeployIFlowResult result = new com.garravan.integration.cpi.entity.DeleteAndUndeployIFlowResult();
        result.setIflowName(technicalName);
        result.setUndeployed(delete(requestContext, API + "/IntegrationRuntimeArtifacts(" + literal(technicalName) + ")").status < 300);
        result.setDeleted(delete(requestContext, API + "/" + entitySet() + artifactKey(technicalName, "active")).status < 300);
        return result;
    }
}
