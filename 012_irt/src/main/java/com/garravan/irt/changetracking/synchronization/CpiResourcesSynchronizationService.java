/*
 * Synchronizes the resources and, for integration flows, the external configuration objects that
 * belong to one tracked CPI object, and gathers one synchronization result per handled sub-object.
 * The public entry point first handles external configuration when the type is CPI_IFLOW. It then
 * either prepares, syncs and links resources, or, when resource sync is off, reports the already
 * tracked resources of the old version and restores them if needed. Both sync paths share one loop
 * that records per-item failures instead of throwing, and one linking step that only logs its
 * errors. Failures reported during preparation are kept in a separate list and appended after
 * every other result.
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

@Slf4j
@Service
@RequiredArgsConstructor
public class CpiResourcesSynchronizationService {

    private final CpiTrackedObjectTypeSynchronizationService cpiTrackedObjectTypeSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    /**
     * Used only to persist deleted-flag resets when a CPI object and its sub-objects are restored.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final CpiObjectService cpiObjectService;

    /**
     * Returns successful and per-item failed sync results, then failures reported by preparation,
     * in that order. needToAddToExistedTrackedObjects decides whether links attach to the old or
     * the new version, and batchMode is forwarded to every DAO and service call that takes it.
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
        boolean rebuildLinksForcefully,
        boolean needToAddToExistedTrackedObjects,
        boolean batchMode
    ) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();

        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
        // Kept apart from the main list so that preparation failures end up after all sync results
        // when the two lists are joined at the end.
        List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();

        // Only integration flows get the external configuration pass; every other type goes
        // straight to the resource handling below.
        if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
            prepareAndSyncExternalConfiguration(
                agent,
                registryType,
                newAndOldObjectState,
                cttObjectSynchronizationResults,
                rebuildLinksForcefully,
                needToAddToExistedTrackedObjects,
                failedSynchronizationResults,
                productLicense,
                batchMode
            );
        }

        if (needToSynchronizeResources) {
            // The holder may be empty, in which case preparation receives a null object model
            // instead of failing here.
            LoadedCpiObjectResult loadedIntegrationFlowResult = loadedArtifactResultHolder.getItem();

            List<ObjectVersionsPair> preparedResources = cpiTrackedObjectTypeSynchronizationService.prepareCpiResourcesObjectsForSync(
                agent,
                newAndOldObjectState,
                loadedIntegrationFlowResult != null ? loadedIntegrationFlowResult.getCpiObjectModel() : null,
                failedSynchronizationResults,
                artifactReferencesThatShouldBeSynchronized
            );
            // The holder is emptied once its model has been handed to preparation, so the caller
            // sees null afterwards and a later call with the same holder passes a null model.
            loadedArtifactResultHolder.setItem(null);

            // Both lists start empty for each call and are given to every syncResource call, then
            // to linking, so links are built only from the resources handled in this call.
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
                newAndOldObjectState, needToAddToExistedTrackedObjects, rebuildLinksForcefully, insertedResourceIds, existedResourceIds, batchMode);
        } else {
            // With resource sync off, nothing is re-synced: the resources already tracked for the
            // old version are looked up and reported as they stand.
            List<TrackedObject> existentResourceTrackedObjectsForLatestVersion = cpiObjectService.getResourceTrackedObjects(
                oldVersionObject,
                true,
                batchMode
            );
            // When the parent object needs restoring, each of its tracked resources that is marked
            // deleted is undeleted and saved first, then the old version object itself is
            // undeleted and saved.
            if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
                existentResourceTrackedObjectsForLatestVersion.forEach(
                    existentResourceTrackedObject -> {
                        if (existentResourceTrackedObject.isDeleted()) {
                            existentResourceTrackedObject.setDeleted(false);
                            trackedObjectDao.update(existentResourceTrackedObject, batchMode);
                        }
                    }
                );
                oldVersionObject.setDeleted(false);
                trackedObjectDao.update(oldVersionObject, batchMode);
            }
            // Every looked-up resource gets a result with no second id and the flags false, true,
            // false, whether or not it was just restored.
            existentResourceTrackedObjectsForLatestVersion.forEach(
                existentResourceTrackedObject -> cttObjectSynchronizationResults.add(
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

        // For example, two synced resources plus one failure reported during preparation give
        // three results, with the preparation failure last.
        cttObjectSynchronizationResults.addAll(failedSynchronizationResults);

        return cttObjectSynchronizationResults;
    }

    /**
     * Prepares the external configuration pairs, restores deleted ones if needed, syncs them and
     * links them. Its preparation failures go into the shared failure list, and its sync results
     * go into the shared result list.
     */
    private void prepareAndSyncExternalConfiguration(
            Agent agent,
            RegistryType registryType,
            ObjectVersionsPair newAndOldObjectState,
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
            boolean rebuildLinksForcefully,
            boolean needToAddToExistedTrackedObjects,
            List<CttObjectSynchronizationResult> failedSynchronizationResults, ProductLicense productLicense, boolean batchMode) {
        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();
        List<ObjectVersionsPair> externalConfigurationsVersionPairList = cpiTrackedObjectTypeSynchronizationService.prepareCpiExternalConfigurationObjectsForSync(
            agent,
            newAndOldObjectState,
            failedSynchronizationResults
        );

        // Each configuration pair is checked for restoring only when the parent pair needs it, and
        // a configuration is undeleted only when its own pair also passes the same check.
        if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldVersionObject, newVersionObject)) {
            for (ObjectVersionsPair externalConfigurationObjectPair : externalConfigurationsVersionPairList) {
                TrackedObject oldExternalConfigurationObject = externalConfigurationObjectPair.getOldVersionObject();
                TrackedObject newExternalConfigurationObject = externalConfigurationObjectPair.getNewVersionObject();
                if (CpiTrackedObjectSynchronizationService.needToRestoreObjectWhichWasMarkedAsDeletedUnexpectedly(oldExternalConfigurationObject, newExternalConfigurationObject)) {
                    oldExternalConfigurationObject.setDeleted(false);
                    trackedObjectDao.update(oldExternalConfigurationObject, batchMode);
                }
            }
        }

        // These id lists are separate from the resource id lists in the caller, so configurations
        // and resources are linked in two independent calls.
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
            newAndOldObjectState, needToAddToExistedTrackedObjects, rebuildLinksForcefully, insertedResourceIds, existedResourceIds, batchMode);
    }

    /**
     * Links the object to the collected inserted and existing ids. Any exception is logged and
     * swallowed, so a linking failure never changes the returned results or stops the sync.
     */
    private void addLinksBetweenObjectAndResources(
        ObjectVersionsPair newAndOldObjectState,
        boolean needToAddToExistedTrackedObjects,
        boolean rebuildLinksForcefully,
        List<String> insertedResourceIds,
        List<String> existedResourceIds, boolean batchMode) {
        try {
            // Linking to existing objects passes the old version as the second argument with a
            // null first one. Otherwise the new version goes first and the second is null.
            if (needToAddToExistedTrackedObjects) {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    null,
                    newAndOldObjectState.getOldVersionObject(),
                    rebuildLinksForcefully,
                    insertedResourceIds, existedResourceIds,
                    batchMode
                );
            } else {
                cpiObjectService.addLinksBetweenObjectsAndResources(
                    newAndOldObjectState.getNewVersionObject(),
                    null,
                    rebuildLinksForcefully,
                    insertedResourceIds, existedResourceIds, batchMode
                );
            }
        } catch (Exception ex) {
            // The message always names the new version object, even when the links were being
            // added to the old one.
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
     * Syncs each prepared pair in turn and gives the shared id lists to every call. A failure on
     * one item is caught, so the remaining items are still processed.
     */
    private void syncResourcesOrExternalConfiguration(
        Agent agent,
        RegistryType registryType,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults,
        List<ObjectVersionsPair> preparedResources,
        List<String> insertedResourceIds,
        List<String> existedResourceIds,
        ProductLicense productLicense
    ) {
        for (ObjectVersionsPair resourceObjectVersionsPair : preparedResources) {
            try {
                cttObjectSynchronizationResults.add(
                    cpiTrackedObjectSynchronizationService.syncResource(
                        resourceObjectVersionsPair,
                        insertedResourceIds,
                        existedResourceIds,
                        productLicense
                    )
                );
            } catch (Exception ex) {
                // Logged only at debug level, because the failure is also recorded as a result
                // below.
                log.debug(
                    "Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: {}",
                    resourceObjectVersionsPair.getNewVersionObject(),
                    resourceObjectVersionsPair.getOldVersionObject(),
                    registryType.getTitle(),
                    agent,
                    ex
                );
                // The failure result uses the new version's id, name and type, and the old
                // version's id when there is one. The first flag is true exactly when there is no
                // old version, and the result carries the root cause message.
                cttObjectSynchronizationResults.add(
                    new CttObjectSynchronizationResult(
                        resourceObjectVersionsPair.getNewVersionObject().getId(),
                        resourceObjectVersionsPair.getOldVersionObject() == null ? null : resourceObjectVersionsPair.getOldVersionObject().getId(),
                        resourceObjectVersionsPair.getNewVersionObject().getName(),
                        resourceObjectVersionsPair.getNewVersionObject().getObjectType(),
                        resourceObjectVersionsPair.getOldVersionObject() != null ? resourceObjectVersionsPair.getOldVersionObject().getGroupId() :
                            resourceObjectVersionsPair.getNewVersionObject().getGroupId(),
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
