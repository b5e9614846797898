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
public class CpiRuntimeArtifactClient extends DesigntimeArtifactClientSupport {

    public CpiRuntimeArtifactClient(HttpClientsFactory httpClientsFactory) {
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
        return "Any";
    }

    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName,
                                                   String packageDisplayedName, String packageExternalId) {
        List<CpiArtifact> all = new ArrayList<>();
        JsonNode answer = getJson(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts");
        for (JsonNode node : answer.isArray() ? answer : odataResults(answer)) {
            CpiArtifact artifact = new CpiArtifact();
            artifact.setExternalId(text(node, "reg_id"));
            artifact.setTechnicalName(text(node, "tooltip") != null ? text(node, "tooltip") : text(node, "name"));
            artifact.setDisplayedName(text(node, "displayName") != null ? text(node, "displayName") : text(node, "name"));
            artifact.setDescription(text(node, "description"));
            artifact.setVersion(text(node, "semanticVersion"));
            artifact.setModifiedBy(text(node, "modifiedBy"));
            artifact.setCreatedBy(text(node, "createdBy"));
            artifact.setModificationDate(node.hasNonNull("modifiedAt") ? new java.util.Date(node.get("modifiedAt").asLong()) : null);
            artifact.setTrackedObjectType(trackedObjectType(text(node, "type")));
            artifact.setPackageExternalId(packageExternalId);
            artifact.setPackageTechnicalName(packageTechnicalName);
            artifact.setPackageName(packageDisplayedName);
            all.add(artifact);
        }
        return all;
    }

    /** The artifacts of one type in a package. */
    public List<CpiArtifact> getArtifactsByPackage(RequestContext requestContext, String packageTechnicalName, String packageDisplayedName,
                                                   String packageExternalId, CpiArtifactType artifactType) {
        List<CpiArtifact> artifacts = getArtifactsByPackage(requestContext, packageTechnicalName, packageDisplayedName, packageExternalId);
        artifacts.removeIf(artifact -> !artifactType.getTrackedObjectType().equals(artifact.getTrackedObjectType()));
        return artifacts;
    }

    public byte[] downloadArtifact(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return downloadByExternalIds(requestContext, packageExternalId, artifactExternalId);
    }

    /** Replaces the content of a function library. */
    public void updateArtifact(RequestContext requestContext, UpdateFunctionLibrariesRequest request) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Name", request.getName() != null ? request.getName() : request.getId());
        if (request.getBundledModel() != null) {
            body.put("ArtifactContent", Base64.getEncoder().encodeToString(request.getBundledModel()));
        }
        putJson(requestContext, API + "/FunctionLibrariesDesigntimeArtifacts" + artifactKey(request.getId(), "active"), body, request.getId(), false);
    }

    public void deleteArtifact(String packageExternalId, String artifactExternalId, String technicalName, RequestContext requestContext) {
        deleteChecked(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts/" + encode(artifactExternalId), artifactExternalId, false);
    }
}
