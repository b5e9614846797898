/*
 * Declares reads and writes of integration artifacts reached through an Agent: fetching a package,
 * listing artifacts of one kind in a package, fetching a single artifact, and uploading an iFlow
 * model as bytes. Every method takes the Agent first. Each list method also takes the current
 * user's technical id and the organization id.
 */
package com.garravan.irt.common.facade;

import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;

public interface CpiClientsDecoratorFacade {

    IntegrationPackage getIntegrationPackageByTechnicalName(
        Agent agent,
        String integrationPackageTechnicalName
    );

    List<CpiIntegrationObjectData> getIFlowsByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId
    );

    /**
     * Generic single-artifact read. The artifact kind is given both as an artifactType string and
     * as a TrackedObjectType, and unlike getIFlow it takes no user technical id.
     */
    CpiIntegrationObjectData getCpiArtifact(
        Agent agent,
        String packageName,
        String artifactId,
        String artifactType,
        String organizationId,
        TrackedObjectType trackedObjectType
    );

    CpiIntegrationObjectData getIFlow(
        Agent agent,
        String packageName,
        String iFlowId,
        String currentUserTechnicalId,
        String organizationId
    );

    List<CpiIntegrationObjectData> getValueMappingsByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId
    );

    List<CpiIntegrationObjectData> getScriptCollectionsByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId
    );

    List<CpiIntegrationObjectData> getMessageMappingsByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId
    );

    List<CpiIntegrationObjectData> getFunctionLibrariesByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId
    );

    /**
     * Generic counterpart of the per-kind list methods above, selecting the artifact kind by
     * TrackedObjectType.
     */
    List<CpiIntegrationObjectData> getArtifactsByPackage(
        Agent agent,
        String packageName,
        String currentUserTechnicalId,
        String organizationId,
        TrackedObjectType trackedObjectType
    );

    /**
     * Upload variant that takes the package and iFlow identity from a TrackedObject instead of
     * separate strings; bundledModel is the model content as raw bytes.
     */
    void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel);

    /**
     * The lower-case "Iflow" spelling separates these two string-based overloads from the
     * TrackedObject-based createOrUpdateIFlow; this one has no uploadDraftVersion flag.
     */
    void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, byte[] bundledModel);

    /**
     * Adds uploadDraftVersion just before bundledModel. The seven String parameters must be passed
     * in the declared package-then-iflow order, since any swap still compiles.
     */
    void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, boolean uploadDraftVersion, byte[] bundledModel);
}
