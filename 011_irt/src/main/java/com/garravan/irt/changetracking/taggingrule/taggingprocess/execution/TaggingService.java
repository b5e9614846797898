/*
 * Recomputes the links between tags and tracked object groups for a set of tagging rules in one
 * organization. performTaggingOfObjects takes its arguments from Camel message headers, loads the
 * rules with their agents and groups them by agent and tracked object type. For each group it
 * pages through that agent's non-deleted tracked objects of that type, with isLastObjects set,
 * 1000 at a time. Each page becomes condition evaluation requests, which are cut into small
 * batches. Each batch's payloads are read from the blob store and checked against every rule's
 * condition, and each match becomes a link holding the rule's tag id and the object's group id.
 * Once every group is evaluated, old links for the rules' tags are deleted and the new ones
 * inserted, and progress messages go to a cached tagging process keyed by request id.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.execution;

import com.garravan.irt.changetracking.taggingrule.domain.ConditionEvaluationRequest;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionRequestPreparer;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.Evaluator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.EvaluatorFactory;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TrackedObjectsMetricsAggregator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.process.TaggingProcessManager;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.ObjectScopeCriteria;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Header;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Stateless apart from injected collaborators and one configured size, so all per-run state lives
 * in locals and in a fresh metrics aggregator per group.
 */
@Slf4j
@Service
public class TaggingService {

    /**
     * Largest number of condition evaluation requests, and so payload ids, sent to the blob store
     * in one lookup; defaults to 10. A value of zero or less never equals a batch size, so every
     * request of a page then lands in a single batch.
     */
    @Value("${irt.ctt.tagging-process.count-of-payloads-in-one-batch:10}")
    private int blobstoreBatch;

    /**
     * Collaborators set once by the constructor; none of them is reassigned afterwards.
     */
    private final TaggingRuleDao taggingRuleDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final TaggingProcessManager taggingProcessManager;

    /**
     * Evaluation, deletion and insertion all run inside this method's transaction, so a failure
     * while inserting rolls the deletion back along with it.
     */
    @Transactional
    public void performTaggingOfObjects(
        @Header("taggingRuleIds") List<String> taggingRuleIds,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId) {

        log.debug("#performTaggingOfObjects: taggingRuleIds={}, organizationId={}", taggingRuleIds, organizationId);
        // Fixed to true and passed to every DAO call made during the run.
        boolean batchMode = true;
        Map<AgentTrackedObjectType, List<TaggingRule>> agentTrackedObjectTypeToTaggingRules =
            createAgentTrackedObjectTypeToTaggingRules(taggingRuleIds, organizationId, batchMode);
        // Links from all groups are gathered in memory before anything is written, so the deletion
        // below never removes links this run has just made.
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = agentTrackedObjectTypeToTaggingRules.entrySet()
            .stream()
            .flatMap(agentTrackedObjectType -> evaluateTrackedObjectsPerAgentTrackedObjectType(
                agentTrackedObjectType.getKey(),
                agentTrackedObjectType.getValue(),
                requestId,
                organizationId,
                batchMode
            ).stream())
            .collect(Collectors.toList());

        // Runs before the empty check on purpose: when no object matches, the rules' old links are
        // still removed and nothing replaces them.
        clearAllExistingTagToTrackedObjectGroupLinks(agentTrackedObjectTypeToTaggingRules, batchMode);
        if (tagToTrackedObjectGroupLinks.isEmpty()) {
            log.debug("tagToTrackedObjectGroupLinks are not present for requestId {}", requestId);
            return;
        }

        // Each collected link is inserted on its own call; two matches that give the same tag and
        // group pair are both passed on as they are.
        tagToTrackedObjectGroupLinks.forEach(newTagToTrackedObjectGroupLink ->
            tagDao.insertTagToTrackedObjectGroupLink(
                newTagToTrackedObjectGroupLink.getTagId(),
                newTagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                batchMode
            )
        );

    }

    /**
     * Tag ids come only from rules that ended up in the grouping map. A rule with several agents
     * sits in several groups, so its tag id shows up once per agent, and a rule with no agents
     * adds nothing, so its old links stay.
     */
    private void clearAllExistingTagToTrackedObjectGroupLinks(
        Map<AgentTrackedObjectType, List<TaggingRule>> agentTrackedObjectTypeToTaggingRules, boolean batchMode
    ) {
        List<String> tagIds = agentTrackedObjectTypeToTaggingRules.values()
            .stream()
            .flatMap(Collection::stream)
            .map(TaggingRule::getTagId)
            .collect(Collectors.toList());

        tagDao.deleteTagToTrackedObjectGroupLinksByTagIds(tagIds, batchMode);
    }

    /**
     * setInitAgents(true) is needed because the grouping below reads getAgents() on every rule.
     * Each rule is fanned out to one entry per agent, keyed by that agent and the rule's object
     * type, and then grouped. For example, rule R1 with agents A and B and type T lands in both
     * the (A, T) and (B, T) lists. A second rule with agent A and type T joins R1 in the (A, T)
     * list.
     */
    private Map<AgentTrackedObjectType, List<TaggingRule>> createAgentTrackedObjectTypeToTaggingRules(
        List<String> taggingRuleIds, String organizationId, boolean batchMode
    ) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRuleIds);
        taggingRuleSearchCriteria.setInitAgents(true);
        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);
        log.debug("conditionEvaluationRequests to process {}, size: {}", taggingRules, taggingRules.size());
        return taggingRules.stream().flatMap(
            taggingRule -> taggingRule.getAgents().stream()
                .map(agent -> new AbstractMap.SimpleEntry<>(new AgentTrackedObjectType(agent, taggingRule.getObjectType()), taggingRule))

        ).collect(Collectors.groupingBy(
                AbstractMap.SimpleEntry::getKey,
                Collectors.mapping(AbstractMap.SimpleEntry::getValue, Collectors.toList())
            )
        );
    }

    /**
     * Returns every link found for one agent and type, across all pages. The count comes first
     * because it fixes how many pages are read.
     */
    private List<TagToTrackedObjectGroupLink> evaluateTrackedObjectsPerAgentTrackedObjectType(
        AgentTrackedObjectType agentTrackedObjectType,
        List<TaggingRule> taggingRules,
        String requestId,
        String organizationId,
        boolean batchMode
    ) {
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = new ArrayList<>();
        log.debug("processTrackedObjectsPerBatch: agentTrackedObjectType={}", agentTrackedObjectType);
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator = new TrackedObjectsMetricsAggregator();
        // The page size is fixed here; it also drives the skip offset and the per-page progress
        // figures in the completion message.
        int countOfTrackedObjectsPerBatch = 1000;
        trackedObjectsMetricsAggregator.setCountOfTrackedObjectsPerBatch(countOfTrackedObjectsPerBatch);

        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria =
            TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
                .isLastObjects(true)
                .isDeleted(false)
                .agentIds(Collections.singletonList(agentTrackedObjectType.getAgent().getId()))
                .trackedObjectTypes(Collections.singletonList(agentTrackedObjectType.getTrackedObjectType()))
                .countOfObjectsOnPage(trackedObjectsMetricsAggregator.getCountOfTrackedObjectsPerBatch())
                .build();
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        trackedObjectsMetricsAggregator.setTotalCountOfTrackedObjects(totalCountOfTrackedObjects);

        updateLogForTotalCountOfObjects(totalCountOfTrackedObjects, agentTrackedObjectType, requestId);

        // Ceiling division: 2500 objects give (2500 + 999) / 1000 = 3 pages, 1000 give exactly 1,
        // and 0 give 0, so an empty group runs no loop and logs no completed iteration.
        int countOfIterations = (totalCountOfTrackedObjects + countOfTrackedObjectsPerBatch - 1) / countOfTrackedObjectsPerBatch;
        trackedObjectsMetricsAggregator.setCountOfIterations(countOfIterations);
        for (int ind = 0; ind < trackedObjectsMetricsAggregator.getCountOfIterations(); ind++) {
            trackedObjectsMetricsAggregator.setCurrentIteration(ind);
            // Page ind skips ind * 1000 objects, so pages 0, 1 and 2 start at objects 0, 1000 and
            // 2000 of the same criteria object, which is changed in place on each pass.
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjectsPerBatch);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            // A new map for each page; every rule of the group adds into this one map, so one
            // object's request can carry several rule ids.
            Map<String, ConditionEvaluationRequest> trackedObjectIdToConditionEvaluationRequest = new HashMap<>();

            for (TaggingRule taggingRule : taggingRules) {
                // Copied so that a rule without scope criteria works on the whole page, and the
                // page list itself is not the one handed to the preparer.
                List<TrackedObject> trackedObjectsRelatedToConditionEvaluationRequest = new ArrayList<>(trackedObjects);
                ObjectScopeCriteria objectScopeCriteria = taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria();
                // Filtering applies only when the rule's scope criteria has at least one property
                // set. The filtered count in the aggregator is overwritten by each filtering rule,
                // so it reflects only the latest one.
                if (objectScopeCriteria.atLeastOnePropertyExists()) {
                    trackedObjectsRelatedToConditionEvaluationRequest =
                        objectScopeCriteria.filterTrackedObjectsAccordingToObjectScopeCriteria(trackedObjects);
                    trackedObjectsMetricsAggregator.setCountOfFilteredObjectsPerBatch(trackedObjectsRelatedToConditionEvaluationRequest.size());
                    updateLogForTotalCountOfFilteredObjects(taggingRule, trackedObjectsMetricsAggregator, agentTrackedObjectType, requestId);
                    log.debug("objects after filtering {}", trackedObjectsMetricsAggregator.getCountOfFilteredObjectsPerBatch());
                }
                ConditionRequestPreparer.prepareConditionEvaluationRequests(
                    trackedObjectIdToConditionEvaluationRequest,
                    trackedObjectsRelatedToConditionEvaluationRequest,
                    taggingRule.getId(),
                    taggingRule.isApplyConditionToInternalPayload()
                );
            }

            // Batching runs after every rule has added its requests, so each object gets one
            // request per page however many rules point to it.
            Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests =
                prepareBatchesOfConditionEvaluationRequests(trackedObjectIdToConditionEvaluationRequest);

            executeConditionEvaluationRequests(
                batchesOfConditionEvaluationRequests,
                taggingRules,
                tagToTrackedObjectGroupLinks,
                requestId,
                trackedObjectsMetricsAggregator,
                organizationId,
                batchMode
            );
        }

        return tagToTrackedObjectGroupLinks;
    }

    /**
     * The counter of processed requests is local, so it restarts at zero on each page and the
     * every-50 progress message counts within the current page only. Matches are added to the
     * caller's list, which carries them across pages.
     */
    private void executeConditionEvaluationRequests(
        Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests,
        List<TaggingRule> taggingRules,
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks,
        String requestId,
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator,
        String organizationId,
        boolean batchMode
    ) {
        log.debug("proceed to executeConditionEvaluationRequests: batchesOfConditionEvaluationRequests={}, taggingRules={}, " +
                "tagToTrackedObjectGroupLinks={}, requestId={}",
            batchesOfConditionEvaluationRequests, taggingRules, tagToTrackedObjectGroupLinks, requestId);
        int countOfProcessedTrackedObjects = 0;
        // The total counts requests, not tracked objects, and is the denominator in the every-50
        // progress message.
        int totalSizeOfRequests = batchesOfConditionEvaluationRequests.stream().mapToInt(Set::size).sum();
        trackedObjectsMetricsAggregator.setTotalSizeOfRequests(totalSizeOfRequests);

        for (Set<ConditionEvaluationRequest> conditionEvaluationRequests : batchesOfConditionEvaluationRequests) {
            List<String> payloadIds = conditionEvaluationRequests.stream()
                .map(ConditionEvaluationRequest::getPayloadId)
                .collect(Collectors.toList());

            // Maps rule id to rule for the lookup below; Collectors.toMap throws
            // IllegalStateException if two rules share an id.
            Map<String, TaggingRule> idToTaggingRule = taggingRules.stream()
                .collect(Collectors.toMap(
                    AbstractEntity::getId, Function.identity()
                ));

            // One blob store lookup per batch, limited to that batch's payload ids.
            BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
            blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);
            List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);

            // Payloads are looked up by id. A request whose payload is missing from the result
            // gets null here, and its evaluation is skipped below.
            Map<String, BlobStoreEntry> idToBlobStoreEntry = blobStoreEntries.stream()
                .collect(Collectors.toMap(
                    AbstractEntity::getId, Function.identity()
                ));

            for (ConditionEvaluationRequest conditionEvaluationRequest : conditionEvaluationRequests) {
                // Each request is checked once for each rule id it carries, and all of them share
                // the same payload looked up below.
                conditionEvaluationRequest.getTaggingRuleIds().forEach(taggingRuleId -> {
                    TaggingRule taggingRule = idToTaggingRule.get(taggingRuleId);
                    BlobStoreEntry blobStoreEntry = idToBlobStoreEntry.get(conditionEvaluationRequest.getPayloadId());
                    if (blobStoreEntry == null) {
                        log.warn("payload {} not found for object {}, skipping evaluation",
                            conditionEvaluationRequest.getPayloadId(), conditionEvaluationRequest.getTrackedObjectName());
                        return;
                    }

                    // The evaluator is chosen per rule from its condition type, and it gets the
                    // rule's condition text and the decompressed payload.
                    Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(taggingRule.getConditionType());
                    boolean matches = evaluator.eval(taggingRule.getCondition(), blobStoreEntry.getDecompressedPayload());

                    if (matches) {
                        TagToTrackedObjectGroupLink tagToTrackedObjectGroupLink = new TagToTrackedObjectGroupLink();
                        tagToTrackedObjectGroupLink.setTrackedObjectGroupId(conditionEvaluationRequest.getTrackedObjectGroupId());
                        tagToTrackedObjectGroupLink.setTagId(taggingRule.getTagId());
                        tagToTrackedObjectGroupLinks.add(tagToTrackedObjectGroupLink);
                        log.debug("object {} matches condition {}", conditionEvaluationRequest.getTrackedObjectName(), taggingRule.getCondition());
                        updateLogForMatchingObjectsCount(conditionEvaluationRequest, taggingRule.getCondition(), taggingRule.getConditionType(), requestId);
                    }
                });

                // Counted once per request, not once per rule, and also for requests skipped
                // because their payload was missing.
                countOfProcessedTrackedObjects++;

                trackedObjectsMetricsAggregator.setCountOfProcessedTrackedObjects(countOfProcessedTrackedObjects);
                // Progress is written on the 50th, 100th and so on processed request of the page;
                // a page with fewer than 50 requests writes only the completion message below.
                if (countOfProcessedTrackedObjects % 50 == 0) {
                    updateLogForProcessedObjectsPerIteration(trackedObjectsMetricsAggregator, requestId);
                }
            }
        }

        // Called once per page, after every batch of that page is done.
        updateLogForCompletedIteration(trackedObjectsMetricsAggregator, requestId);
    }

    /**
     * Cuts a page's requests into sets of at most blobstoreBatch. With 23 requests and a size of
     * 10 this gives sets of 10, 10 and 3. The outer HashSet keeps no order, so batches run in no
     * fixed order.
     */
    private Set<Set<ConditionEvaluationRequest>> prepareBatchesOfConditionEvaluationRequests(
        Map<String, ConditionEvaluationRequest> trackedObjectIdToConditionEvaluationRequest) {
        Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests = new HashSet<>();

        Set<ConditionEvaluationRequest> currentBatch = new HashSet<>();

        for (ConditionEvaluationRequest conditionEvaluationRequest : trackedObjectIdToConditionEvaluationRequest.values()) {
            currentBatch.add(conditionEvaluationRequest);

            if (currentBatch.size() == blobstoreBatch) {
                // A copy is stored because currentBatch is cleared and refilled. Storing the live
                // set would empty the stored batch and change its hash while it sits in the outer
                // set.
                batchesOfConditionEvaluationRequests.add(new HashSet<>(currentBatch));
                currentBatch.clear();
            }
        }

        // The last partial set is stored without a copy because it is not changed again. An empty
        // page yields no batches at all.
        if (!currentBatch.isEmpty()) {
            batchesOfConditionEvaluationRequests.add(currentBatch);
        }
        return batchesOfConditionEvaluationRequests;
    }

    /**
     * Values are read from the shared aggregator when the manager applies the consumer to the
     * cached process, and the iteration index is shown counting from one.
     */
    private void updateLogForProcessedObjectsPerIteration(TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator, String requestId) {
        Consumer<TaggingProcess> taggingProcessInfoSetterRemaining = taggingProcess ->
            taggingProcess.logProgress(String.format("Iteration %d of %d: Processed condition evaluation for %d objects of %d.",
                trackedObjectsMetricsAggregator.getCurrentIteration() + 1,
                trackedObjectsMetricsAggregator.getCountOfIterations(),
                trackedObjectsMetricsAggregator.getCountOfProcessedTrackedObjects(),
                trackedObjectsMetricsAggregator.getTotalSizeOfRequests()));
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterRemaining);
    }

    private void updateLogForCompletedIteration(TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator, String requestId) {
        // Adds one full page size to the running counter for each completed page. The counter is
        // capped at the total below because the last page is usually short. For example, if it
        // starts at zero, 2500 objects give 1000, 2000, then 3000 capped to 2500.
        int objectBatchAggregatorCounter = trackedObjectsMetricsAggregator.getObjectsBatchCountAggregator() +
            trackedObjectsMetricsAggregator.getCountOfTrackedObjectsPerBatch();

        trackedObjectsMetricsAggregator.setObjectsBatchCountAggregator(objectBatchAggregatorCounter);

        int totalOfProcessedObjects = Math.min(trackedObjectsMetricsAggregator.getObjectsBatchCountAggregator(),
            trackedObjectsMetricsAggregator.getTotalCountOfTrackedObjects());
        // totalOfProcessedObjects is fixed when the lambda is created, while the iteration numbers
        // are read from the aggregator whenever the consumer runs.
        Consumer<TaggingProcess> taggingProcessInfoSetterRemaining = taggingProcess ->
            taggingProcess.logProgress(
            String.format("Iteration %d of %d is completed. Processed %d of %d objects.",
                trackedObjectsMetricsAggregator.getCurrentIteration() + 1,
                trackedObjectsMetricsAggregator.getCountOfIterations(),
                totalOfProcessedObjects,
                trackedObjectsMetricsAggregator.getTotalCountOfTrackedObjects()));
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterRemaining);

    }

    /**
     * Reports, for one rule on the current page, how many objects survived its scope filtering,
     * next to the fixed page size.
     */
    private void updateLogForTotalCountOfFilteredObjects(
        TaggingRule taggingRule, TrackedObjectsMetricsAggregator aggregator,
        AgentTrackedObjectType agentTrackedObjectType, String requestId) {

        Consumer<TaggingProcess> taggingProcessInfoSetterAfterFiltering = taggingProcess ->
            taggingProcess.logProgress(String.format(
                "Iteration %d of %d: After filtering, %d objects remain to process for agent %s and type %s. " +
                    "Filtered out %d of original batch %d, using tagging rule with tag name '%s'.",
                aggregator.getCurrentIteration() + 1,
                aggregator.getCountOfIterations(),
                aggregator.getCountOfFilteredObjectsPerBatch(),
                agentTrackedObjectType.getAgent().getSystemId(),
                agentTrackedObjectType.getTrackedObjectType().getTitle(),
                aggregator.getCountOfTrackedObjectsPerBatch() - aggregator.getCountOfFilteredObjectsPerBatch(),
                aggregator.getCountOfTrackedObjectsPerBatch(),
                taggingRule.getTagName()
            ));
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterAfterFiltering);
    }

    /**
     * Logged once per agent and type, before any page is read, so the process shows the expected
     * total even when it is zero.
     */
    private void updateLogForTotalCountOfObjects(
        int totalCountOfTrackedObjects, AgentTrackedObjectType agentTrackedObjectType, String requestId) {

        Consumer<TaggingProcess> taggingProcessInfoSetter = taggingProcess -> taggingProcess.logProgress(
            String.format("Total %s objects to process for agent %s and type %s.",
                totalCountOfTrackedObjects,
                agentTrackedObjectType.getAgent().getSystemId(),
                agentTrackedObjectType.getTrackedObjectType()));
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetter);
    }

    /**
     * Written for every match, so a page with many matches sends one cache update per match.
     */
    private void updateLogForMatchingObjectsCount(
        ConditionEvaluationRequest conditionEvaluationRequest, String condition, ConditionType conditionType, String requestId) {

        Consumer<TaggingProcess> taggingProcessInfoSetter = taggingProcess -> taggingProcess.logProgress(
            String.format("Found object match with name: %s, condition: %s and conditionType: %s.",
                conditionEvaluationRequest.getTrackedObjectName(), condition, conditionType));
        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetter);
    }

    /**
     * The only constructor, so Spring supplies all five collaborators through it.
     */
    public TaggingService(
        final TaggingRuleDao taggingRuleDao,
        final BlobStoreEntryDao blobStoreEntryDao,
        final TrackedObjectDao trackedObjectDao,
        final TagDao tagDao,
        final TaggingProcessManager taggingProcessManager
    ) {
        this.taggingRuleDao = taggingRuleDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.tagDao = tagDao;
        this.taggingProcessManager = taggingProcessManager;
    }

    /**
     * Grouping key for tagging rules. The grouping in createAgentTrackedObjectTypeToTaggingRules
     * relies on these equals and hashCode methods, so two distinct Agent objects with the same id
     * fall into one group.
     */
    public static class AgentTrackedObjectType {

        private Agent agent;

        private TrackedObjectType trackedObjectType;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AgentTrackedObjectType that = (AgentTrackedObjectType) o;
            // Agents are compared by id only, a null agent counts as a null id, and types are enum
            // constants compared by identity.
            return Objects.equals(agent != null ? agent.getId() : null, that.agent != null ? that.agent.getId() : null) &&
                trackedObjectType == that.trackedObjectType;
        }

        @Override
        public int hashCode() {
            // Hashes the same two values that equals compares, so keys that are equal also hash
            // alike. Changing either field through the setters while an instance is a map key
            // would break lookups for it.
            return Objects.hash(agent != null ? agent.getId() : null, trackedObjectType);
        }

        public Agent getAgent() {
            return agent;
        }

        public TrackedObjectType getTrackedObjectType() {
            return trackedObjectType;
        }

        public void setAgent(final Agent agent) {
            this.agent = agent;
        }

        public void setTrackedObjectType(final TrackedObjectType trackedObjectType) {
            this.trackedObjectType = trackedObjectType;
        }

        public AgentTrackedObjectType(final Agent agent,
                                      final TrackedObjectType trackedObjectType) {
            this.agent = agent;
            this.trackedObjectType = trackedObjectType;
        }
    }
}
