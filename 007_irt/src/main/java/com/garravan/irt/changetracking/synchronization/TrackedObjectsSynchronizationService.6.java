package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationsRequest;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.TrackedObjectToTrackedObjectLink;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.license.ProductLicense;
import com.garravan.irt.service.GitIntegrationService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import lombok.RequiredArgsConstructor;
import org.apache.camel.Body;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.eclipse.jgit.api.Git;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service, that is responsible for agent synchronization procedure.
 * It represents routes of synchronization.
 */
@Service
@RequiredArgsConstructor
public class TrackedObjectsSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsSynchronizationService.class);

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final CloudTpmTrackedObjectsLinkingService cloudTpmTrackedObjectsLinkingService;
    private final PartnerDirectoryTrackedObjectsLinkingService partnerDirectoryTrackedObjectsLinkingService;
    private final SecurityContentTrackedObjectsLinkingService securityContentTrackedObjectsLinkingService;
    private final CpiObjectService cpiObjectService;
    private final ApiManagementTrackedObjectsLinkingService apiManagementTrackedObjectsLinkingService;
    private final ApiHubTrackedObjectsLinkingService apiHubTrackedObjectsLinkingService;
    private final TrackedObjectsMapper batchTrackedObjectMapper;
    private final ProTrackedObjectsLinkingService proTrackedObjectsLinkingService;
    private final CpiTrackedObjectsLinkingService cpiTrackedObjectsLinkingService;
    private final GitIntegrationService gitIntegrationService;
    private final CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportMapper batchTransportMapper;
    private final TransportDao transportDao;
    private final HazelcastInstance hazelcastInstance;
    private final ProducerTemplate producerTemplate;
    private final Boolean gitSuppressErrorsDuringSynchronization;
    
    /**
     * Method, which pushes actual code state to Git repository.
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void pushChangesToGit(@Header("synchronizationId") String synchronizationId,
                                 @Header("git") Git git,
                                 @Header("agent") Agent agent) {
        // Git pushing applies only to CPI and API Management agents. Every other platform returns
        // here without touching the repository or the synchronization result.
        if (!Platform.CPI.equals(agent.getPlatform()) && !Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            return;
        }
        try {
            // A null Git header means no repository is configured for this run, so nothing is
            // committed. This return sits inside the try block but throws nothing, so no warning
            // is recorded.
            if (git == null) {
                return;
            }
            // Each of the three files is updated only when the agent's matching flag is set. This
            // runs before the status check, so any changes it makes are counted as uncommitted and
            // get committed in the same push.
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateBuildGradleAutomatically(), "build-irt.gradle", "build.gradle");
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateSettingsGradleAutomatically(), "settings-irt.gradle", "settings.gradle");
            updateNeededFileAutomaticallyIfNecessary(git, agent.getDeserializedAdditionalData().isUpdateGitIgnoreAutomatically(), ".gitignore-irt", ".gitignore");
            Set<String> uncommittedChanges = git.status().call().getUncommittedChanges();
            // An empty status means the run changed nothing, so no empty commit is created and no
            // push is attempted.
            if (uncommittedChanges.isEmpty()) {
                log.debug("there is no uncommitted changes");
                return;
            }
            IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
            // The result is read from the shared Hazelcast map without taking the lock, and only
            // its flags are used. If no entry exists for this id, the next line throws, and the
            // catch block below handles it like any other Git failure.
            CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
            String commitMessage;
            if (synchronizationResult.isInitializeGitRepository()) {
                commitMessage = "Initialize or update Git repository";
            } else {
                Set<String> changedObjects = new HashSet<>();
                if (Platform.CPI.equals(agent.getPlatform())) {
                    for (String uncommittedFileName : uncommittedChanges) {
                        // Only paths with at least two slashes name an object. Files at the
                        // repository root, or one level down, never appear in the commit message.
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            // For CPI the object name is the second path segment. For example,
                            // "a/MyFlow/src/x.xml" yields "MyFlow", and several files of one
                            // object collapse into a single entry because the set removes
                            // duplicates.
                            changedObjects.add(StringUtils.substringBetween(uncommittedFileName, "/", "/"));
                        }
                    }
                } else {
                    for (String uncommittedFileName : uncommittedChanges) {
                        if (StringUtils.countMatches(uncommittedFileName, "/") >= 2) {
                            // For API Management the object name is the first path segment. For
                            // example, "MyProxy/policies/p.xml" yields "MyProxy".
                            changedObjects.add(StringUtils.substringBefore(uncommittedFileName, "/"));
                        }
                    }
                }
                // The names are joined with a comma and a newline. If changed files exist but none
                // is deep enough, the list after the colon is empty.
                commitMessage = String.format("The following objects were updated: %s", StringUtils.join(changedObjects, ",\n"));
            }
            gitIntegrationService.commitAndPush(git, agent, commitMessage);
        } catch (Exception ex) {
            String errorMessage = "Can't push changes to git:";
            log.error(errorMessage, ex);
            synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            // This is a Boolean wrapper, so a null value here throws a NullPointerException from
            // inside the catch block.
            if (!gitSuppressErrorsDuringSynchronization) {
                throw new ApplicationException(errorMessage, ex);
            }
        }
    }
            
    /**
     * Method, that enriches some data in synchronization result.
     *
     * @param synchronizationId                          - id of current synchronization
     * @param agent                                      - current agent
     * @param updatedAgentObjectTypeToLastChangeDateEntries - map of tracked object type to last change date
     */
    public void enrichSyncResult(@Header("synchronizationId") String synchronizationId,
                                 @Header("agent") Agent agent,
                                 @Header("updatedAgentObjectTypeToLastChangeDateEntries") Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries) {
        log.debug("#enrichSyncResult(String synchronizationId, Agent agent, Map<String, String> updatedAgentObjectTypeToLastChangeDateEntries): {}, {}, {}", synchronizationId, agent, updatedAgentObjectTypeToLastChangeDateEntries);
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        // The active-object count is the sum of getCountTotal over all object types. For example,
        // types with totals 3 and 5 give 8.
        int countOfAllActiveObjects = 0;
        for (CttSynchronizationResultItem cttSynchronizationResultItem : synchronizationResult.getObjectsInfo().values()) {
            countOfAllActiveObjects += cttSynchronizationResultItem.getCountTotal();
        }
        // This copy is effectively final so the lambda can capture it. The loop variable above is
        // reassigned and therefore cannot be captured.
        int countOfAllActiveObjectsConst = countOfAllActiveObjects;
        // The result is modified only through the manager's locked callback. If the lock is not
        // obtained within 5 minutes, or the wait is interrupted, the matching message below is
        // used.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            result -> _lambda$enrichSyncResult$18(countOfAllActiveObjectsConst, updatedAgentObjectTypeToLastChangeDateEntries, result),
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while enriching result. Time elapsed. Agent: %s", synchronizationId, agent),
            String.format("Interrupted exception occurred while enriching synchronization result %s. Agent: %s", synchronizationId, agent)
        );
    }
            
    /**
     * Method for checking of not synchronized transport items on platforms
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void checkNotSynchronizedTransportItems(@Header("synchronizationId") String synchronizationId,
                                                   @Header("agent") Agent agent) {
        log.debug("#checkNotSynchronizedTransportItems(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // These transport items have no tracked object yet. Each one is resolved through its
        // source transport item, then through the tracked object that the source item points to.
        List<TransportItem> notSynchronizedTransportItems = batchTransportMapper.getTransportItemsNotHavingTrackedObjectIdByAgentId(agent.getId());
        // This check covers both a null and an empty list, so both skip the lookups below.
        if (CollectionUtils.isEmpty(notSynchronizedTransportItems)) {
            log.debug("Not synchronized transport items were not found for agent {}", agent.getSystemId());
            return;
        }

        // Target item ids are mapped to source item ids. Several targets can share one source,
        // which the set on the next line reduces to a single entry.
        Map<String, String> targetTransportItemToSourceTransportItemMap = Utils.buildMapFromList(notSynchronizedTransportItems, AbstractEntity::getId, TransportItem::getSourceTransportItemId);

        Set<String> sourceTransportItemIds = new HashSet<>(targetTransportItemToSourceTransportItemMap.values());
        // Source items that are not found drop out of this map. Their targets then reach the
        // per-item step with a null object type.
        List<TransportItem> sourceTransportItems = transportDao.getTransportItemsByIds(new ArrayList<>(sourceTransportItemIds), true);
        Map<String, String> sourceTransportItemIdToTrackedObjectIdMap = Utils.buildMapFromList(sourceTransportItems, AbstractEntity::getId, TransportItem::getTrackedObjectId);

        Set<String> trackedObjectIds = new HashSet<>(sourceTransportItemIdToTrackedObjectIdMap.values());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        Map<String, TrackedObject> idToTrackedObjectMap = Utils.buildMapFromList(trackedObjects, AbstractEntity::getId, TrackedObject::getSelf);

        for (TransportItem notSynchronizedTransportItem : notSynchronizedTransportItems) {
            try {
                
                TrackedObjectType trackedObjectType = null;
                // The object type stays null unless both lookups succeed. A missing source item or
                // a missing tracked object must not skip the item, it only drops the type hint.
                if (sourceTransportItemIdToTrackedObjectIdMap.containsKey(notSynchronizedTransportItem.getSourceTransportItemId()) &&
                        idToTrackedObjectMap.containsKey(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId()))) {
                    trackedObjectType = idToTrackedObjectMap.get(sourceTransportItemIdToTrackedObjectIdMap.get(notSynchronizedTransportItem.getSourceTransportItemId())).getObjectType();
                }
                // PRO transports with external transport management are matched by transport. All
                // others are matched by object modification date.
                if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                    tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
                } else {
                    tryToFindRelatedObjectUsingObjectModificationDate(agent, notSynchronizedTransportItem, trackedObjectType, true);
                }
                // The item is saved after the lookup, which may have assigned a tracked object. If
                // an exception occurs before this line, nothing is saved for that item.
                batchTransportMapper.updateTransportItem(notSynchronizedTransportItem);
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "Error occurred while processing not synchronized transport item %s (agent: %s): %s",
                    notSynchronizedTransportItem, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }
            
    /**
     * Method for checking of not synchronized shared resources on CPI
     *
     * @param synchronizationId - id of current synchronization
     * @param agent             - current agent
     */
    public void checkNotSynchronizedSharedResources(@Header("synchronizationId") String synchronizationId,
                                                    @Header("agent") Agent agent,
                                                    @Header("productLicense") ProductLicense productLicense) {
        log.debug("#checkNotSynchronizedSharedResources(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        // Shared resources exist only on CPI, so other platforms return before any database
        // access.
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkNotSynchronizedSharedResources is relevant only for CPI objects");
            return;
        }
        Set<TrackedObject> notSynchronizedSharedResources = batchTrackedObjectMapper.selectSharedResourceForSynchronization(
            agent.getOrganizationId(), agent.getId(), TrackedObjectType.getCpiSharedResourceTypes());
        if (CollectionUtils.isEmpty(notSynchronizedSharedResources)) {
            log.debug("Not synchronized shared resources were not found for agent {}", agent.getSystemId());
            return;
        }
        for (TrackedObject sharedResource : notSynchronizedSharedResources) {
            // Each resource is synchronized on its own, so one failure only adds a warning and the
            // other resources are still processed.
            try {
                cpiObjectService.synchronizeSharedResource(sharedResource, productLicense, true);
            } catch (Exception ex) {
                String errorMessage = String.format(
                    "Error occurred while processing not synchronized shared resource %s (agent: %s): %s",
                    sharedResource, agent.getSystemId(), ExceptionUtils.getRootCause(ex)
                );
                log.warn(errorMessage);
                synchronizationProcessManager.addWarningToSynchronizationResult(synchronizationId, errorMessage);
            }
        }
    }
            
    /**
     * This step applies only to CPI. It checks the distribution configurations and, if target
     * iFlows need updating, hands them to a separate route.
     */
    public void checkAndUpdateDistributionConfigurations(@Header("synchronizationId") String synchronizationId,
                                                         @Header("agent") Agent agent,
                                                         @Header("dontUpdateCpiIFlowDistributionConfigurationAutomatically") boolean dontUpdateCpiIFlowDistributionConfigurationAutomatically) {
        log.debug("#checkAndUpdateDistributionConfigurations(String synchronizationId, Agent agent): {}, {}", synchronizationId, agent);
        if (!Platform.CPI.equals(agent.getPlatform())) {
            log.debug("checkAndUpdateDistributionConfigurations is relevant only for CPI objects");
            return;
        }
        // The configuration check always runs in batch mode from synchronization.
        boolean batchMode = true;
        UpdateTargetIFlowsFromDistributionConfigurationsRequest updateTargetIFlowsRequest =
            cpiIFlowDistributionConfigManagementService.checkAndUpdateDistributionConfigurations(agent, dontUpdateCpiIFlowDistributionConfigurationAutomatically, batchMode);
        // When the request has no entries, nothing is sent.
        if (CollectionUtils.isNotEmpty(updateTargetIFlowsRequest.getUpdateTargetIFlowsFromDistributionConfigurationEntries())) {
            String requestId = UUID.randomUUID().toString();
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", agent.getId());
            headers.put("organizationId", agent.getOrganizationId());
            headers.put("requestId", requestId);
            headers.put("needInitialSynchronization", false);
            // The request is sent InOnly, so this step does not wait for the target iFlows to be
            // updated. needInitialSynchronization is set to false for that route, and a fresh
            // random requestId identifies the request.
            producerTemplate.sendBodyAndHeaders("direct:updateTargetIFlowsFromDistributionConfigurationEntryPoint", ExchangePattern.InOnly, updateTargetIFlowsRequest, headers);
        }
    }
            
    /**
     * This method builds the links between tracked objects for the agent's platform. Platforms
     * that are not listed below are skipped.
     */
    public void buildLinksBetweenTrackedObjects(@Header("synchronizationId") String synchronizationId,
                                                @Header("agent") Agent agent,
                                                @Header("linkedTransportTrackedObjectIds") Set<String> linkedTransportTrackedObjectIds) {
        log.debug("#buildLinksBetweenTrackedObjects(String synchronizationId, Agent agent, Set<String> linkedTransportTrackedObjectIds): {}, {}", synchronizationId, agent);
        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);
        // This set is shared by the CPI, partner directory and security content linkers, so the
        // iFlow links found by one are visible to the others.
        Set<TrackedObjectToTrackedObjectLink> processedIFlowToAdditionalObjectLinks = new HashSet<>();
        switch (agent.getPlatform()) {
            case CPI -> {
                List<String> linkingObjectsWarnings = new ArrayList<>();
                // General CPI linking is skipped when the run covered only TPM, only partner
                // directory, or only security content objects.
                if (!(CttSynchronizationResult.checkIfSyncIsOnlyTmp(synchronizationResult) || CttSynchronizationResult.checkIfSyncIsOnlyPD(synchronizationResult) || CttSynchronizationResult.checkIfSyncIsOnlySecurityContent(synchronizationResult))) {
                    cpiTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(synchronizationResult, agent, linkingObjectsWarnings, processedIFlowToAdditionalObjectLinks);
                }
                if (CttSynchronizationResult.checkIfSyncIncludesTmp(synchronizationResult)) {
                    cloudTpmTrackedObjectsLinkingService.buildLinksBetweenTpmTrackedObjects(synchronizationResult, agent);
                }
                if (needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(synchronizationResult)) {
                    // The iFlows are loaded once and reused by both linkers below. This load runs
                    // only when one of those linkers actually has something to rebuild.
                    List<TrackedObject> iflowTrackedObjects = trackedObjectDao.getCpiIFlows(agent.getId(), agent.getOrganizationId(), true);
                    if (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult)) {
                        partnerDirectoryTrackedObjectsLinkingService.buildLinksBetweenPartnerDirectoryTrackedObjects(synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent);
                    }
                    if (CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult)) {
                        securityContentTrackedObjectsLinkingService.buildLinksSecurityContentObjectsAndIFlowTrackedObjects(synchronizationResult, iflowTrackedObjects, processedIFlowToAdditionalObjectLinks, agent);
                    }
                }
                // Warnings collected while linking are written into the shared result under its
                // lock, which is waited on for up to 5 minutes.
                synchronizationProcessManager.processSynchronizationResult(
                    synchronizationId,
                    result -> _lambda$buildLinksBetweenTrackedObjects$19(linkingObjectsWarnings, result),
                    5L, TimeUnit.MINUTES,
                    String.format("Couldn't acquire a lock for synchronization result %s while linking cpi objects. Time elapsed. Agent: %s",
                        synchronizationId, agent),
                    String.format("Interrupted exception occurred while linking cpi objects for synchronization %s. Agent: %s",
                        synchronizationId, agent)
                );
            }
            case PRO -> proTrackedObjectsLinkingService.buildLinksBetweenTrackedObjects(synchronizationResult, agent, linkedTransportTrackedObjectIds);
            case API_MANAGEMENT -> apiManagementTrackedObjectsLinkingService.buildLinksBetweenApiPoliciesAndKeyValueMaps(synchronizationResult, agent, true);
            case API_HUB -> apiHubTrackedObjectsLinkingService.buildLinksBetweenApiPackageAndItsChildren(synchronizationResult, agent);
            default -> {
            }
        }
    }
    
    /**
     * Linking is required when partner directory or security content objects were part of the run,
     * and in addition a forced rebuild was requested or objects of either kind were modified.
     * Without one of those, the existing links are kept.
     */
    private boolean needToProcessLinkingForPartnerDirectoryOrSecurityContentObjects(CttSynchronizationResult synchronizationResult) {
        return (CttSynchronizationResult.checkIfSyncIncludesPD(synchronizationResult) || CttSynchronizationResult.checkIfSyncIncludesSecurityContent(synchronizationResult)) &&
            (synchronizationResult.isRebuildLinksForcefully() ||
                !synchronizationResult.getModifiedSecurityContentObjectIds().isEmpty() ||
                !synchronizationResult.getModifiedPartnerDirectoryObjectIds().isEmpty());
    }
    
    /**
     * Marks all result items of the given object type as finished.
     *
     * @param synchronizationId - id of current synchronization
     * @param objectType        - type of object, that is going to be synchronized
     * @param agent             - current agent
     */
    public List<CttSynchronizationResultItem> finishSynchronizationResultItems(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#finishSynchronizationResultItems(String synchronizationId, TrackedObjectType objectType, Agent agent, List<CttSynchronizationResultItem> resultItems): {}, {}, {}, {} (size)", synchronizationId, objectType, agent, CollectionUtils.size(resultItems));
        // A null list throws here, even though the log line above tolerates null through
        // CollectionUtils.size.
        for (CttSynchronizationResultItem resultItem : resultItems) {
            resultItem.setSynchronizationFinished(true);
        }
        // The same list instance is returned, modified in place, and becomes the body for the next
        // route step.
        return resultItems;
    }
            
    /**
     * Merges result items of the given object type into the shared synchronization result under its lock.
     *
     * @param synchronizationId - id of current synchronization
     * @param objectType        - type of object, that is going to be marked as synchronized
     * @param agent             - current agent
     */
    public void mergeSynchronizationResultItemToSynchronizationResultSynchronized(
        @Header("synchronizationId") String synchronizationId,
        @Header("objectType") TrackedObjectType objectType,
        @Header("agent") Agent agent,
        @Header("objectTypeToAlreadySynchronizedObjectNames") Map<TrackedObjectType, Set<String>> objectTypeToAlreadySynchronizedObjectNamesMap,
        @Body List<CttSynchronizationResultItem> resultItems
    ) {
        log.debug("#mergeSynchronizationResultItemToSynchronizationResultSynchronized: synchronizationId={}, objectType={}, agent={}", synchronizationId, objectType, agent.getSystemId());
        // Merging goes through the locked callback so that concurrent object-type branches of one
        // synchronization do not overwrite each other's items. The lock wait is limited to 5
        // minutes.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            result -> _lambda$mergeSynchronizationResultItemToSynchronizationResultSynchronized$21(
                objectType,
                resultItems,
                synchronizationId,
                objectTypeToAlreadySynchronizedObjectNamesMap,
                result
            ),
            5L, TimeUnit.MINUTES,
            String.format("Couldn't acquire a lock for synchronization result %s while merging synchronization result of %s objects. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), agent),
            String.format("Interrupted exception occurred while merging synchronization result of %s objects to synchronization result %s. Agent: %s",
                objectType.getTitle(), synchronizationId, agent)
        );
    }
    
}
