/*
 * Synchronizes the resources and, for integration flows, the external configurations that belong
 * to one tracked CPI object, returning one result per dependent object. The public entry point
 * first handles external configurations when the object type is CPI_IFLOW. It then either prepares
 * and syncs resources from a previously loaded artifact model, or, when resource sync is off,
 * reports the already tracked resources of the old version as they stand. Both sync paths send
 * their version pairs through one per-item loop that collects inserted and existing resource ids,
 * which are then used to link the resources to the parent tracked object. Failures gathered during
 * preparation are appended after all other results.
 */
package com.garravan.irt.changetracking.synchronization;

import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.license.ProductLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
@Slf4j
public class CpiResourcesSynchronizationService {

    /**
     * Builds the version pairs for resources and external configurations, and receives the shared
     * failure list during preparation.
     */
    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;

    /**
     * Performs the per-pair sync and supplies the static check that decides whether an object
     * marked deleted must be restored.
     */
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;

    /**
     * Persists the deleted=false flag on restored objects, passing batchMode through.
     */
    private final TrackedObjectDao trackedObjectDao;

    /**
     * Looks up the tracked resources of an object and creates the links between an object and its
     * resources.
     */
    private final CpiObjectService cpiObjectService;

    /**
     * Returns successes and per-item failures in one list: external configuration results (iflows
     * only), then resource results, then the preparation failures. The loaded artifact holder is
     * read and then emptied only when needToSynchronizeResources is true; otherwise its content is
     * left untouched.
     */
    public List<CttObjectSynchronizationResult> prepareAndSyncExternalConfigurationAndResources(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        ObjectVersionsPair newAndOldObjectState,
        ProductLicense productLicense,
        Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder,
        Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        boolean needToSynchronizeResources,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();

        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();

        List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();

        // Only integration flows carry external configurations; for any other type this step is
        // skipped and the failure list starts empty.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            prepareAndSyncExternalConfiguration(
                agent,
                registryType,
                newAndOldObjectState,
                cttObjectSynchronizationResults,
                needToAddToExistedTrackedObjects,
                failedSynchronizationResults,
                productLicense,
                batchMode
            );
        }

        if (needToSynchronizeResources) {
            // The holder may be empty; a null item passes a null model to preparation instead of
            // failing here.
            LoadedCpiObjectResult loadedIntegrationFlowResult = loadedArtifactResultHolder.getItem();
            List<ObjectVersionsPair> preparedResources = cpiTrackedObjectTypeSynchronizationService.prepareCpiResourcesObjectsForSync(
                agent,
                newAndOldObjectState.getExternalPackageId(),
                newAndOldObjectState,
                loadedIntegrationFlowResult != null ? loadedIntegrationFlowResult.getCpiObjectModel() : null,
                failedSynchronizationResults,
                artifactReferencesThatShouldBeSynchronized
            );

            // Cleared right after preparation, so the holder no longer references the loaded model
            // and any caller reading it afterwards gets null.
            loadedArtifactResultHolder.setItem(null);

            // Filled during the sync loop below and consumed by the link step, so the loop must
            // run first.
            List<String> insertedResourceIds = new ArrayList<>();
            List<String> existedResourceIds = new ArrayList<>();

            syncResourcesOrExternalConfiguration(
                agent,
                registryType,
                cttObjectSynchronizationResults,
                preparedResources,
                insertedResourceIds,
                existedResourceIds,
                productLicense
            );

            addLinksBetweenObjectAndResources(
                newAndOldObjectState,
                needToAddToExistedTrackedObjects,
                insertedResourceIds,
                existedResourceIds,
                batchMode
            );
        } else {
            // Without resource sync, the resources currently tracked for the old version are
            // reused; the true flag and batchMode are passed as given.
            List<TrackedObject> existentResourceTrackedObjectsForLatestVersion = cpiObjectService.getResourceTrackedObjects(
                oldVersionObject,
                true,
                batchMode
            );
            // Restoration runs before the results are built, so the reported objects already carry
            // deleted=false.
            if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
                existentResourceTrackedObjectsForLatestVersion.forEach(existentResourceTrackedObject -> {
                    if (existentResourceTrackedObject.isDeleted()) {
                        existentResourceTrackedObject.setDeleted(false);
                        trackedObjectDao.update(
                            existentResourceTrackedObject,
                            batchMode
                        );
                    }
                });
                // The parent object is undeleted after its resources.
                oldVersionObject.setDeleted(false);
                trackedObjectDao.update(oldVersionObject, batchMode);
            }
            // Each existing resource is reported with no old id and the flags false, true, false,
            // which differ from the failure results built in the sync loop.
            existentResourceTrackedObjectsForLatestVersion.forEach(existentResourceTrackedObject ->
                cttObjectSynchronizationResults.add(
                    new CttObjectSynchronizationResult(
                        existentResourceTrackedObject.getId(),
                        null,
                        existentResourceTrackedObject.getName(),
                        existentResourceTrackedObject.getObjectType(),
                        existentResourceTrackedObject.getGroupId(),
                        false,
                        true,
                        false
                    )
                )
            );
        }

        // Preparation failures go last, after every successful or failed sync result.
        cttObjectSynchronizationResults.addAll(failedSynchronizationResults);

        return cttObjectSynchronizationResults;
    }

    /**
     * Prepares external configuration pairs for an iflow, restores the ones wrongly marked
     * deleted, syncs them and links them to the parent object. Sync results go into the caller's
     * list and preparation failures into the failure list.
     */
    private void prepareAndSyncExternalConfiguration(
        Agent agent,
        RegistryType registryType,
        ObjectVersionsPair newAndOldObjectState,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        boolean needToAddToExistedTrackedObjects,
        List<CttObjectSynchronizationResult> failedSynchronizationResults,
        ProductLicense productLicense,
        boolean batchMode
    ) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();

        List<ObjectVersionsPair> externalConfigurationsVersionPairList = cpiTrackedObjectTypeSynchronizationService.prepareCpiExternalConfigurationObjectsForSync(
            agent,
            newAndOldObjectState,
            failedSynchronizationResults
        );
        // A configuration is considered for restoration only when its parent iflow itself needs
        // restoring; each pair is then checked again on its own versions.
        if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            for (ObjectVersionsPair externalConfigurationObjectPair : externalConfigurationsVersionPairList) {
                TrackedObject oldExternalConfigurationObject = externalConfigurationObjectPair.getOldVersionObject();
                TrackedObject newExternalConfigurationObject = externalConfigurationObjectPair.getNewVersionObject();
                if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(
                    oldExternalConfigurationObject, newExternalConfigurationObject)) {
                    oldExternalConfigurationObject.setDeleted(false);
                    trackedObjectDao.update(oldExternalConfigurationObject, batchMode);
                }
            }
        }

        // These id lists are separate from the ones on the resource path, so configuration links
        // and resource links are added in two independent calls.
        List<String> insertedResourceIds = new ArrayList<>();
        List<String> existedResourceIds = new ArrayList<>();

        syncResourcesOrExternalConfiguration(
            agent,
            registryType,
            cttObjectSynchronizationResults,
            externalConfigurationsVersionPairList,
            insertedResourceIds,
            existedResourceIds,
            productLicense
        );

        addLinksBetweenObjectAndResources(
            newAndOldObjectState,
            needToAddToExistedTrackedObjects,
            insertedResourceIds,
            existedResourceIds,
            batchMode
        );
    }

    /**
     * needToAddToExistedTrackedObjects picks which side of the pair gets the links. True attaches
     * them to the old version object (second argument) and false to the new version object (first
     * argument); the other slot is null.
     */
    private void addLinksBetweenObjectAndResources(
        ObjectVersionsPair newAndOldObjectState,
        boolean needToAddToExistedTrackedObjects,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        boolean batchMode
    ) {
        // Link failures are logged and swallowed, so the sync results already collected are still
        // returned.
        try {
            if (needToAddToExistedTrackedObjects) {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    null,
                    newAndOldObjectState.getOldVersionObject(),
                    insertedResourceIds,
                    existedResourceIds,
                    batchMode
                );
            } else {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    newAndOldObjectState.getNewVersionObject(),
                    null,
                    insertedResourceIds,
                    existedResourceIds,
                    batchMode
                );
            }
        } catch (Exception ex) {
            // The message names the new version object even when the links were attached to the
            // old one.
            log.error(
                String.format(
                    "Error occurred while adding links between object %s and resources/CPI IFlow configurations. Cause: %s",
                    newAndOldObjectState.getNewVersionObject(),
                    ExceptionUtils.getRootCauseMessage(ex)
                ),
                ex
            );
        }
    }

    /**
     * Syncs each prepared pair on its own, so one failing pair does not stop the rest.
     */
    private void syncResourcesOrExternalConfiguration(
        Agent agent,
        RegistryType registryType,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<ObjectVersionsPair> preparedResources,
        List<String> insertedResourceIds,
        List<String> existedResourceIds, ProductLicense productLicense
    ) {
        for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
            try {
                // syncResource receives both id lists, which the callers later pass to the link
                // step.
                cttObjectSynchronizationResults.add(
                    cpiTrackedObjectSynchronizationService.syncResource(
                        resourceObjectVersionsPair,
                        insertedResourceIds,
                        existedResourceIds,
                        productLicense
                    )
                );
            } catch (Exception ex) {
                // Logged only at debug level; the failure reaches the caller through the result
                // added below.
                log.debug(
                    "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}",
                    resourceObjectVersionsPair.getNewVersionObject(),
                    resourceObjectVersionsPair.getOldVersionObject(),
                    registryType.getTitle(),
                    agent,
                    ex
                );

                // In the failure result, the sixth argument is true exactly when no old version
                // exists. The group id comes from the old version when present and otherwise from
                // the new one, and the root cause message is attached. For example, a pair with no
                // old version yields a null old id, the new object's group id and true in the
                // sixth slot.
                cttObjectSynchronizationResults.add(
                    new CttObjectSynchronizationResult(
                        resourceObjectVersionsPair.getNewVersionObject().getId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null ? null : resourceObjectVersionsPair.getOldVersionObject().getId(),
                        resourceObjectVersionsPair.getNewVersionObject().getName(),
                        resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
                        resourceObjectVersionsPair.getOldVersionObject() != null ? resourceObjectVersionsPair.getOldVersionObject().getGroupId() : resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null,
                        false,
                        true,
                        ExceptionUtils.getRootCauseMessage(ex)
                    )
                );
            }
        }
    }
}
