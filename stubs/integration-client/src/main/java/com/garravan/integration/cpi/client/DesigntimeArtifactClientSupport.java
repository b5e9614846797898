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
 * Shared calls of the design-time artifact clients (integration flows, value mappings, script
 * collections, message mappings, function libraries, REST/SOAP APIs). Listing and download go
 * through the workspace API by external ids; create, update, deploy and delete through the OData
 * API /api/v1/{Kind}DesigntimeArtifacts.
 */
public abstract class DesigntimeArtifactClientSupport extends CpiBaseClient {

    protected static final String WORKSPACE = "/itspaces/api/1.0/workspace";

    protected DesigntimeArtifactClientSupport(HttpClientsFactory httpClientsFactory) {
        super(httpClientsFactory);
    }

    /** OData entity set, for example IntegrationDesigntimeArtifacts. */
    protected abstract String entitySet();

    /** Deploy function import, for example DeployIntegrationDesigntimeArtifact. */
    protected abstract String deployFunction();

    /** Artifact type as the workspace API names it (IFlow, ValueMapping, ...). */
    protected abstract String workspaceType();

    /** Whether the workspace API's type of an artifact is one this client lists. */
    protected boolean listsType(String type) {
        return type.equalsIgnoreCase(workspaceType());
    }

    protected List<CpiArtifact> listByPackage(RequestContext requestContext, String packageTechnicalName,
                                              String packageDisplayedName, String packageExternalId) {
        JsonNode answer = getJson(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts");
        List<CpiArtifact> artifacts = new ArrayList<>();
        for (JsonNode node : answer.isArray() ? answer : odataResults(answer)) {
            String type = text(node, "type");
            if (type != null && !listsType(type)) {
                continue;
            }
            CpiArtifact artifact = new CpiArtifact();
            artifact.setExternalId(text(node, "reg_id"));
            artifact.setTechnicalName(text(node, "tooltip") != null ? text(node, "tooltip") : text(node, "name"));
            artifact.setDisplayedName(text(node, "displayName") != null ? text(node, "displayName") : text(node, "name"));
            artifact.setDescription(text(node, "description"));
            artifact.setVersion(text(node, "semanticVersion"));
            artifact.setCreatedBy(text(node, "createdBy"));
            artifact.setModifiedBy(text(node, "modifiedBy"));
            artifact.setPackageExternalId(packageExternalId);
            artifact.setModificationDate(node.hasNonNull("modifiedAt") ? new java.util.Date(node.get("modifiedAt").asLong()) : null);
            artifact.setPackageTechnicalName(packageTechnicalName);
            artifact.setPackageName(packageDisplayedName);
            artifact.setTrackedObjectType(trackedObjectType(type));
            artifacts.add(artifact);
        }
        return artifacts;
    }

    /** The irt tracked object type name for a workspace artifact type (the type itself when unknown). */
    protected static String trackedObjectType(String workspaceType) {
        CpiArtifactType type = CpiArtifactType.fromWorkspaceType(workspaceType);
        return type == null ? workspaceType : type.getTrackedObjectType();
    }

    protected byte[] downloadByExternalIds(RequestContext requestContext, String packageExternalId, String artifactExternalId) {
        return getBytes(requestContext, WORKSPACE + "/" + encode(packageExternalId) + "/artifacts/" + encode(artifactExternalId)
            + "/entities/" + encode(artifactExternalId) + "?export=true");
    }

    protected void create(RequestContext requestContext, String id, String name, String packageId, byte[] bundledModel) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Id", id);
        body.put("Name", name != null ? name : id);
        body.put("PackageId", packageId);
        if (bundledModel != null) {
            body.put("ArtifactContent", Base64.getEncoder().encodeToString(bundledModel));
        }
        postJson(requestContext, API + "/" + entitySet(), body, id, false);
    }

    protected void update(RequestContext requestContext, String id, String name, byte[] bundledModel) {
        ObjectNode body = JSON_MAPPER.createObjectNode();
        body.put("Name", name != null ? name : id);
        if (bundledModel != null) {
            body.put("ArtifactContent", Base64.getEncoder().encodeToString(bundledModel));
        }
        putJson(requestContext, API + "/" + entitySet() + artifactKey(id, "active"), body, id, false);
    }

    protected String deploy(RequestContext requestContext, String id) {
        Response response = checkedWrite(post(requestContext, API + "/" + deployFunction() + "?Id=" + literal(id)
            + "&Version=" + literal("active"), null, null), id, false);
        return response.bodyAsString();
    }

    protected void deleteArtifactById(RequestContext requestContext, String id) {
        deleteChecked(requestContext, API + "/" + entitySet() + artifactKey(id, "active"), id, false);
    }
}
