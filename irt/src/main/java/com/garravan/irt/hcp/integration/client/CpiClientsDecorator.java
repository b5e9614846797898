/*
 * Adapts a set of typed remote integration clients to a facade keyed by an Agent instead of a
 * request context. Each call turns the agent into a RequestContext through
 * requestContextCreationService, passes it with package identifiers to one client, and maps the
 * returned CpiArtifact list into CpiIntegrationObjectData with CpiDtoMapper. Lookups by technical
 * name fetch a whole package listing and search it in memory. The create-or-update path looks up
 * the integration flow that way first and then sends either a create request or an update request.
 */
package com.garravan.irt.hcp.integration.client;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiFunctionLibrariesClient;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.CpiMessageMappingClient;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.CpiScriptCollectionClient;
import com.garravan.integration.cpi.client.CpiValueMappingClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifact;
import com.garravan.integration.cpi.entity.designtime_artifacts.CpiArtifactType;
import com.garravan.integration.cpi.entity.designtime_artifacts.CreateIFlowRequest;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.integration.cpi.entity.designtime_artifacts.UpdateIFlowRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.CpiClientsDecoratorFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.hcp.integration.util.CpiDtoMapper;

import java.util.List;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Component;

/**
 * Lombok generates a constructor taking every final field in declaration order, which Spring uses
 * to inject the clients; adding or reordering a field changes that constructor.
 */
@Component
@AllArgsConstructor
public class CpiClientsDecorator implements CpiClientsDecoratorFacade {

    /**
     * Turns an Agent into the RequestContext every client call needs; each method calls it itself
     * rather than storing the result in a field.
     */
    private final RequestContextCreationService requestContextCreationService;
    private final IntegrationPackageClient integrationPackageClient;
    private final CpiIntegrationFlowClient cpiIntegrationFlowClient;
    private final CpiValueMappingClient cpiValueMappingClient;
    private final CpiScriptCollectionClient cpiScriptCollectionClient;
    private final CpiMessageMappingClient cpiMessageMappingClient;
    private final CpiFunctionLibrariesClient cpiFunctionLibrariesClient;
    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    @Override
    public IntegrationPackage getIntegrationPackageByTechnicalName(Agent agent, String packageTechnicalName) {
        // single quotes are doubled to keep the name a literal inside the OData filter
        String escapedPackageTechnicalName = packageTechnicalName == null ? null : packageTechnicalName.replace("'", "''");
        // The filter travels as a string, so for a name A'B the escaped filter reads TechnicalName
        // eq 'A''B'; a null name is formatted as the text null.
        List<IntegrationPackage> integrationPackagesSearchResult = integrationPackageClient.getIntegrationPackages(
            requestContextCreationService.createRequestContext(agent),
            String.format("TechnicalName eq '%s'", escapedPackageTechnicalName)
        );
        // Exactly one match is the only success; two or more matches and no match both throw
        // ApplicationException, and both messages show the unescaped name.
        if (integrationPackagesSearchResult.size() == 1) {
            return integrationPackagesSearchResult.get(0);
        } else if (integrationPackagesSearchResult.size() > 1) {
            throw new ApplicationException(
                String.format("Unexpected state: %d integration packages were found by name %s.", integrationPackagesSearchResult.size(), packageTechnicalName)
            );
        } else {
            throw new ApplicationException(
                String.format("Can't find integration package by name %s.", packageTechnicalName)
            );
        }
    }

    @Override
    public List<CpiIntegrationObjectData> getIFlowsByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId) {
        // Forwards the three package identifiers as given and converts the result with the same
        // mapper as the other by-package methods.
        List<CpiArtifact> iFlows = cpiIntegrationFlowClient.getIFlowsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(iFlows);
    }

    /**
     * Lists every artifact of the given type in the package and picks the first whose technical
     * name equals artifactTechnicalName exactly, case included; returns null rather than throwing
     * when nothing matches.
     */
    public CpiIntegrationObjectData getCpiArtifact(
                                                   Agent agent,
                                                   String packageTechnicalName,
                                                   String packageDisplayedName,
                                                   String packageExternalId,
                                                   String artifactTechnicalName,
                                                   TrackedObjectType objectType
    ) {
        List<CpiIntegrationObjectData> artifactsInThePackage = getArtifactsByPackage(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId,
            objectType
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;

        // If two artifacts share the technical name, the break keeps the first one in the order
        // the client returned them.
        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }

    /**
     * Same search as getCpiArtifact, but over the integration flow listing from getIFlowsByPackage
     * instead of the typed artifact listing; a null result means the flow is not in the package,
     * and createOrUpdateIflow relies on that to choose creation.
     */
    public CpiIntegrationObjectData getIFlow(
                                             Agent agent,
                                             String packageTechnicalName,
                                             String packageDisplayedName,
                                             String packageExternalId,
                                             String artifactTechnicalName
    ) {
        List<CpiIntegrationObjectData> artifactsInThePackage = getIFlowsByPackage(
            agent,
            packageTechnicalName,
            packageDisplayedName,
            packageExternalId
        );

        CpiIntegrationObjectData artifactCpiIntegrationObjectData = null;

        for (CpiIntegrationObjectData artifact : artifactsInThePackage) {
            if (artifact.getTechnicalName().equals(artifactTechnicalName)) {
                artifactCpiIntegrationObjectData = artifact;
                break;
            }
        }
        return artifactCpiIntegrationObjectData;
    }


    /**
     * Like the other by-package methods, this makes one client call with a request context built
     * for the agent and maps the result, with no filtering here.
     */
    @Override
    public List<CpiIntegrationObjectData> getValueMappingsByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId) {
        List<CpiArtifact> valueMappings = cpiValueMappingClient.getValueMappingsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(valueMappings);
    }

    @Override
    public List<CpiIntegrationObjectData> getScriptCollectionsByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId) {
        List<CpiArtifact> scriptCollection = cpiScriptCollectionClient.getScriptCollectionsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(scriptCollection);
    }

    @Override
    public List<CpiIntegrationObjectData> getMessageMappingsByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId) {
        List<CpiArtifact> cpiMassageMappings = cpiMessageMappingClient.getMessageMappingsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(cpiMassageMappings);
    }

    @Override
    public List<CpiIntegrationObjectData> getFunctionLibrariesByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId) {
        List<CpiArtifact> functionLibrariesList = cpiFunctionLibrariesClient.getFunctionLibrariesByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(functionLibrariesList);
    }

    @Override
    public List<CpiIntegrationObjectData> getArtifactsByPackage(Agent agent, String packageTechnicalName, String packageDisplayedName, String packagePackageExternalId, TrackedObjectType trackedObjectType) {
        // The TrackedObjectType is converted to a CpiArtifactType through its constant name, so
        // trackedObjectType must not be null, and renaming a constant changes which artifact type
        // is requested.
        List<CpiArtifact> cpiArtifacts = cpiRuntimeArtifactClient.getArtifactsByPackage(
            requestContextCreationService.createRequestContext(agent),
            packageTechnicalName,
            packageDisplayedName,
            packagePackageExternalId,
            CpiArtifactType.fromTrackedObjectType(trackedObjectType.name())
        );
        return CpiDtoMapper.INSTANCE.cpiArtifactsToCpiIntegrationObjectDataList(cpiArtifacts);
    }

    /**
     * Uses the tracked object's name and displayed name as the flow's technical and displayed
     * names, and takes the package identifiers and description from its deserialized additional
     * data; this overload never uploads a draft version.
     */
    @Override
    public void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel) {
        createOrUpdateIflow(
            agent,
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription(),
            false,
            bundledModel
        );
    }

    /**
     * Same field mapping as the three-argument overload, with the draft-version choice passed
     * through unchanged.
     */
    public void createOrUpdateIFlow(Agent agent, TrackedObject iflowTrackedObject, byte[] bundledModel, boolean uploadDraftVersion) {
        createOrUpdateIflow(
            agent,
            iflowTrackedObject.getDeserializedAdditionalData().getPackageTechnicalName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            iflowTrackedObject.getName(),
            iflowTrackedObject.getDisplayedName(),
            iflowTrackedObject.getDeserializedAdditionalData().getArtifactDescription(),
            uploadDraftVersion,
            bundledModel
        );
    }

    @Override
    public void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, byte[] bundledModel) {
        // Defaults uploadDraftVersion to false; the nine-argument overload takes that flag before
        // bundledModel, so argument order differs between the two.
        createOrUpdateIflow(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName, iflowDisplayedName, iflowDescription, false, bundledModel);
    }

    @Override
    public void createOrUpdateIflow(Agent agent, String packageTechnicalName, String packageDisplayedName, String packageExternalId, String iflowTechnicalName, String iflowDisplayedName, String iflowDescription, boolean uploadDraftVersion, byte[] bundledModel) {
        // Looks up the flow by exact technical name within the package; whether this returns null
        // alone decides between create and update.
        CpiIntegrationObjectData cpiIflow = getIFlow(agent, packageTechnicalName, packageDisplayedName, packageExternalId, iflowTechnicalName);

        // Built after the lookup, which gets its own context through getIFlowsByPackage, so each
        // call asks for two contexts.
        RequestContext requestContext = requestContextCreationService.createRequestContext(agent);

        if (cpiIflow == null) {
            // A new flow takes the caller's technical name as its id, along with the caller's
            // displayed name, description and package identifiers.
            CreateIFlowRequest createIFlowRequest = CreateIFlowRequest.builder()
                .id(iflowTechnicalName)
                .name(iflowDisplayedName)
                .description(iflowDescription)
                .packageExternalId(packageExternalId)
                .packageTechnicalName(packageTechnicalName)
                .bundledModel(bundledModel)
                .build();
            cpiIntegrationFlowClient.createIFlow(requestContext, createIFlowRequest);
        } else {
            // An existing flow keeps its own id, name, description and package identifiers as read
            // back from the service; only the bundled model and the draft flag come from the
            // caller, so iflowDisplayedName and iflowDescription have no effect on this path.
            UpdateIFlowRequest updateIFlowRequest = UpdateIFlowRequest.builder()
                .id(cpiIflow.getExternalId())
                .name(cpiIflow.getDisplayedName())
                .description(cpiIflow.getDescription())
                .packageExternalId(cpiIflow.getDeserializedAdditionalData().getPackageExternalId())
                .packageTechnicalName(cpiIflow.getDeserializedAdditionalData().getPackageTechnicalName())
                .uploadDraftVersion(uploadDraftVersion)
                .bundledModel(bundledModel)
                .build();
            cpiIntegrationFlowClient.updateIFlow(requestContext, updateIFlowRequest);
        }
    }
}
