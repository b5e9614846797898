package com.garravan.irt.changetracking.synchronization;

import com.garravan.commons.Utils;
import com.garravan.irt.changetracking.synchronization.git.CpiGitRepositoryManagementService;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.filter.TrackedObjectFilter;
import com.garravan.irt.common.dto.synchronization.CttObjectSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.ObjectVersionsPair;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.SecurityContentCredential;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportItemStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.XiReferenceMetadata;
import com.garravan.irt.common.util.IrtUtils;
import com.garravan.irt.dao.TrackedObjectsMapper;
import com.garravan.irt.dao.TransportMapper;
import com.garravan.irt.dao.daowrapper.SecurityContentCredentialDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.springframework.stereotype.Service;

@Slf4j
@RequiredArgsConstructor
@Service
public class TrackedObjectsSynchronizationService {

    private final SynchronizationProcessManager synchronizationProcessManager;
    private final TrackedObjectsMapper batchTrackedObjectMapper;
    private final CpiGitRepositoryManagementService cpiGitRepositoryManagementService;
    private final TrackedObjectDao trackedObjectDao;
    private final TransportMapper batchTransportMapper;

    private final SecurityContentCredentialDao securityContentCredentialDao;
    private final HazelcastInstance hazelcastInstance;
    private final TaggingRuleDao taggingRuleDao;


    private void tryToFindRelatedObjectUsingObjectModificationDate(
        Agent agent,
        TransportItem notSynchronizedTransportItem,
        TrackedObjectType trackedObjectType,
        boolean batchMode
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria;
        if (trackedObjectType != null && trackedObjectType.equals(TrackedObjectType.SCENARIO)) {
            // Scenario names carry a suffix after a pipe, so the item name plus "|%" is used as a
            // LIKE pattern. For example, item "Order" matches "Order|1" and "Order|abc".
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(Collections.singletonList(trackedObjectType))
                .trackedObjectFilter(TrackedObjectFilter.builder(agent.getOrganizationId())
                    .name(notSynchronizedTransportItem.getObjectName() + "|%")
                    .build()
                )
                .build();
        } else {
            trackedObjectSearchCriteria = TrackedObjectSearchCriteria.builder(agent.getOrganizationId())
                .agentId(agent.getId())
                .objectTypes(trackedObjectType != null ?
                    Collections.singletonList(trackedObjectType) : null)
                .objectNames(Collections.singletonList(notSynchronizedTransportItem.getObjectName()))
                .build();
        }
        List<TrackedObject> foundTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
        List<TrackedObject> relatedTrackedObjects = new ArrayList<>();
        for (TrackedObject foundTrackedObject : foundTrackedObjects) {
            // A match needs the exact modification date of the transport item and a non-deleted
            // version. Several versions can pass this filter, which is why the list is resolved
            // below.
            if (foundTrackedObject.getLastChangeDate()
                .equals(notSynchronizedTransportItem.getObjectModificationDate()) &&
                !foundTrackedObject.isDeleted()
            ) {
                relatedTrackedObjects.add(foundTrackedObject);
            }
        }
        TrackedObject relatedTrackedObject = null;
        // Exactly one match is taken directly. With several matches, the helper decides, and it
        // may still return null.
        if (CollectionUtils.size(relatedTrackedObjects) == 1) {
            relatedTrackedObject = relatedTrackedObjects.get(0);
        } else if (CollectionUtils.size(relatedTrackedObjects) > 1) {
            relatedTrackedObject = getRelevantRelatedTrackedObjectFromList(
                agent,
                notSynchronizedTransportItem,
                relatedTrackedObjects
            );
        }
        // This throws NoSuchElementException unless at least one found object has no next version.
        // An empty search result therefore fails here, so the search must return the latest
        // version of the object.
        TrackedObject lastVersion = foundTrackedObjects.stream()
            .filter(trackedObject -> trackedObject.getNextVersionId() == null)
            .findFirst().get();

        // A pending rollback without a recorded pre-import object ID means the object should have
        // been removed. If its latest version still exists, the revert is marked failed.
        if (!lastVersion.isDeleted() && notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()
            && StringUtils.isBlank(notSynchronizedTransportItem.getDeserializedAdditionalData().getObjectIdOfStateBeforeImport())) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERT_FAILED);
            // The name comes from the first found object, not from the latest version. All found
            // objects share the searched name, except for scenarios, which match by prefix.
            notSynchronizedTransportItem.setErrorMessage(String.format("Couldn't delete object with name %s during reverting", foundTrackedObjects.get(0).getName()));
        } else if (relatedTrackedObject != null) {
            log.debug("Found matching tracked object for not synchronized transport item. Agent: {}. Tracked Object: {}. Transport Item: {}",
                agent.getSystemId(), relatedTrackedObject, notSynchronizedTransportItem
            );
            TransportItemStatus status;
            // Precedence matters here: handled by another transport wins over reverted, and
            // reverted wins over a plain import.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().getTransportItemIdThatHandledTransportForCurrentItem() != null) {
                status = TransportItemStatus.HANDLED_BY_ANOTHER_TRANSPORT;
            } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
                status = TransportItemStatus.REVERTED;
            } else {
                status = TransportItemStatus.IMPORTED_SUCCESSFULLY;
            }
            notSynchronizedTransportItem.setTrackedObjectId(relatedTrackedObject.getId());
            notSynchronizedTransportItem.setStatus(status);
            notSynchronizedTransportItem.setErrorMessage(null);
            // Credentials are copied only for security content types that have a recorded source
            // credential. A source ID that no longer resolves is skipped silently.
            if (TrackedObjectType.isSecurityContentObject(trackedObjectType) && notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId() != null) {
                SecurityContentCredential sourceSecurityContentCredential = securityContentCredentialDao.selectById(notSynchronizedTransportItem.getDeserializedAdditionalData().getSourceSecurityContentCredentialId(), batchMode);
                if (sourceSecurityContentCredential != null) {
                    SecurityContentCredential targetSecurityContentCredential = new SecurityContentCredential();
                    targetSecurityContentCredential.setTrackedObjectId(relatedTrackedObject.getId());
                    targetSecurityContentCredential.setCredential(sourceSecurityContentCredential.getCredential());
                    securityContentCredentialDao.insert(targetSecurityContentCredential, batchMode);
                }
            }
        } else if (notSynchronizedTransportItem.getDeserializedAdditionalData().isSynchronizationRequiredAfterRollback()) {
            notSynchronizedTransportItem.setStatus(TransportItemStatus.REVERTED);
            notSynchronizedTransportItem.setErrorMessage(null);
        } else {
            log.debug("Matching tracked object for not synchronized transport item wasn't found. " +
                    " Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            // Only items that need external transport management fall back to the transport
            // lookup. All other unmatched items are left unchanged.
            if (notSynchronizedTransportItem.getDeserializedAdditionalData().isProTransportWithExternalTransportManagement()) {
                tryToFindRelatedObjectUsingTransport(agent, notSynchronizedTransportItem, trackedObjectType);
            }
        }
    }

    private void tryToFindRelatedObjectUsingTransport(Agent agent, TransportItem notSynchronizedTransportItem, TrackedObjectType trackedObjectType) {

        // The transport is looked up within the agent's organization. The result is dereferenced
        // without a check, so it must exist.
        Transport transport = batchTransportMapper.getByIdAndOrganizationId(notSynchronizedTransportItem.getTransportId(), agent.getOrganizationId());
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setExternalIds(Collections.singletonList(
            transport.getExternalId()
        ));
        trackedObjectSearchCriteria.setIsDeleted(false);
        List<TrackedObject> transportTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
        // Both failure branches append to the error message instead of replacing it, so earlier
        // messages are kept.
        if (CollectionUtils.isEmpty(transportTrackedObjects)) {
            log.debug("Matching transport tracked object wasn't found for not synchronized transport item. " +
                    "Agent: {}. Transport Item: {}",
                agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find transport tracked object by external id %s", transport.getExternalId()));
        } else if (CollectionUtils.size(transportTrackedObjects) > 1) {
            log.debug("Found {} transport tracked objects for not synchronized transport item which is unexpected. " +
                    "Agent: {}. Transport Item: {}",
                CollectionUtils.size(transportTrackedObjects), agent.getSystemId(), notSynchronizedTransportItem
            );
            notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
            notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find unique transport tracked object by external id %s", transport.getExternalId()));
        } else {
            TrackedObject transportTrackedObject = transportTrackedObjects.get(0);
            XiReferenceMetadata relatedXiReferenceMetadata = null;
            for (XiReferenceMetadata xiReferenceMetadata : transportTrackedObject
                .getDeserializedAdditionalData()
                .getXiReferenceMetadataList()
            ) {
                // Only the first reference whose object ID equals the item's external object ID is
                // used.
                if (xiReferenceMetadata.getObjectId().equals(notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId())) {
                    relatedXiReferenceMetadata = xiReferenceMetadata;
                    break;
                }
            }
            if (relatedXiReferenceMetadata == null) {
                log.debug("Matching link wasn't found for not synchronized transport item. " +
                        "Agent: {}. Transport Item: {}",
                    agent.getSystemId(), notSynchronizedTransportItem
                );
                notSynchronizedTransportItem.setStatus(TransportItemStatus.OBJECT_NOT_FOUND);
                notSynchronizedTransportItem.addErrorMessage(String.format("Couldn't find link by id %s (type: %s, agent: %s) ",
                    notSynchronizedTransportItem.getDeserializedAdditionalData().getExternalObjectId(),
                    trackedObjectType,
                    agent.getSystemId()
                ));
            } else {
                // The second search is restricted to both the joined object+SWC ID and the joined
                // version+SWC ID, so only that exact version in that component matches.
                trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
                trackedObjectSearchCriteria.setAgentId(agent.getId());
                trackedObjectSearchCriteria.setExternalObjectAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(
                        relatedXiReferenceMetadata.getObjectId(),
                        relatedXiReferenceMetadata.getSwcId()
                    )
                ));
                trackedObjectSearchCriteria.setExternalVersionAndSwcIds(Collections.singletonList(
                    IrtUtils.joinIds(
                        relatedXiReferenceMetadata.getVersionId(),
                        relatedXiReferenceMetadata.getSwcId()
                    )
                ));
                trackedObjectSearchCriteria.setIsDeleted(false);
                List<TrackedObject> relatedTrackedObjects = batchTrackedObjectMapper.searchByCriteria(trackedObjectSearchCriteria);
                // If several objects match, the first one returned is linked.
                if (CollectionUtils.isNotEmpty(relatedTrackedObjects)) {
                    notSynchronizedTransportItem.setTrackedObjectId(
                        relatedTrackedObjects.get(0).getId()
                    );
                } else {
                    // If the referenced object is not tracked yet, the reference metadata is
                    // stored on the item instead. The item is re-serialized so the change is
                    // persisted with it.
                    notSynchronizedTransportItem.getDeserializedAdditionalData().setXiReferenceMetadata(
                        relatedXiReferenceMetadata
                    );
                    notSynchronizedTransportItem.serializeAdditionalData();
                }
                // The item counts as imported in both cases, whether it was linked to an object or
                // only given the reference metadata.
                notSynchronizedTransportItem.setStatus(TransportItemStatus.IMPORTED_SUCCESSFULLY);
                notSynchronizedTransportItem.setErrorMessage(null);
            }
        }
    }

    private void updateNeededFileAutomaticallyIfNecessary(
        Git git,
        boolean updateNeededFileAutomatically,
        String irtFileName,
        String gradleFileName
    ) throws IOException, GitAPIException {
        // When enabled, the file is overwritten in the work tree and then staged. Without the add
        // call, the copy would not be part of the next commit.
        if (updateNeededFileAutomatically) {
            Path sourceFile = Paths.get(git.getRepository().getWorkTree().getPath(), irtFileName);
            Path targetFile = Paths.get(git.getRepository().getWorkTree().getPath(), gradleFileName);
            // REPLACE_EXISTING is needed because the target file usually exists already. Without
            // it, the copy would throw FileAlreadyExistsException.
            Files.copy(sourceFile, targetFile, StandardCopyOption.REPLACE_EXISTING);
            git.add().addFilepattern(gradleFileName).call();
        }
    }

    private void processCpiSynchronizationResult(
        Agent agent,
        RegistryType registryType,
        TrackedObjectType objectType,
        String synchronizationId,
        List<CttObjectSynchronizationResult> cttObjectSynchronizationResults
    ) {
        // The results are grouped by object type before the locked update, so the work done inside
        // the lock does not have to regroup them.
        Map<TrackedObjectType, List<CttObjectSynchronizationResult>> objectTypeToSyncResultsMap =
            Utils.buildMultiValueMapFromList(
                cttObjectSynchronizationResults,
                CttObjectSynchronizationResult::getObjectType,
                CttObjectSynchronizationResult::getSelf
            );

        // The result update runs under a lock that waits at most 5 minutes. The two messages cover
        // a timeout and an interruption.
        synchronizationProcessManager.processSynchronizationResult(
            synchronizationId,
            synchronizationResult -> _lambda$processCpiSynchronizationResult$31(
                objectTypeToSyncResultsMap,
                (CttSynchronizationResult) synchronizationResult
            ),
            5,
            TimeUnit.MINUTES,
            String.format(
                "Couldn't acquire a lock for synchronization result %s while preparing %s objects " +
                    "of %s registry for synchronization. Time elapsed. Agent: %s",
                synchronizationId, objectType.getTitle(), registryType.getTitle(), agent
            ),
            String.format(
                "Interrupted exception occurred while preparing %s objects of %s registry " +
                    "for synchronization %s. Agent: %s",
                objectType.getTitle(), registryType.getTitle(), synchronizationId, agent
            )
        );
    }



    private void updatePayloadIds(
        List<TrackedObject> childObjects,
        List<TrackedObject> parentObjects,
        boolean batchMode
    ) {
        // Collectors.toMap throws IllegalStateException if two parent objects share an ID.
        Map<String, TrackedObject> idToParentObjectMap = parentObjects.stream()
            .collect(Collectors.toMap(
                AbstractEntity::getId,
                Function.identity()
            ));
        Set<String> parentObjectIds = idToParentObjectMap.keySet();
        childObjects.forEach(childObject -> {
                // Only parents that are in the given parent list can supply a payload. A child
                // with none of them keeps its payload ID unchanged.
                Set<String> parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated = SetUtils.intersection(
                    new LinkedHashSet<>(childObject.getParentObjectIds()),
                    parentObjectIds
                );
                if (parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size() > 1) {
                    log.warn("Child object {} of type {} has {} parent objects that provides a payload " +
                            "for current child object, payload id for child object will be initialized " +
                            "by the value from only one of parents.",
                        childObject.getName(), childObject.getObjectType().getTitle(),
                        parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.size()
                    );
                }
                if (!parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated.isEmpty()) {
                    // SetUtils.intersection iterates in the order of its first argument. Combined
                    // with LinkedHashSet, this picks the earliest parent in the child's own parent
                    // list. For example, with parents [B, A] where both provide a payload, B's
                    // payload ID is used.
                    String parentObjectId = new ArrayList<>(parentIdsRelatedToCurrentChildObjectThatShouldBeUpdated).get(0);
                    trackedObjectDao.updatePayloadIdById(
                        idToParentObjectMap.get(parentObjectId).getPayloadId(),
                        childObject.getId(),
                        batchMode
                    );
                }
            }
        );
    }

    private void buildIFlowDocumentationIfNecessary(
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap,
        CttSynchronizationResult synchronizationResult,
        String synchronizationId,
        Agent agent,
        Git git,
        ObjectVersionsPair objectVersionsPair,
        TrackedObjectType objectType,
        boolean batchMode
    ) {
        // Documentation needs a Git handle, the agent setting, the iFlow type, and either an
        // allowed change type or a repository that is being initialized.
        if (git != null && agent.getDeserializedAdditionalData().isAddScenarioDocumentation() &&
            TrackedObjectType.CPI_IFLOW.equals(objectType) && (ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType()) ||
            synchronizationResult.isInitializeGitRepository())
        ) {
            // The new version is documented when the pair type allows it and a new version exists.
            // Otherwise, for example during an initial repository setup or a deletion, the old
            // version is used.
            TrackedObject trackedObject = ObjectVersionsPair.ALLOWED_FOR_IFLOW_DOCUMENTATION_GENERATION.contains(objectVersionsPair.getType()) &&
                objectVersionsPair.getNewVersionObject() != null ?
                objectVersionsPair.getNewVersionObject() : objectVersionsPair.getOldVersionObject();
            cpiGitRepositoryManagementService.buildIFlowDocumentationAndAddToGitSynchronized(
                git,
                trackedObject,
                agent,
                cttSynchronizationResultMap,
                synchronizationId,
                batchMode
            );
        }
    }

    private boolean checkIfRegistryTypeIncludesCloudIntegration(Set<RegistryType> registryTypes) {
        // Null and empty sets both mean that Cloud Integration is not included.
        return CollectionUtils.isNotEmpty(registryTypes) && registryTypes.contains(RegistryType.CLOUD_INTEGRATION);
    }

    private CttSynchronizationResult getSynchronizationResult(String synchronizationId) {
        // Synchronization results are shared through this named distributed map, keyed by
        // synchronization ID. An unknown ID gives null.
        IMap<String, CttSynchronizationResult> cttSynchronizationResultMap =
            hazelcastInstance.getMap("cttAgentSynchronizationResults");
        return cttSynchronizationResultMap.get(synchronizationId);
    }


    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(String organizationId) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        // Agents must be initialized, because the agent filter in getFilteredTaggingRules reads
        // each rule's agents.
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Rules are loaded for the whole organization and then narrowed to those assigned to this
     * agent, minus the excluded IDs. A null or empty exclusion list excludes nothing.
     */
    private List<TaggingRule> getFilteredTaggingRules(List<String> excludedTaggingRuleIds, Agent agent) {
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(createTaggingRuleSearchCriteria(agent.getOrganizationId()));

        if (CollectionUtils.isEmpty(taggingRules)) {
            log.debug("no taggingRules found, agentId={}", agent.getId());
            return Collections.emptyList();
        }

        // filtering by agentId
        List<TaggingRule> filteredTaggingRulesByAgentId = taggingRules.stream()
            .filter(taggingRule -> taggingRule.getAgents().stream().map(AbstractEntity::getId).toList().contains(agent.getId()))
            .collect(Collectors.toList());

        if (CollectionUtils.isEmpty(excludedTaggingRuleIds)) {
            log.debug("no excludedTaggingRules found, filteredTaggingRulesByAgentId={}", filteredTaggingRulesByAgentId);
            return filteredTaggingRulesByAgentId;
        }

        // filtering by excludedTaggingRuleIds
        List<TaggingRule> filteredTaggingRulesByExcludedTaggingRuleIds = filteredTaggingRulesByAgentId.stream()
            .filter(taggingRule -> !excludedTaggingRuleIds.contains(taggingRule.getId()))
            .collect(Collectors.toList());
        log.debug("filteredTaggingRulesByExcludedTaggingRuleIds={}", filteredTaggingRulesByExcludedTaggingRuleIds);
        return filteredTaggingRulesByExcludedTaggingRuleIds;
    }

    private boolean shouldEvaluateTaggingRulesForCpiMainObject(ObjectVersionsPair objectVersionsPair, TrackedObjectType trackedObjectType, Platform platform) {
        // Tagging rules apply only to created or updated objects of types that the platform
        // supports for tagging. Deletions are never tagged.
        return (objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_CREATED)
            || objectVersionsPair.getType().equals(ObjectVersionsPair.Type.OBJECT_IS_UPDATED))
            && TrackedObjectType.getSupportedObjectTypesForTaggingRules(platform).contains(trackedObjectType);
    }

}
