package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.ProTrackedObjectsService;
import com.garravan.irt.common.dto.synchronization.ApiHubTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationStage;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.AgentMapper;
import com.garravan.irt.pro.simplequery.dto.ESRepositoryObject;
import com.garravan.irt.pro.simplequery.dto.ProObject;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import com.hazelcast.multimap.MultiMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsSynchronizationService.class);

    private final ProTrackedObjectsService proTrackedObjectsService;
    private final AgentMapper agentMapper;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;

    /**
     * Adds, for each CPI resource type present, the number of results that did not fail to that
     * type's running total. For example, 5 results with 2 failed add 3.
     */
    private static void addCpiResourceCounts(
            Map<TrackedObjectType, List<CpiObjectSynchronizationResult>> objectTypeToSyncResultsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        List<TrackedObjectType> resourceTypes = TrackedObjectType.getCpiResourceTypes();
        for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsMap.keySet()) {
            if (resourceTypes.contains(trackedObjectType)) {
                CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                int countOfNonFailedResults = (int) objectTypeToSyncResultsMap.get(trackedObjectType).stream()
                        .filter(cpiObjectSynchronizationResult -> !cpiObjectSynchronizationResult.isSynchronizationFailed())
                        .count();
                resultItem.setCountTotal(countOfNonFailedResults + resultItem.getCountTotal());
            }
        }
    }

    /**
     * Starts the head of the agent's waiting queue, if there is one. It is removed and its attempt
     * count raised before the shortened queue is written back, so the map no longer lists the
     * request that is being sent. Does nothing on a null or empty queue.
     */
    private void sendNextWaitingSynchronization(
            Agent agent,
            List<CttSynchronizationResult> cttSynchronizationResultsInWaitingQueue,
            IMap<String, List<CttSynchronizationResult>> synchronizedMap
    ) {
        if (CollectionUtils.isNotEmpty(cttSynchronizationResultsInWaitingQueue)) {
            CttSynchronizationResult cttSynchronizationResultInWaitingQueue = cttSynchronizationResultsInWaitingQueue.remove(0);
            cttSynchronizationResultInWaitingQueue.incSynchronizationAttemptsNumber();
            synchronizedMap.put(agent.getId(), cttSynchronizationResultsInWaitingQueue);

            // The join route reads these headers, so the keys must match what that route expects.
            Map<String, Object> headers = new HashMap<>();
            headers.put("synchronizationId", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
            headers.put("updatedAgentObjectTypeToLastChangeDateEntries", cttSynchronizationResultInWaitingQueue.getUpdatedAgentObjectTypeToLastChangeDateEntries());
            headers.put("agent", agent);
            headers.put("synchronizedRegistries", cttSynchronizationResultInWaitingQueue.getSynchronizedRegistries());
            log.debug("Sending CttSynchronizationResult {} to CTT_JOIN_SYNCHRONIZATION_ROUTE", cttSynchronizationResultInWaitingQueue);
            producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_JOIN_SYNCHRONIZATION_ROUTE.sourceChannel, cttSynchronizationResultInWaitingQueue, headers);
        }
    }

    /**
     * Applies per-type last-change dates and clears the forced-sync flag on the agent. The agent
     * is serialized and saved only when one of these changed anything. Then the result and each of
     * its items are marked finished.
     */
    private void finishSynchronizationResult(Agent agent, CttSynchronizationResult synchronizationResult) {
        boolean needToUpdateAgent = false;
        if (!synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().isEmpty()) {
            // Keys are stored as enum constant names, so TrackedObjectType.valueOf throws on any
            // key that is not a constant name.
            synchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().forEach((objectType, lastChangeDateValue) ->
                    agent.getDeserializedAdditionalData().updateLastChangeDateByObjectType(TrackedObjectType.valueOf(objectType), lastChangeDateValue));
            needToUpdateAgent = true;
        }
        if (agent.getDeserializedAdditionalData().isSynchronizeTrackedObjectsForcibly()) {
            agent.getDeserializedAdditionalData().setSynchronizeTrackedObjectsForcibly(false);
            needToUpdateAgent = true;
        }

        if (needToUpdateAgent) {
            agent.serializeAdditionalData();
            agentMapper.update(agent);
        }
        for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
            resultItem.setSynchronizationFinished(true);
        }
        synchronizationResult.setSynchronizationFinished(true);
        synchronizationResult.setStage(CttSynchronizationStage.SYNCHRONIZATION_FINISHED);
        synchronizationResult.setEndTime(System.nanoTime());
        // Both times come from System.nanoTime, so the duration is in nanoseconds and only means
        // something when start time was set the same way.
        synchronizationResult.setDuration(synchronizationResult.getEndTime() - synchronizationResult.getStartTime());
    }

    private static void markSynchronizationFailed(
            Exception thrownException,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.setSynchronizationFailed(true);
        // Stores the root cause message so the error shown is the innermost one, not a wrapper's.
        cttSynchronizationResult.setErrorMessage(ExceptionUtils.getRootCauseMessage(thrownException));
    }

    private static void markObjectTypeSynchronizationFailed(
            TrackedObjectType objectType,
            Exception thrownException,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem failedCttSynchronizationResultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        failedCttSynchronizationResultItem.setSynchronizationFinished(true);
        failedCttSynchronizationResultItem.setSynchronizationFailed(true);
        // This uses the exception's own message, not the root cause as above, and it can be null.
        failedCttSynchronizationResultItem.setErrorMessage(thrownException.getMessage());
    }

    /**
     * Merges a finished batch of items for one type and removes its per-object results from the
     * multimap. For a parent type, the child type's entry under the same synchronization id is
     * removed as well. The removed names are added to the already-synchronized set only when the
     * caller tracks that type.
     */
    private void mergeSynchronizationResultItemSynchronized(
            TrackedObjectType objectType,
            List<CttSynchronizationResultItem> resultItems,
            String synchronizationId,
            Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        mergeSynchronizationResultItemToSynchronizationResult(cttSynchronizationResult, objectType, resultItems);
        MultiMap<String, CttObjectSynchronizationResult> cttObjectSynchronizationResultsMap = hazelcastInstance.getMultiMap("cttObjectSynchronizationResults");
        Collection<CttObjectSynchronizationResult> objectSynchronizationResults = cttObjectSynchronizationResultsMap.remove(
                buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, objectType)
        );
        if (TrackedObjectType.getParentObjectTypes().contains(objectType)) {
            cttObjectSynchronizationResultsMap.remove(buildSynchronizationIdAndTrackedObjectTypeNameKey(synchronizationId, TrackedObjectType.getChildTypeByParentType(objectType)));
        }
        if (objectTypeToAlreadySynchronizedObjectNamesMap != null && objectTypeToAlreadySynchronizedObjectNamesMap.containsKey(objectType)) {
            // Only results whose own type equals objectType count. Results of other types kept
            // under the same key are left out.
            objectTypeToAlreadySynchronizedObjectNamesMap.get(objectType).addAll(
                    objectSynchronizationResults.stream()
                            .filter(
                                    cttObjectSynchronizationResult -> objectType.equals(cttObjectSynchronizationResult.getObjectType())
                            )
                            .map(CttObjectSynchronizationResult::getTrackedObjectName).collect(Collectors.toSet())
            );
        }
    }

    private static void addLinkingObjectsWarnings(
            List<String> linkingObjectsWarnings,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.getSynchronizationWarnings().addAll(linkingObjectsWarnings);
    }

    private static void enrichSynchronizationResultCounts(
            int countOfAllActiveObjectsConst,
            Map updatedAgentObjectTypeToLastChangeDateEntries,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.setCountOfAllObjects(countOfAllActiveObjectsConst);
        cttSynchronizationResult.getUpdatedAgentObjectTypeToLastChangeDateEntries().putAll(updatedAgentObjectTypeToLastChangeDateEntries);
    }

    private static void addObjectTypesToSynchronize(
            List<TrackedObjectType> objectTypesWithShouldBeSynchronizedAdditionally,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // Types whose title is already a key in the result are filtered out, so existing items are
        // not added again.
        Set<TrackedObjectType> additionalObjectTypes = objectTypesWithShouldBeSynchronizedAdditionally.stream()
                .filter(
                        objectType -> !cttSynchronizationResult.getObjectsInfo().containsKey(objectType.getTitle())
                )
                .collect(Collectors.toSet());
        CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
    }

    private static void setApiPackageNameFromVersion(
            ObjectVersionsPair newAndOldObjectState,
            TrackedObject newVersionObject,
            TrackedObject oldVersionObject,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        // Records the package name only when the object changed. It prefers the new version's name
        // and falls back to the old one, for example after a deletion. The cast assumes the filter
        // is an API hub filter.
        if (!ObjectVersionsPair.Type.OBJECT_IS_NOT_UPDATED.equals(newAndOldObjectState.getType())) {
            ((ApiHubTrackedObjectsSynchronizationFilter) cttSynchronizationResult.getTrackedObjectsSynchronizationFilter()).setApiPackageName(
                    newVersionObject != null ? newVersionObject.getName() : oldVersionObject.getName()
            );
        }
    }

    /**
     * Adds the full list size per API management resource type, failed entries included, unlike
     * the CPI count.
     */
    private static void addApiManagementResourceCounts(
            Map<TrackedObjectType, ? extends List<?>> objectTypeToSyncResultsForApiProxiesMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        List<TrackedObjectType> resourceTypes = TrackedObjectType.getApiManagementResourceObjectTypes();
        for (TrackedObjectType trackedObjectType : objectTypeToSyncResultsForApiProxiesMap.keySet()) {
            if (resourceTypes.contains(trackedObjectType)) {
                CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(trackedObjectType);
                resultItem.setCountTotal(objectTypeToSyncResultsForApiProxiesMap.get(trackedObjectType).size() + resultItem.getCountTotal());
            }
        }
    }

    private void collectSapObjectsForSynchronization(
            Set<ProObject> sapObjectsForSynchronization,
            Map childIdAndSwcIdToParentObject,
            Map swcIdsMapping,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        sapObjectsForSynchronization.addAll(
                proTrackedObjectsService.findSapObjectsForSynchronization(
                        childIdAndSwcIdToParentObject,
                        swcIdsMapping,
                        cttSynchronizationResult
                )
        );
        // Resets the linked-object set once those objects have been collected, so the next pass
        // starts empty.
        cttSynchronizationResult.setLinkedObjectsToSynchronize(new HashSet<>());
    }

    private static void prepareSapObjectResult(
            TrackedObjectType objectType,
            ObjectVersionsPair preparedObject,
            ProObject proObjectToSynchronize,
            Set<ProObject> linkedObjectsToSynchronize,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        // A pair with neither version does not count toward the total. The object's id is still
        // marked processed.
        if (preparedObject.getNewVersionObject() != null || preparedObject.getOldVersionObject() != null) {
            resultItem.incTotal();
        }
        cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().add(proObjectToSynchronize.getIdAndSwcId());
        // Linked objects already processed are skipped, so each id-and-SWC pair is queued at most
        // once.
        for (ProObject proObject : linkedObjectsToSynchronize) {
            if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
            }
        }
    }

    /**
     * A zero count marks the type finished at once, since no per-object result will arrive to
     * finish it.
     */
    private static void prepareNonSapObjectsResult(
            TrackedObjectType objectType,
            int processedObjectsCount,
            Set<ProObject> linkedObjectsToSynchronize,
            Set<String> processedExternalObjectAndSwcIds,
            Map<String, List<ProObject>> duplicateProObjectsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        resultItem.setCountTotal(processedObjectsCount);
        if (processedObjectsCount == 0) {
            resultItem.setSynchronizationFinished(true);
        }
        // Duplicate warnings are added only inside this branch, so they appear only when there are
        // linked objects or processed ids.
        if (CollectionUtils.isNotEmpty(linkedObjectsToSynchronize) || CollectionUtils.isNotEmpty(processedExternalObjectAndSwcIds)) {
            cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().addAll(processedExternalObjectAndSwcIds);
            for (ProObject proObject : linkedObjectsToSynchronize) {
                if (!cttSynchronizationResult.getProcessedExternalObjectAndSwcIds().contains(proObject.getIdAndSwcId())) {
                    cttSynchronizationResult.getLinkedObjectsToSynchronize().add((ESRepositoryObject) proObject);
                }
            }
            for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                // All entries in a duplicate group share id, name and namespace, so the first one
                // supplies them. Each entry then adds its SWC name and version. The group must not
                // be empty.
                ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                cttSynchronizationResult.getSynchronizationWarnings().add(
                        String.format(
                                "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization " +
                                        "in software components: %s. " +
                                        "These objects were skipped during synchronization.",
                                esRepositoryObject.getObjectType(),
                                esRepositoryObject.getId(),
                                esRepositoryObject.getName(),
                                esRepositoryObject.getNameSpace(),
                                StringUtils.join(
                                        Utils.getValuesList(
                                                proObjects,
                                                proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())
                                        ),
                                        ", "
                                )
                        )
                );
            }
        }
    }

    private static void prepareObjectsResult(
            TrackedObjectType objectType,
            int processedObjectsCount,
            RegistryType registryType,
            Map<String, List<ProObject>> duplicateProObjectsMap,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResultItem resultItem = cttSynchronizationResult.getObjectInfoByObjectType(objectType);
        resultItem.setCountTotal(processedObjectsCount);
        if (processedObjectsCount == 0) {
            resultItem.setSynchronizationFinished(true);
        }
        // Duplicate warnings apply only to the repository registry.
        if (RegistryType.REPOSITORY.equals(registryType)) {
            for (List<ProObject> proObjects : duplicateProObjectsMap.values()) {
                ESRepositoryObject esRepositoryObject = (ESRepositoryObject) proObjects.get(0);
                cttSynchronizationResult.getSynchronizationWarnings().add(
                        String.format(
                                "Duplicated objects of type %s with object id: %s, name: %s, namespace: %s were found during synchronization " +
                                        "in software components: %s. " +
                                        "These objects were skipped during synchronization.",
                                esRepositoryObject.getObjectType(),
                                esRepositoryObject.getId(),
                                esRepositoryObject.getName(),
                                esRepositoryObject.getNameSpace(),
                                StringUtils.join(
                                        Utils.getValuesList(
                                                proObjects,
                                                proObject -> String.format("%s (%s)", proObject.getSWCName(), proObject.getSWCVersionId())
                                        ),
                                        ", "
                                )
                        )
                );
            }
        }
    }

    private static void addAdditionalObjectTypesToResult(
            Set<TrackedObjectType> additionalObjectTypes,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        CttSynchronizationResult.addObjectTypes(cttSynchronizationResult, additionalObjectTypes);
    }

    private static void setResultStage(
            CttSynchronizationStage synchronizationStage,
            CttSynchronizationResult cttSynchronizationResult
    ) {
        cttSynchronizationResult.setStage(synchronizationStage);
    }

    private CttSynchronizationResult joinWaitingQueue(
            CttSynchronizationResult newCttSynchronizationResult,
            String agentId,
            List<CttSynchronizationResult> cttSynchronizationResults,
            IMap<String, List<CttSynchronizationResult>> synchronizedMap
    ) {
        // An empty or absent queue skips the coverage scan and makes the new request the only
        // entry, creating the list when the map held none.
        if (CollectionUtils.isEmpty(cttSynchronizationResults)) {
            if (cttSynchronizationResults == null) {
                cttSynchronizationResults = new ArrayList<>();
            }
            newCttSynchronizationResult.setStage(CttSynchronizationStage.ADDED_TO_WAITING_QUEUE);
            log.debug("Adding CTT synchronization to cttSynchronizationWaitingQueue {}", newCttSynchronizationResult.getSynchronizationResultId());
            cttSynchronizationResults.add(newCttSynchronizationResult);
            synchronizedMap.put(agentId, cttSynchronizationResults);
            return newCttSynchronizationResult;
        }
        // The first queued request that covers the new one wins. The queue is still put back so
        // the map keeps the current list.
        for (CttSynchronizationResult cttSynchronizationResultInWaitingQueue : cttSynchronizationResults) {
            log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
            if (newCttSynchronizationResult.isCoveredBy(cttSynchronizationResultInWaitingQueue)) {
                newCttSynchronizationResult.setStage(CttSynchronizationStage.COVERED_BY_ANOTHER_WAITING_SYNCHRONIZATION);
                newCttSynchronizationResult.setSynchronizationResultId(
                        cttSynchronizationResultInWaitingQueue.getSynchronizationResultId()
                );
                mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, cttSynchronizationResultInWaitingQueue);
                synchronizedMap.put(agentId, cttSynchronizationResults);
                log.debug("newCttSynchronizationResult is covered by request from the waiting queue {}", cttSynchronizationResultInWaitingQueue.getSynchronizationResultId());
                return newCttSynchronizationResult;
            }
        }
        // Nothing in the queue covers the request, so it goes to the end and keeps its own id.
        newCttSynchronizationResult.setStage(CttSynchronizationStage.ADDED_TO_WAITING_QUEUE);
        log.debug("newCttSynchronizationResult is not covered by any request from the waiting queue");
        cttSynchronizationResults.add(newCttSynchronizationResult);
        synchronizedMap.put(agentId, cttSynchronizationResults);
        return newCttSynchronizationResult;
    }

    // Returns null when the new request can neither start nor join the running synchronization
    private CttSynchronizationResult joinRunningSynchronization(
            CttSynchronizationResult newCttSynchronizationResult,
            String synchronizationId,
            CttSynchronizationResult existentCttSynchronizationResult,
            IMap<String, CttSynchronizationResult> synchronizedMap
    ) {
        // With no running synchronization stored under this id, the new request becomes the
        // running one and is ready to start.
        if (existentCttSynchronizationResult == null) {
            newCttSynchronizationResult.setStage(CttSynchronizationStage.READY_TO_START);
            log.debug("Adding CTT synchronization to cttAgentSynchronizationResultsMap {}", newCttSynchronizationResult.getSynchronizationResultId());
            synchronizedMap.put(synchronizationId, newCttSynchronizationResult);
            return newCttSynchronizationResult;
        }

        log.debug("check if {} is covered by \n {}", newCttSynchronizationResult, existentCttSynchronizationResult);
        // A request flagged not to join another never takes over the running id, even when
        // covered. It falls through to the null return, like an uncovered request.
        if (!newCttSynchronizationResult.isDontJoinAnotherSynchronizationRequest() && newCttSynchronizationResult.isCoveredBy(existentCttSynchronizationResult)) {
            newCttSynchronizationResult.setStage(CttSynchronizationStage.COVERED_BY_ANOTHER_RUNNING_SYNCHRONIZATION);
            newCttSynchronizationResult.setSynchronizationResultId(
                    existentCttSynchronizationResult.getSynchronizationResultId()
            );
            mergeEventHeadersForDestinationRoute(newCttSynchronizationResult, existentCttSynchronizationResult);
            // The running result is written back after the header merge so that what it gained is
            // kept in the map.
            synchronizedMap.put(synchronizationId, existentCttSynchronizationResult);
            log.debug("newCttSynchronizationResult is covered by request with id {}", existentCttSynchronizationResult.getSynchronizationResultId());
            return newCttSynchronizationResult;
        }
        log.debug("newCttSynchronizationResult is not covered by any request which is in progress");
        return null;
    }

    /**
     * Keeps at most one synchronization id per agent. The new request's id is registered only when
     * the agent has none, otherwise the existing id is returned and the new id is not stored.
     */
    private static String getOrRegisterSynchronizationId(
            Agent agent,
            CttSynchronizationResult newCttSynchronizationResult,
            String agentId,
            String existingSynchronizationId,
            IMap<String, String> synchronizedMap
    ) {
        if (existingSynchronizationId == null) {
            log.debug("synchronizationId is not found for agent {}. So new CttSynchronizationResult will be registered", agent.getSystemId());
            String newSynchronizationId = newCttSynchronizationResult.getSynchronizationResultId();
            synchronizedMap.put(agentId, newSynchronizationId);
            return newSynchronizationId;
        }
        return existingSynchronizationId;
    }
}
