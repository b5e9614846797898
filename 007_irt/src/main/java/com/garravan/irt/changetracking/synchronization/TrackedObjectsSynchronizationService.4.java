package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.integration.cpi.entity.designtime_artifacts.ArtifactReference;
import com.garravan.integration.cpi.entity.runtime_artifacts.IntegrationContent;
import com.garravan.irt.changetracking.ApiHubObjectService;
import com.garravan.irt.changetracking.ApiManagementObjectsService;
import com.garravan.irt.changetracking.PiTpmObjectService;
import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.changetracking.synchronization.dto.ObjectTypeSynchronizationContext;
import com.garravan.irt.changetracking.taggingrule.TaggingService;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ApiProxyModel;
import com.garravan.irt.common.model.LoadedApiManagementObjectResult;
import com.garravan.irt.common.model.LoadedCpiObjectResult;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.util.Wrapper;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Header;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final ProTrackedObjectsService proTrackedObjectsService;
    private final PiTpmObjectService piTpmObjectService;
    private final CloudTpmTrackedObjectSynchronizationService cloudTpmTrackedObjectSynchronizationService;
    private final PartnerDirectoryTrackedObjectSynchronizationService partnerDirectoryTrackedObjectSynchronizationService;
    private final SecurityContentTrackedObjectSynchronizationService securityContentTrackedObjectSynchronizationService;
    private final ApiManagementTrackedObjectTypeSynchronizationService apiManagementTrackedObjectTypeSynchronizationService;
    private final ApiManagementTrackedObjectSynchronizationService apiManagementTrackedObjectSynchronizationService;
    private final ApiManagementObjectsService apiManagementObjectsService;
    private final ApiHubObjectService apiHubObjectService;
    private final ProTrackedObjectSynchronizationService proTrackedObjectSynchronizationService;
    private final CpiTrackedObjectSynchronizationService cpiTrackedObjectSynchronizationService;
    private final CpiResourcesSynchronizationService cpiResourcesSynchronizationService;
    private final HazelcastInstance hazelcastInstance;
    private final TaggingService taggingService;

    /**
     * Builds the PRO lookup from child id plus SWC id to the parent object. Other platforms get
     * null.
     */
    public Map<String, ProObject> buildChildIdAndSwcIdToParentObject(@Header("agent") Agent agent) {
        log.debug("#buildChildIdAndSwcIdToParentObject(Agent agent): {}", agent);
        // This stays null for every platform other than PRO, so later steps must accept a missing
        // map.
        Map<String, ProObject> childIdAndSwcIdToParentObject = null;

        if (Platform.PRO.equals(agent.getPlatform())) {
            childIdAndSwcIdToParentObject = proTrackedObjectsService.buildChildIdAndSwcIdToParentObject(agent);
        }

        return childIdAndSwcIdToParentObject;
    }

    /**
     * Collects the SAP objects to synchronize for one synchronization. The work runs through the
     * synchronization result held by SynchronizationProcessManager.
     */
    public Set<ProObject> getSapObjectsForSynchronization(@Header("synchronizationId") String synchronizationId,
                                                          @Header("registry") RegistryType registryType,
                                                          @Header("agent") Agent agent,
                                                          @Header("childIdAndSwcIdToParentObject") Map<String, ProObject> childIdAndSwcIdToParentObject,
                                                          @Header("swcIdsMapping") Map<String, LinkedHashSet<String>> swcIdsMapping) {

        log.debug("#getSapObjectsForSynchronization(String synchronizationId, RegistryType registryType, Agent agent, Map<String, ProObject> childIdAndSwcIdToParentObject, Map<String, LinkedHashSet<String>> swcIdsMapping): {}, {}, {}, {}, {}",
            synchronizationId, registryType, agent, CollectionUtils.size(childIdAndSwcIdToParentObject), CollectionUtils.size(swcIdsMapping));

        Set<ProObject> sapObjectsForSynchronization = new HashSet<>();

        // The set is filled inside the callback while the synchronization result lock is held,
        // waiting up to 5 minutes. If the lock isn't obtained, the set may be returned empty.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            cttSynchronizationResult -> collectSapObjectsForSynchronization(
                sapObjectsForSynchronization,
                childIdAndSwcIdToParentObject,
                swcIdsMapping,
                cttSynchronizationResult
            ),
            5, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while getting sap objects of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, registryType.getTitle(), agent),
            String.format("Interrupted exception occurred while getting sap objects of %s registry for synchronization %s. Agent: %s",
                registryType.getTitle(), synchronizationId, agent)
        );

        return sapObjectsForSynchronization;
    }

    /**
     * Synchronizes one old/new object pair for the given registry and records its results in the
     * shared Hazelcast multimap. Any exception becomes a failed result instead of being rethrown.
     */
    public void syncObjectVersion(
        @Header("synchronizationId") String synchronizationId,
        @Header("agent") Agent agent,
        @Header("registry") RegistryType registryType,
        @Header("objectType") TrackedObjectType objectType,
        @Header("git") Git git,
        @Header("productLicense") ProductLicense productLicense,
        @Header("objectTypeSynchronizationContext") ObjectTypeSynchronizationContext objectTypeSynchronizationContext,
        @Header("currentArtifactReferencesThatShouldBeSynchronized") Set<ArtifactReference> artifactReferencesThatShouldBeSynchronized,
        @Header("integrationRuntimeArtifacts") List<IntegrationContent> integrationRuntimeArtifacts,
        @Body ObjectVersionsPair newAndOldObjectState
    ) {
        log.debug("syncObjectVersion: agent: {}, registry type: {}, object type: {}, pair: {}",
            agent.getSystemId(), registryType, objectType, newAndOldObjectState);
        boolean batchMode = true;

        TrackedObject oldVersionObject = newAndOldObjectState.getOldVersionObject();
        TrackedObject newVersionObject = newAndOldObjectState.getNewVersionObject();
        // There is nothing to compare when both states are absent, so no result is recorded at
        // all.
        if (newVersionObject == null && oldVersionObject == null) {
            return;
        }
        long startTime = System.nanoTime();
        // Results are keyed by type because one object can produce results of several types, such
        // as an iFlow and its resources, or a proxy and its inner objects.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> cttObjectSynchronizationResultsMap = new HashMap<>();
        try {
            switch (registryType) {
                case INTEGRATION_DIRECTORY:
                case REPOSITORY:
                case IRT_REGISTRY:
                    cttObjectSynchronizationResultsMap.putAll(
                        proTrackedObjectSynchronizationService.syncProObject(
                            newAndOldObjectState,
                            getSynchronizationResult(synchronizationId),
                            objectTypeSynchronizationContext,
                            productLicense
                        )
                    );
                    break;
                case PI_TPM:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            piTpmObjectService.syncTpmObject(agent, newAndOldObjectState, productLicense)
                        )
                    );
                    break;
                case CLOUD_TPM:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            cloudTpmTrackedObjectSynchronizationService.syncTpmObject(newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true)
                        )
                    );
                    break;
                case PARTNER_DIRECTORY:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            partnerDirectoryTrackedObjectSynchronizationService.syncPartnerDirectoryObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true
                            )
                        )
                    );
                    break;
                case SECURITY_CONTENT:
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        Collections.singletonList(
                            securityContentTrackedObjectSynchronizationService.syncSecurityContentObject(
                                newAndOldObjectState,
                                getSynchronizationResult(synchronizationId),
                                productLicense,
                                agent,
                                true
                            )
                        )
                    );
                    break;
                case CLOUD_INTEGRATION: {
                    // The holder carries the artifact loaded by syncCpiObject into the resource
                    // step, so it isn't loaded twice.
                    Wrapper<LoadedCpiObjectResult> loadedArtifactResultHolder = new Wrapper<>();

                    IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance
                        .getMap("cttAgentSynchronizationResults");
                    // This is read from the shared Hazelcast map by synchronizationId and used for
                    // the forced flag and tagging rules. It is dereferenced without a null check,
                    // so the entry must exist for the whole synchronization.
                    CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(
                        cpiTrackedObjectSynchronizationService.syncCpiObject(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedArtifactResultHolder,
                            productLicense,
                            integrationRuntimeArtifacts
                        )
                    );
                    // Only CPI types that carry resources go through the resource step. Other CPI
                    // types just get the restore check.
                    if (TrackedObjectType.getCpiObjectWithResourcesTypes().contains(objectType)) {
                        // When versions are equal, the resources already tracked are linked to the
                        // existing objects instead of being stored as new ones.
                        boolean needToAddToExistedTrackedObjects = cttObjectSynchronizationResults.get(0).isVersionsAreEqual();
                        // Resources are re-synchronized when the main object changed, or when the
                        // synchronization is marked as forced even though versions match.
                        boolean needToSynchronizeResources = !cttObjectSynchronizationResults.get(0).isVersionsAreEqual() ||
                            synchronizationResult.isSynchronizeTrackedObjectsForcibly();
                        cttObjectSynchronizationResults.addAll(
                            cpiResourcesSynchronizationService.prepareAndSyncExternalConfigurationAndResources(
                                agent,
                                registryType,
                                objectType,
                                newAndOldObjectState,
                                productLicense,
                                loadedArtifactResultHolder,
                                artifactReferencesThatShouldBeSynchronized,
                                needToSynchronizeResources,
                                needToAddToExistedTrackedObjects,
                                true
                            )
                        );
                    } else {
                        cpiTrackedObjectSynchronizationService
                            .restoreObjectIfNeeded(oldVersionObject, newVersionObject, true);
                    }

                    // Tagging rules are evaluated on the new version only after the main object
                    // and its resources have been synchronized.
                    if (shouldEvaluateTaggingRulesForCpiMainObject(newAndOldObjectState, objectType, agent.getPlatform())) {
                        taggingService.evaluateTrackedObjectWithTaggingRules(newAndOldObjectState.getNewVersionObject(),
                            synchronizationResult.getTaggingRules(), true);
                    }
                    processCpiSynchronizationResult(agent, registryType, objectType, synchronizationId, cttObjectSynchronizationResults);

                    // Documentation is built after processCpiSynchronizationResult has handled
                    // this object's results.
                    buildIFlowDocumentationIfNecessary(
                        cttSynchronizationResultMap,
                        synchronizationResult,
                        synchronizationId,
                        agent,
                        git,
                        newAndOldObjectState,
                        objectType,
                        true
                    );
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );
                    break;
                }
                case API_MANAGEMENT: {
                    Wrapper<LoadedApiManagementObjectResult> loadedApiProxyResultHolder = new Wrapper<>();
                    CttObjectSynchronizationResult apiManagementSynchronizationResult =
                        apiManagementTrackedObjectSynchronizationService.syncApiManagementObjects(
                            synchronizationId,
                            agent,
                            git,
                            newAndOldObjectState,
                            loadedApiProxyResultHolder,
                            productLicense
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>(
                        Collections.singletonList(apiManagementSynchronizationResult)
                    );
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );

                    // This is captured before any inner object results are appended, so it
                    // reflects only the API proxy itself.
                    boolean needToAddToExistedTrackedObjects = apiManagementSynchronizationResult.isVersionsAreEqual();
                    List<CttObjectSynchronizationResult> failedSynchronizationResults = new ArrayList<>();
                    // Inner objects are handled only for API proxies. Other API Management types
                    // store the single top-level result.
                    if (TrackedObjectType.API_PROXY.equals(objectType)) {
                        // The proxy changed, so its inner objects are prepared from the freshly
                        // loaded model. If nothing was loaded, or the model isn't an
                        // ApiProxyModel, a null model is passed on.
                        if (!cttObjectSynchronizationResults.get(0).isVersionsAreEqual()) {

                            LoadedApiManagementObjectResult loadedApiProxyResult = loadedApiProxyResultHolder.getItem();
                            ApiProxyModel apiProxyModel = null;
                            if (loadedApiProxyResult != null && loadedApiProxyResult.getApiManagementObjectModel() instanceof ApiProxyModel) {
                                apiProxyModel = (ApiProxyModel) loadedApiProxyResult.getApiManagementObjectModel();
                            }

                            // Inner objects that fail to prepare are collected in
                            // failedSynchronizationResults instead of aborting the proxy.
                            List<ObjectVersionsPair> preparedApiProxyInnerObject = apiManagementTrackedObjectTypeSynchronizationService.prepareApiProxyInnerObjectsForSync(
                                agent,
                                newAndOldObjectState,
                                apiProxyModel,
                                failedSynchronizationResults
                            );

                            // clear unnecessary memory
                            loadedApiProxyResultHolder.setItem(null);

                            List<String> insertedResourceIds = new ArrayList<>();
                            List<String> existedResourceIds = new ArrayList<>();
                            syncApiProxyInnerObjects(
                                agent,
                                registryType,
                                cttObjectSynchronizationResults,
                                preparedApiProxyInnerObject,
                                insertedResourceIds,
                                existedResourceIds,
                                productLicense
                            );

                            apiManagementTrackedObjectSynchronizationService.addLinksBetweenApiProxyAndChildren(newAndOldObjectState,
                                needToAddToExistedTrackedObjects,
                                insertedResourceIds,
                                existedResourceIds);
                        } else {
                            // The proxy is unchanged, so the inner objects already tracked for its
                            // previous version are reported again instead of being
                            // re-synchronized.
                            List<TrackedObject> existentInnerTrackedObjectsForLatestApiProxyVersion =
                                apiManagementObjectsService.getInnerTrackedObjectsForApiProxy(agent, oldVersionObject, true);
                            existentInnerTrackedObjectsForLatestApiProxyVersion.forEach(existentInnerTrackedObject ->
                                cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                                    existentInnerTrackedObject.getId(),
                                    null,
                                    existentInnerTrackedObject.getName(),
                                    existentInnerTrackedObject.getObjectType(),
                                    existentInnerTrackedObject.getGroupId(),
                                    false,
                                    true,
                                    false
                                ))
                            );

                        }
                    }

                    // The grouping is built before failed results are appended, so
                    // processApiProxySyncResult only sees results that were produced by
                    // synchronization.
                    Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsForApiProxiesMap =
                        Utils.buildMultiValueMapFromList(
                            cttObjectSynchronizationResults,
                            CttObjectSynchronizationResult::getObjectType,
                            CttObjectSynchronizationResult::getSelf
                        );

                    // The shared synchronization result is updated under a lock, waiting up to 5
                    // minutes. The two messages are used when the wait times out or is
                    // interrupted.
                    synchronizationProcessManager.processSynchronizationResult(
                        synchronizationId,
                        cttSynchronizationResult -> processApiProxySyncResult(objectTypeToSyncResultsForApiProxiesMap, cttSynchronizationResult),
                        5, TimeUnit.MINUTES,
                        String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                            synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                        String.format("Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                            objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                    );

                    // Failed inner results are added only to the list that is stored in the
                    // multimap below.
                    cttObjectSynchronizationResults.addAll(failedSynchronizationResults);

                    break;
                }
                case API_HUB: {
                    Set<String> changedApiPackageNames;
                    // API packages are handled under the synchronization result lock and are
                    // passed a null name set. Other API Hub types are limited to the API package
                    // names in the synchronization filter.
                    if (TrackedObjectType.API_PACKAGE.equals(objectType)) {
                        changedApiPackageNames = null;
                        synchronizationProcessManager.processSynchronizationResult(
                            synchronizationId,
                            cttSynchronizationResult -> processApiPackageSyncResult(newAndOldObjectState, newVersionObject, oldVersionObject, cttSynchronizationResult),
                            5, TimeUnit.MINUTES,
                            String.format("Couldn't acquire a lock for synchronization result %s while preparing %s objects of %s registry for synchronization. Time elapsed. Agent: %s",
                                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent),
                            String.format("Interrupted exception occurred while preparing %s objects of %s registry for synchronization %s. Agent: %s",
                                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent)
                        );
                    } else {
                        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap = hazelcastInstance
                            .getMap("cttAgentSynchronizationResults");
                        CttSynchronizationResult synchronizationResult = cttSynchronizationResultMap.get(synchronizationId);
                        changedApiPackageNames = synchronizationResult
                            .getTrackedObjectsSynchronizationFilter()
                            .getTrackedObjectNames(TrackedObjectType.API_PACKAGE);
                    }

                    CttObjectSynchronizationResult cpiObjectSynchronizationResult =
                        apiHubObjectService.syncApiHubObject(
                            agent,
                            newAndOldObjectState,
                            productLicense,
                            changedApiPackageNames
                        );

                    List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
                    cttObjectSynchronizationResults.add(cpiObjectSynchronizationResult);
                    cttObjectSynchronizationResultsMap.put(
                        objectType,
                        cttObjectSynchronizationResults
                    );
                    break;
                }
                // This exception is caught by the catch below. An unexpected registry type
                // therefore ends up as a failed result stored under objectType rather than
                // escaping the route.
                default:
                    throw new IllegalArgumentException("Unexpected registry type " + registryType.name());
            }
        } catch (Exception ex) {
            // The exception is the extra last argument with no placeholder, so SLF4J logs its
            // stack trace after the message.
            log.error("Couldn't synchronize object {} (new version), {} (old version) of {} registry, agent: {}. Cause: ",
                newVersionObject, oldVersionObject, registryType.getTitle(), agent, ex);
            String name;
            String groupId;
            if (oldVersionObject != null) {
                name = oldVersionObject.getName();
                groupId = oldVersionObject.getGroupId();
            } else {
                // newVersionObject is non-null here, because the method returned early when both
                // versions were null.
                name = newVersionObject.getName();
                groupId = newVersionObject.getGroupId();
            }
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = new ArrayList<>();
            // The "new" flag is true only when there was no old version, so a failed first-time
            // sync still counts as a creation attempt.
            cttObjectSynchronizationResults.add(new CttObjectSynchronizationResult(
                newVersionObject != null ? newVersionObject.getId() : null,
                oldVersionObject != null ? oldVersionObject.getId() : null,
                name,
                objectType,
                groupId,
                oldVersionObject == null,
                false,
                true,
                ExceptionUtils.getRootCauseMessage(ex)
            ));

            // An iFlow failure also produces failed entries for its resources, so they don't
            // silently disappear from the synchronization report.
            if (TrackedObjectType.CPI_IFLOW.equals(objectType)) {
                cttObjectSynchronizationResults.addAll(
                    cpiTrackedObjectSynchronizationService.createFailedSynchronizationResultsForIFlowResources(agent, newAndOldObjectState, ex)
                );
            }
            cttObjectSynchronizationResultsMap.put(
                objectType,
                cttObjectSynchronizationResults
            );
        }
        // One elapsed time is measured for the whole call and stamped on every result stored under
        // objectType. For example, an iFlow with 4 resource results taking 2,000,000,000 ns gives
        // all 5 results 2,000,000,000, not a per-object share. Results of other types in the map
        // don't get it.
        long processingTime = System.nanoTime() - startTime;
        // Every branch is expected to leave an entry under objectType itself. PRO registries add
        // whatever syncProObject returns via putAll, so that result must include objectType as a
        // key, or get returns null here.
        for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResultsMap.get(objectType)) {
            cttObjectSynchronizationResult.setProcessingTime(processingTime);
        }
        // Results for all objects of one synchronization and type collect under one key.
        // MultiMap.put adds values rather than replacing them, so concurrent calls for different
        // objects all contribute.
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMultiMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        for (Map.Entry<TrackedObjectType, List<CttObjectSynchronizationResult>> entry : cttObjectSynchronizationResultsMap.entrySet()) {
            TrackedObjectType trackedObjectType = entry.getKey();
            List<CttObjectSynchronizationResult> cttObjectSynchronizationResults = entry.getValue();
            for (CttObjectSynchronizationResult cttObjectSynchronizationResult : cttObjectSynchronizationResults) {
                cttObjectSynchronizationResultsMultiMap.put(
                    buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, trackedObjectType),
                    cttObjectSynchronizationResult
                );
            }
        }
    }

}
