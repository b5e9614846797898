/*
 * Builds CPI object models for transport comparison from two sides. create rebuilds the model of
 * the previously transported object from a stored archive and, when the object id changes,
 * rewrites its ids, names and references for the target. loadFromTargetSystem downloads what
 * already exists on the target agent and wraps it in a model of the same type. Both methods choose
 * the model by the source tracked object's type, and both throw ApplicationException for any type
 * other than iFlow, value mapping, script collection, message mapping, function libraries or
 * package.
 */
package com.garravan.irt.devops.transport.cpi;

import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiRuntimeArtifactClient;
import com.garravan.integration.cpi.client.IntegrationPackageClient;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.cpiobjectmodel.CpiFunctionLibrariesModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiMessageMappingModel;
import com.garravan.irt.common.model.cpiobjectmodel.CpiObjectModel;
import com.garravan.irt.common.model.cpiobjectmodel.IFlowModel;
import com.garravan.irt.common.model.cpiobjectmodel.PackageModel;
import com.garravan.irt.common.model.cpiobjectmodel.ScriptCollectionModel;
import com.garravan.irt.common.model.cpiobjectmodel.ValueMappingModel;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.model.util.IFlowModelParser;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.transport.dto.TransportEntitiesContext;
import com.garravan.irt.devops.transport.transportconfiguration.cpi.CpiTransportConfigurationUtils;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a constructor over all final fields, which Spring uses for injection.
 */
@Service
@AllArgsConstructor
public class CpiObjectModelFactory {

    private final IntegrationPackageClient integrationPackageClient;

    private final CpiRuntimeArtifactClient cpiRuntimeArtifactClient;

    private final BlobStoreEntryDao blobStoreEntryDao;

    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;

    private final RequestContextCreationService requestContextCreationService;

    /**
     * The archive is read from the previous tracked object, but the model type is chosen by the
     * source tracked object's type. The two objects are expected to be of the same kind. batchMode
     * is passed to the child lookup and the source payload read. Both reads of the previous
     * object's archive pass false instead.
     */
    public CpiObjectModel create(TransportEntitiesContext transportEntitiesContext, String newCpiObjectId, String newCpiObjectName, boolean batchMode) {
        TrackedObject prevTrackedObject = transportEntitiesContext.getPrevTrackedObject();

        byte[] bundledModel;
        // A package's own payload blob holds its archive. Every other type keeps the archive id in
        // its additional data.
        if (TrackedObjectType.PACKAGE.equals(prevTrackedObject.getObjectType())) {
            BlobStoreEntry packageBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevTrackedObject.getPayloadId(),
                prevTrackedObject.getOrganizationId(),
                false
            );
            bundledModel = packageBlobStoreEntry.getDecompressedPayload();
        } else {
            BlobStoreEntry cpiArtifactBlobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(
                prevTrackedObject.getDeserializedAdditionalData().getCpiArtifactArchiveId(),
                prevTrackedObject.getOrganizationId(),
                false
            );
            bundledModel = cpiArtifactBlobStoreEntry.getDecompressedPayload();
        }

        // The previous object's name serves as its CPI id. Comparing it with newCpiObjectId
        // decides whether any renaming happens below.
        String prevCpiObjectId = prevTrackedObject.getName();

        return switch (transportEntitiesContext.getSourceTrackedObject().getObjectType()) {
            case CPI_IFLOW -> {
                IFlowModel iFlowModel = IFlowModel.create(prevCpiObjectId, bundledModel);

                TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

                // Only first-level children whose type is in the CPI external resource types are
                // kept. These are the resources whose names may need rewriting inside the iFlow.
                List<TrackedObject> referenceResources = trackedObjectsServiceFacade
                    .getChildObjects1stLevel(
                        sourceTrackedObject.getAgentId(),
                        sourceTrackedObject.getId(),
                        sourceTrackedObject.getOrganizationId(),
                        batchMode
                    )
                    .stream()
                    .filter(trackedObject -> TrackedObjectType.getCpiExternalResourcesTypes().contains(trackedObject.getObjectType()))
                    .collect(Collectors.toList());

                // The id changed, so a full replacement runs. The first argument is false and the
                // data source is normal data. The cross-item flag is true when the target item
                // differs from the source item. The landscape flag is true when the landscape is
                // not binary.
                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    LandscapeItem targetLandscapeItem = transportEntitiesContext.getTargetLandscapeItem();

                    Landscape landscape = transportEntitiesContext.getLandscape();

                    // The message flow id to URL map is parsed from the source object's own
                    // payload, not from the previous object's archive.
                    BlobStoreEntry payload = blobStoreEntryDao.getByIdAndOrganizationId(sourceTrackedObject.getPayloadId(), sourceTrackedObject.getOrganizationId(), batchMode);

                    IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters(
                        false,
                        iFlowModel.getTechnicalName(),
                        newCpiObjectId,
                        newCpiObjectName,
                        SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA,
                        !targetLandscapeItem.getId().equals(transportEntitiesContext.getSourceLandscapeItem().getId()),
                        !landscape.isBinary(),
                        landscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules(),
                        IFlowModelParser.parseMessageFlowIdToUrlMap(payload.getDecompressedPayload()),
                        targetLandscapeItem
                    );

                    // Old-to-new resource names are added after construction, because the
                    // constructor takes no resource info.
                    enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                        parameters,
                        referenceResources,
                        transportEntitiesContext.getLandscape(),
                        transportEntitiesContext.getTargetLandscapeItem(),
                        transportEntitiesContext.getPrevLandscapeItem()
                    );

                    IFlowModelParser.replacePartsOfIFlowIfNeeds(iFlowModel, parameters);
                } else if (!referenceResources.isEmpty()) {
                    IFlowModelParser.IFlowModelReplacementParameters parameters = new IFlowModelParser.IFlowModelReplacementParameters();
                    enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
                        parameters,
                        referenceResources,
                        transportEntitiesContext.getLandscape(),
                        transportEntitiesContext.getTargetLandscapeItem(),
                        transportEntitiesContext.getPrevLandscapeItem()
                    );

                    // With an empty resource list and an unchanged id, neither branch runs. The
                    // iFlow is then returned exactly as read from the archive.
                    IFlowModelParser.replaceResourcesInfoInManifestIfNeeds(iFlowModel, parameters);
                }

                yield iFlowModel;
            }
            case VALUE_MAPPING -> {
                // Each non-iFlow type follows the same pattern: build the model under the previous
                // id, then rename only when the new id differs.
                ValueMappingModel valueMappingModel = ValueMappingModel.create(prevCpiObjectId, bundledModel);

                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    valueMappingModel.replacePartsOfValueMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }

                yield valueMappingModel;
            }
            case SCRIPT_COLLECTION -> {
                ScriptCollectionModel scriptCollectionModel = ScriptCollectionModel.create(prevCpiObjectId, bundledModel);

                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    scriptCollectionModel.replacePartsOfScriptCollectionIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }

                yield scriptCollectionModel;
            }
            case CPI_MESSAGE_MAPPING -> {
                CpiMessageMappingModel cpiMessageMappingModel = CpiMessageMappingModel.create(prevCpiObjectId, bundledModel);

                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    cpiMessageMappingModel.replacePartsOfCpiMessageMappingIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }

                yield cpiMessageMappingModel;
            }
            case CPI_FUNCTION_LIBRARIES -> {
                CpiFunctionLibrariesModel cpiFunctionLibrariesModel = CpiFunctionLibrariesModel.create(prevCpiObjectId, bundledModel);

                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    cpiFunctionLibrariesModel.replacePartsOfFunctionLibrariesIfNeeds(
                        prevCpiObjectId,
                        newCpiObjectId,
                        newCpiObjectName
                    );
                }

                yield cpiFunctionLibrariesModel;
            }
            case PACKAGE -> {
                // Unlike the other types, package replacement receives only the new id and name,
                // not the previous id.
                PackageModel packageModel = PackageModel.create(prevCpiObjectId, bundledModel);

                if (!prevCpiObjectId.equals(newCpiObjectId)) {
                    packageModel.replacePartsOfPackageIfNeeds(newCpiObjectId, newCpiObjectName);
                }
                yield packageModel;
            }
            // Any other tracked object type cannot be compared and stops the transport comparison.
            default -> throw new ApplicationException(
                String.format(
                    "Transport comparison is not implemented for %s",
                    transportEntitiesContext.getSourceTrackedObject().getObjectType()
                )
            );
        };
    }

    /**
     * An empty result means no target tracked object was given. Otherwise the model is built under
     * newCpiObjectId from the content currently on the target agent.
     */
    public Optional<CpiObjectModel> loadFromTargetSystem(
        TransportEntitiesContext transportEntitiesContext,
        TrackedObject targetTrackedObject,
        String newCpiObjectId
    ) {
        if (targetTrackedObject == null) {
            return Optional.empty();
        }

        // The request context is built for the target agent, so both downloads below query the
        // target system.
        RequestContext targetRequestContext = requestContextCreationService.createRequestContext(transportEntitiesContext.getTargetAgent());

        TrackedObject sourceTrackedObject = transportEntitiesContext.getSourceTrackedObject();

        // The artifact is located by the package's external id from the target object's additional
        // data plus the artifact's own external id.
        byte[] existingArtifact = cpiRuntimeArtifactClient.downloadArtifact(
            targetRequestContext,
            targetTrackedObject.getDeserializedAdditionalData().getPackageExternalId(),
            targetTrackedObject.getExternalId()
        );

        CpiObjectModel cpiObjectModel = switch (sourceTrackedObject.getObjectType()) {
            case CPI_IFLOW -> IFlowModel.create(newCpiObjectId, existingArtifact);
            case VALUE_MAPPING -> ValueMappingModel.create(newCpiObjectId, existingArtifact);
            case SCRIPT_COLLECTION -> ScriptCollectionModel.create(newCpiObjectId, existingArtifact);
            case CPI_MESSAGE_MAPPING -> CpiMessageMappingModel.create(newCpiObjectId, existingArtifact);
            case CPI_FUNCTION_LIBRARIES -> CpiFunctionLibrariesModel.create(newCpiObjectId, existingArtifact);
            // For packages, the artifact download is replaced by a package download that looks the
            // package up by the target object's name.
            case PACKAGE -> {
                existingArtifact = integrationPackageClient.downloadPackage(
                    targetRequestContext,
                    targetTrackedObject.getName()
                );
                yield PackageModel.create(newCpiObjectId, existingArtifact);
            }
            default -> throw new ApplicationException(
                String.format(
                    "Transport comparison is not implemented for %s",
                    transportEntitiesContext.getSourceTrackedObject().getObjectType()
                )
            );
        };

        // The returned model carries the target tracked object it was loaded from.
        cpiObjectModel.setTrackedObject(targetTrackedObject);

        return Optional.of(cpiObjectModel);
    }

    /**
     * For each referenced resource, this records its type, the name it had on the previous
     * landscape item and the name it gets on the target item. The names are added to parameters in
     * list order; an empty list adds nothing.
     */
    public static void enrichIFlowModelReplacementParametersWithReferenceResourcesInfo(
        IFlowModelParser.IFlowModelReplacementParameters parameters,
        List<TrackedObject> referenceResources,
        Landscape landscape,
        LandscapeItem targetLandscapeItem,
        LandscapeItem prevLandscapeItem
    ) {
        for (TrackedObject referenceResource : referenceResources) {
            // The target name is always derived from the resource's own name, the target item, its
            // type and the landscape rules.
            String newTechnicalName = CpiTransportConfigurationUtils.createNewTechnicalName(
                referenceResource.getName(),
                targetLandscapeItem,
                referenceResource.getObjectType(),
                landscape
            );

            // If the previous item is the landscape's source item, the resource still carries its
            // own name there. Any other previous item holds a transported copy whose name was
            // derived for that item, so the name is rebuilt the same way. Example: with resource R
            // and the previous item being the source, old is R. With an intermediate previous item
            // P, old is the name derived for R on P.
            String oldTechnicalName = !landscape.getSourceLandscapeItemId().equals(prevLandscapeItem.getId())
                ? CpiTransportConfigurationUtils.createNewTechnicalName(
                referenceResource.getName(),
                prevLandscapeItem,
                referenceResource.getObjectType(),
                landscape
            )
                : referenceResource.getName();

            parameters.addReferenceResourcesReplacementInfo(
                referenceResource.getObjectType(),
                oldTechnicalName,
                newTechnicalName
            );
        }
    }
}
