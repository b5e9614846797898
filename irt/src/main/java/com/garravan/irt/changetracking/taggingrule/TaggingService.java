/*
 * Tags tracked objects by evaluating tagging rule conditions against their stored payloads and
 * collecting tag-to-group links. The bulk entry point loads the requested rules and groups them by
 * agent and object type. It pages through each group's latest non-deleted objects 1,000 at a time,
 * lets every rule filter each page, and evaluates the resulting requests in payload batches. It
 * then deletes all links for the involved tags and inserts the new ones. The single-object entry
 * point does the same for one synchronized object and replaces only that object's group links,
 * while bulk progress messages go to a cached process keyed by request id.
 */
package com.garravan.irt.changetracking.taggingrule;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.Evaluator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.EvaluatorFactory;
import com.garravan.irt.common.model.ctt.taggingrule.enumeration.ConditionType;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionEvaluationRequest;
import com.garravan.irt.changetracking.taggingrule.domain.ConditionRequestPreparer;
import com.garravan.irt.changetracking.taggingrule.domain.TaggingRuleFilter;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TrackedObjectsMetricsAggregator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.process.TaggingProcessManager;
import com.garravan.irt.common.dto.criteria.BlobStoreEntrySearchCriteria;
import com.garravan.irt.common.dto.criteria.TaggingRuleSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.service.iflowconfiguration.IFlowConfigurationMerger;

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

import liquibase.repackaged.org.apache.commons.lang3.exception.ExceptionUtils;

import org.apache.camel.Header;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TaggingService {

    private static final Logger log = LoggerFactory.getLogger(TaggingService.class);

    /**
     * Number of condition requests whose payloads are fetched together in one blob store search;
     * defaults to 10 when the property is absent.
     */
    @Value("${irt.ctt.tagging-process.count-of-payloads-in-one-batch:10}")
    private int blobstoreBatch;

    private final TaggingRuleDao taggingRuleDao;
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TrackedObjectDao trackedObjectDao;
    private final TagDao tagDao;
    private final TaggingProcessManager taggingProcessManager;
    /**
     * Produces the BPMN model used when evaluating iFlow objects.
     */
    private final IFlowConfigurationMerger iFlowConfigurationMerger;

    /**
     * Runs in one transaction, so the delete of old links and the insert of new ones commit
     * together, and a runtime exception rolls both back. Parameters are bound from the Camel
     * message headers of the same names.
     */
    @Transactional
    public void performTaggingOfObjects(
        @Header("taggingRuleIds") List<String> taggingRuleIds,
        @Header("requestId") String requestId,
        @Header("organizationId") String organizationId
    ) {

        log.debug("#performTaggingOfObjects: taggingRuleIds={}, organizationId={}", taggingRuleIds, organizationId);

        // Bulk tagging passes true to every DAO call and to the iFlow merger.
        boolean batchMode = true;
        Map<AgentTrackedObjectType, List<TaggingRule>> agentTrackedObjectTypeToTaggingRules =
            createAgentTrackedObjectTypeToTaggingRules(taggingRuleIds, organizationId, batchMode);

        // Evaluation only collects links in memory; nothing is written until every agent and type
        // group has been evaluated.
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = agentTrackedObjectTypeToTaggingRules.entrySet().stream()
            .flatMap(
                agentTrackedObjectType ->
                    evaluateTrackedObjectsPerAgentTrackedObjectType(
                        agentTrackedObjectType.getKey(), agentTrackedObjectType.getValue(), requestId, organizationId, batchMode
                    ).stream()
            )
            .collect(Collectors.toList());

        // Deletes links for the tag of every loaded rule even when nothing matched, so objects
        // that no longer satisfy a rule lose its tag. The delete targets the same tag ids the new
        // links use, so it has to come before the insert.
        clearAllExistingTagToTrackedObjectGroupLinks(agentTrackedObjectTypeToTaggingRules, batchMode);

        // Returning here leaves the deletion above in effect.
        if (tagToTrackedObjectGroupLinks.isEmpty()) {
            log.debug("tagToTrackedObjectGroupLinks are not present for requestId {}", requestId);
            return;
        }

        linkTagsWithTrackedObjectGroups(tagToTrackedObjectGroupLinks, batchMode);

    }

    /**
     * Persists each collected link with its own DAO call, in list order.
     */
    private void linkTagsWithTrackedObjectGroups(List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks, boolean batchMode) {
        log.debug("proceed to link {} tagToTrackedObjectGroupLinks", tagToTrackedObjectGroupLinks.size());
        tagToTrackedObjectGroupLinks.forEach(
            newTagToTrackedObjectGroupLink -> tagDao.insertTagToTrackedObjectGroupLink(
                newTagToTrackedObjectGroupLink.getTagId(),
                newTagToTrackedObjectGroupLink.getTrackedObjectGroupId(),
                batchMode
            )
        );
    }

    /**
     * Gathers the tag id of every rule across all groups. A rule listed under several agent keys
     * contributes its tag id once per key, so the list can repeat ids.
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
     * Loads the rules by id within the organization and fans each rule out to one entry per agent.
     * Example: rule A with agents X and Y for type T, and rule B with agent X for T, give {(X,T):
     * [A, B], (Y,T): [A]}. A rule whose agent list is empty produces no entry and takes no part in
     * bulk tagging.
     */
    private Map<AgentTrackedObjectType, List<TaggingRule>> createAgentTrackedObjectTypeToTaggingRules(
        List<String> taggingRuleIds,
        String organizationId, boolean batchMode
    ) {

        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTaggingRuleIds(taggingRuleIds);
        // Agents must be loaded because the grouping below iterates each rule's agents.
        taggingRuleSearchCriteria.setInitAgents(true);

        List<TaggingRule> taggingRules = taggingRuleDao.searchByCriteria(taggingRuleSearchCriteria, batchMode);

        log.debug("conditionEvaluationRequests to process {}, size: {}", taggingRules, taggingRules.size());

        return taggingRules.stream()
            .flatMap(
                taggingRule -> {
                    return taggingRule.getAgents().stream().map(
                        agent -> new AbstractMap.SimpleEntry<>(
                            new AgentTrackedObjectType(agent, taggingRule.getObjectType()),
                            taggingRule
                        )
                    );
                }
            )
            .collect(
                Collectors.groupingBy(
                    AbstractMap.SimpleEntry::getKey,
                    Collectors.mapping(
                        AbstractMap.SimpleEntry::getValue,
                        Collectors.toList()
                    )
                )
            );
    }

    /**
     * Handles one agent and object type. It counts the matching objects, reads them page by page,
     * and lets every rule filter the page and register condition requests. It then evaluates those
     * requests and appends matches to the returned list. The metrics aggregator is created here,
     * so progress counters restart for each agent and type.
     */
    private List<TagToTrackedObjectGroupLink> evaluateTrackedObjectsPerAgentTrackedObjectType(
        AgentTrackedObjectType agentTrackedObjectType,
        List<TaggingRule> taggingRules,
        String requestId,
        String organizationId,
        boolean batchMode
    ) {

        log.debug("evaluateTrackedObjectsPerAgentTrackedObjectType: agentTrackedObjectType={}", agentTrackedObjectType);

        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = new ArrayList<>();
        log.debug("processTrackedObjectsPerBatch: agentTrackedObjectType={}", agentTrackedObjectType);
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator = new TrackedObjectsMetricsAggregator();

        // The page size also drives the progress arithmetic in the log helpers, which read it
        // through the aggregator.
        final int countOfTrackedObjectsPerBatch = 1_000;
        trackedObjectsMetricsAggregator.setCountOfTrackedObjectsPerBatch(countOfTrackedObjectsPerBatch);

        // Selects only the latest, non-deleted objects of this one agent and type. The same
        // criteria object serves the count and every page, and only the skip offset changes in the
        // loop.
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

        // number of pages, rounded up
        int countOfIterations = ((totalCountOfTrackedObjects + countOfTrackedObjectsPerBatch) - 1) / countOfTrackedObjectsPerBatch;
        trackedObjectsMetricsAggregator.setCountOfIterations(countOfIterations);

        // Example: 2,500 objects give (2,500 + 999) / 1,000 = 3 pages at offsets 0, 1,000 and
        // 2,000. Zero objects give zero pages, so nothing is fetched or evaluated.
        for (int ind = 0; ind < trackedObjectsMetricsAggregator.getCountOfIterations(); ind++) {

            trackedObjectsMetricsAggregator.setCurrentIteration(ind);

            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjectsPerBatch);

            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);

            // Rebuilt for each page and shared by all rules of the group. Each request ends up
            // carrying the ids of the rules it must be checked against, which are read later
            // through getTaggingRuleIds.
            Map<String, ConditionEvaluationRequest> trackedObjectIdToConditionEvaluationRequest = new HashMap<>();

            for (TaggingRule taggingRule : taggingRules) {
                // Each rule filters the full page, not the previous rule's result, so rules narrow
                // the page independently.
                int sizeOfObjectsBeforeFiltering = trackedObjects.size();

                List<TrackedObject> filteredTrackedObjects = TaggingRuleFilter.filterTrackedObjectsByCriteria(
                    trackedObjects, taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria(),
                    taggingRule.getObjectType(), taggingRule.getConditionType()
                );

                // Progress is logged only when a rule's scope removed objects. The aggregator's
                // filtered count is overwritten for each rule and holds just the latest one.
                if (sizeOfObjectsBeforeFiltering != filteredTrackedObjects.size()) {
                    trackedObjectsMetricsAggregator.setCountOfFilteredObjectsPerBatch(filteredTrackedObjects.size());

                    updateLogForTotalCountOfFilteredObjects(
                        taggingRule, trackedObjectsMetricsAggregator, agentTrackedObjectType, requestId
                    );

                    log.debug("objects after filtering {}", trackedObjectsMetricsAggregator.getCountOfFilteredObjectsPerBatch());
                }

                // Registers the objects this rule kept into the shared map under this rule's id,
                // together with the rule's flag for applying the condition to the internal
                // payload.
                ConditionRequestPreparer.prepareConditionEvaluationRequests(
                    trackedObjectIdToConditionEvaluationRequest,
                    filteredTrackedObjects,
                    taggingRule.getId(),
                    taggingRule.isApplyConditionToInternalPayload()
                );
            }

            // Splits this page's requests into sets of blobstoreBatch so that payloads are fetched
            // one set at a time.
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

        // Holds the matches from every page of this agent and type.
        return tagToTrackedObjectGroupLinks;
    }

    /**
     * Tags one object outside the bulk run. Only rules that list the object's agent, share its
     * object type and are flagged for synchronization are kept. They are evaluated against the
     * object, and then that object's group links for their tags are replaced. Any failure inside
     * the try block, including DAO failures, is rethrown as ApplicationException naming the
     * object.
     */
    public void evaluateTrackedObjectWithTaggingRules(
        TrackedObject trackedObject,
        List<TaggingRule> taggingRules,
        boolean batchMode
    ) {

        log.debug("evaluateTrackedObjectWithTaggingRules: trackedObject={}, agentId={}", trackedObject.getName(), trackedObject.getAgentId());

        try {

            // A null or empty rule list ends here without touching existing links.
            if (CollectionUtils.isEmpty(taggingRules)) {
                log.debug("no tagging rules configured");
                return;
            }

            String organizationId = trackedObject.getOrganizationId();

            // Rules without agents are dropped first. The agent check then compares each remaining
            // rule's agent ids with the object's agent id.
            List<TaggingRule> filteredTaggingRules = taggingRules.stream()
                .filter(taggingRule -> CollectionUtils.isNotEmpty(taggingRule.getAgents()))
                .filter(taggingRule -> taggingRule.getAgents().stream().map(AbstractEntity::getId).toList().contains(trackedObject.getAgentId()))
                .filter(taggingRule -> taggingRule.getObjectType().equals(trackedObject.getObjectType()))
                .filter(TaggingRule::isApplyOnSynchronization)
                .collect(Collectors.toList());

            // When no rule applies, existing links are left untouched.
            if (CollectionUtils.isEmpty(filteredTaggingRules)) {
                log.debug(
                    "No tagging rules found for object={}, type={} and agent={}", trackedObject.getName(),
                    trackedObject.getObjectType(), trackedObject.getAgentId()
                );
                return;
            }

            List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = new ArrayList<>();

            // Keyed map shared by all rules, as in the bulk path; here only the single object is
            // offered to it.
            Map<String, ConditionEvaluationRequest> trackedObjectIdToConditionEvaluationRequest = new HashMap<>();

            for (TaggingRule taggingRule : filteredTaggingRules) {
                List<TrackedObject> trackedObjects = TaggingRuleFilter.filterTrackedObjectsByCriteria(
                    Collections.singletonList(trackedObject), taggingRule.getDeserializedAdditionalData().getObjectScopeCriteria(),
                    taggingRule.getObjectType(), taggingRule.getConditionType()
                );

                ConditionRequestPreparer.prepareConditionEvaluationRequests(
                    trackedObjectIdToConditionEvaluationRequest,
                    trackedObjects,
                    taggingRule.getId(),
                    taggingRule.isApplyConditionToInternalPayload()
                );
            }

            Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests =
                prepareBatchesOfConditionEvaluationRequests(trackedObjectIdToConditionEvaluationRequest);

            // Uses the overload without request id or progress metrics, so nothing is written to a
            // cached tagging process.
            executeConditionEvaluationRequests(
                batchesOfConditionEvaluationRequests,
                filteredTaggingRules,
                tagToTrackedObjectGroupLinks,
                organizationId,
                batchMode
            );

            // Collects the tag ids of the applicable rules; existing links are looked up by these
            // tag ids and the object's group id.
            List<String> taggingRuleIds = filteredTaggingRules.stream()
                .map(TaggingRule::getTagId)
                .collect(Collectors.toList());

            String trackedObjectGroup = trackedObject.getGroupId();

            final List<TagToTrackedObjectGroupLink> existingTrackedObjectLinks =
                tagDao.selectTagToTrackedObjectGroupLinks(taggingRuleIds, Collections.singletonList(trackedObjectGroup), batchMode);

            // Old links for these tags on this group are removed one by one before new ones are
            // added, so tags whose rules no longer match are dropped. Links for tags of rules
            // filtered out above are kept.
            if (CollectionUtils.isNotEmpty(existingTrackedObjectLinks)) {
                log.debug("proceed to delete existing links for object={}, count of links={}", trackedObject.getName(), existingTrackedObjectLinks.size());

                existingTrackedObjectLinks.forEach(
                    existingTrackedObjectLink -> tagDao.deleteByCompositeKey(
                        existingTrackedObjectLink.getTagId(),
                        existingTrackedObjectLink.getTrackedObjectGroupId(),
                        batchMode
                    )
                );
            }

            if (CollectionUtils.isEmpty(tagToTrackedObjectGroupLinks)) {
                log.debug(
                    "No tagToTrackedObjectGroupLinks prepared for object={}, type={} and agentId={}", trackedObject.getName(),
                    trackedObject.getObjectType(), trackedObject.getAgentId()
                );
                return;
            }

            linkTagsWithTrackedObjectGroups(tagToTrackedObjectGroupLinks, batchMode);
        } catch (Exception ex) {
            // ExceptionUtils.getMessage yields the exception's simple class name and message, and
            // the original exception stays attached as the cause.
            String errorMessage = String.format("Tagging rules evaluation failed for object %s: %s", trackedObject.getName(), ExceptionUtils.getMessage(ex));
            throw new ApplicationException(errorMessage, ex);
        }
    }

    /**
     * Prepares what one batch needs: the rules keyed by id and the batch's payloads, fetched in
     * one search by payload id and keyed by entry id. Collectors.toMap throws
     * IllegalStateException if two rules or two entries share an id. Payload ids missing from the
     * search result simply have no map entry.
     */
    private TaggingRuleContext createTaggingRuleContext(
        Set<ConditionEvaluationRequest> conditionEvaluationRequests,
        List<TaggingRule> taggingRules,
        String organizationId,
        boolean batchMode
    ) {

        List<String> payloadIds = conditionEvaluationRequests.stream()
            .map(ConditionEvaluationRequest::getPayloadId)
            .collect(Collectors.toList());

        Map<String, TaggingRule> idToTaggingRule = taggingRules.stream()
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    Function.identity()
                )
            );

        BlobStoreEntrySearchCriteria blobStoreEntrySearchCriteria = new BlobStoreEntrySearchCriteria(organizationId);
        blobStoreEntrySearchCriteria.setBlobStoreEntryIds(payloadIds);

        List<BlobStoreEntry> blobStoreEntries = blobStoreEntryDao.searchWithPayloadsByCriteria(blobStoreEntrySearchCriteria, batchMode);

        Map<String, BlobStoreEntry> idToBlobStoreEntry = blobStoreEntries.stream()
            .collect(
                Collectors.toMap(
                    AbstractEntity::getId,
                    Function.identity()
                )
            );

        return new TaggingRuleContext(
            idToTaggingRule, idToBlobStoreEntry
        );
    }

    /**
     * Progress-reporting variant used by bulk tagging. For each batch it builds a context, checks
     * every request against each rule id it carries, and appends one link per match. The processed
     * counter is local to this call, so it restarts on every page. Example: 120 requests log
     * progress at 50 and 100, and a completion message follows after the last batch.
     */
    private void executeConditionEvaluationRequests(
        Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests,
        List<TaggingRule> taggingRules,
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks, String requestId, TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator,
        String organizationId,
        boolean batchMode
    ) {

        log.debug(
            "proceed to executeConditionEvaluationRequests: batchesOfConditionEvaluationRequests={}, taggingRules={}, tagToTrackedObjectGroupLinks={}, requestId={}",
            batchesOfConditionEvaluationRequests, taggingRules, tagToTrackedObjectGroupLinks, requestId
        );

        int countOfProcessedTrackedObjects = 0;

        // The total across all batches is the denominator shown in progress messages.
        int totalSizeOfRequests = batchesOfConditionEvaluationRequests.stream()
            .mapToInt(Set::size)
            .sum();
        trackedObjectsMetricsAggregator.setTotalSizeOfRequests(totalSizeOfRequests);

        for (Set<ConditionEvaluationRequest> conditionEvaluationRequests : batchesOfConditionEvaluationRequests) {

            TaggingRuleContext taggingRuleContext = createTaggingRuleContext(conditionEvaluationRequests, taggingRules, organizationId, batchMode);

            for (ConditionEvaluationRequest conditionEvaluationRequest : conditionEvaluationRequests) {

                conditionEvaluationRequest.getTaggingRuleIds().forEach(
                    taggingRuleId -> {
                        TaggingRule taggingRule = taggingRuleContext.getIdToTaggingRule().get(taggingRuleId);

                        boolean matches = executeTaggingRuleEvaluation(
                            taggingRuleContext, taggingRule, conditionEvaluationRequest, organizationId, batchMode
                        );

                        // Each matching rule adds its own link, so one object can gain several
                        // tags.
                        if (matches) {
                            linkTagWithTrackedObjectGroup(conditionEvaluationRequest, taggingRule, tagToTrackedObjectGroupLinks);

                            updateLogForMatchingObjectsCount(
                                conditionEvaluationRequest,
                                taggingRule.getCondition(),
                                taggingRule.getConditionType(),
                                requestId
                            );
                        }
                    }
                );

                // Counts requests, not rule checks, so an object checked against three rules adds
                // one.
                countOfProcessedTrackedObjects++;
                trackedObjectsMetricsAggregator.setCountOfProcessedTrackedObjects(countOfProcessedTrackedObjects);

                // Progress is written on every 50th request rather than on each one.
                if (countOfProcessedTrackedObjects % 50 == 0) {
                    updateLogForProcessedObjectsPerIteration(trackedObjectsMetricsAggregator, requestId);
                }
            }
        }

        // Runs once per page after all of its batches, and advances the completed-object total.
        updateLogForCompletedIteration(trackedObjectsMetricsAggregator, requestId);
    }

    /**
     * Same evaluation loop without progress messages. Single-object tagging uses it because it has
     * no request id.
     */
    private void executeConditionEvaluationRequests(
        Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests,
        List<TaggingRule> taggingRules,
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks, String organizationId, boolean batchMode
    ) {

        log.debug(
            "proceed to executeConditionEvaluationRequests: batchesOfConditionEvaluationRequests={}, taggingRules={}, tagToTrackedObjectGroupLinks={}",
            batchesOfConditionEvaluationRequests, taggingRules, tagToTrackedObjectGroupLinks
        );

        for (Set<ConditionEvaluationRequest> conditionEvaluationRequests : batchesOfConditionEvaluationRequests) {

            TaggingRuleContext taggingRuleContext = createTaggingRuleContext(conditionEvaluationRequests, taggingRules, organizationId, batchMode);

            for (ConditionEvaluationRequest conditionEvaluationRequest : conditionEvaluationRequests) {

                conditionEvaluationRequest.getTaggingRuleIds().forEach(
                    taggingRuleId -> {
                        TaggingRule taggingRule = taggingRuleContext.getIdToTaggingRule().get(taggingRuleId);

                        boolean matches = executeTaggingRuleEvaluation(
                            taggingRuleContext, taggingRule, conditionEvaluationRequest, organizationId, batchMode
                        );

                        if (matches) {
                            linkTagWithTrackedObjectGroup(conditionEvaluationRequest, taggingRule, tagToTrackedObjectGroupLinks);
                        }
                    }
                );
            }
        }
    }

    /**
     * Pairs the matched rule's tag with the tracked object's group. The link is only collected
     * here and is persisted later.
     */
    private void linkTagWithTrackedObjectGroup(
        ConditionEvaluationRequest conditionEvaluationRequest,
        TaggingRule taggingRule,
        List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks
    ) {
        TagToTrackedObjectGroupLink tagToTrackedObjectGroupLink = new TagToTrackedObjectGroupLink();
        tagToTrackedObjectGroupLink.setTrackedObjectGroupId(conditionEvaluationRequest.getTrackedObjectGroupId());
        tagToTrackedObjectGroupLink.setTagId(taggingRule.getTagId());
        tagToTrackedObjectGroupLinks.add(tagToTrackedObjectGroupLink);

        log.debug("object {} matches condition {}", conditionEvaluationRequest.getTrackedObjectName(), taggingRule.getCondition());
    }

    /**
     * Decides whether one rule matches one request's payload. iFlow objects are evaluated against
     * the BPMN model with external parameters filled in by the merger, and other types against the
     * decompressed stored payload. The evaluator is chosen by the rule's condition type and
     * receives the rule's condition string.
     */
    private boolean executeTaggingRuleEvaluation(
        TaggingRuleContext taggingRuleContext,
        TaggingRule taggingRule,
        ConditionEvaluationRequest conditionEvaluationRequest,
        String organizationId,
        boolean batchMode
    ) {

        // The payload comes from the context built for the current batch only, keyed by the
        // request's payload id. A request whose payload is missing there is not evaluated.
        BlobStoreEntry blobStoreEntry = taggingRuleContext.getIdToBlobStoreEntry().get(conditionEvaluationRequest.getPayloadId());
        if (blobStoreEntry == null) {
            log.warn("payload {} not found for object {}, skipping evaluation",
                conditionEvaluationRequest.getPayloadId(), conditionEvaluationRequest.getTrackedObjectName());
            return false;
        }

        byte[] payloadToMatch;

        if (conditionEvaluationRequest.getTrackedObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            payloadToMatch = iFlowConfigurationMerger.getIFlowBpmnModelWithFilledExternalParameters(
                conditionEvaluationRequest.getTrackedObjectId(),
                blobStoreEntry,
                conditionEvaluationRequest.getAgentId(),
                organizationId,
                batchMode
            );
        } else {
            payloadToMatch = blobStoreEntry.getDecompressedPayload();
        }

        Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(taggingRule.getConditionType());
        return evaluator.eval(taggingRule.getCondition(), payloadToMatch);
    }

    /**
     * Splits requests into sets of blobstoreBatch. Example with 10: 23 requests give sets of 10,
     * 10 and 3. A copy is stored before clearing, since clearing the stored set itself would empty
     * that batch. The last partial set is stored directly because it is not reused. Batch order is
     * not kept, since the outer set is a HashSet. A setting of zero or less never equals the size,
     * so all requests land in one set.
     */
    private Set<Set<ConditionEvaluationRequest>> prepareBatchesOfConditionEvaluationRequests(
        Map<String, ConditionEvaluationRequest> trackedObjectIdToConditionEvaluationRequest
    ) {

        Set<Set<ConditionEvaluationRequest>> batchesOfConditionEvaluationRequests = new HashSet<>();
        Set<ConditionEvaluationRequest> currentBatch = new HashSet<>();

        for (ConditionEvaluationRequest conditionEvaluationRequest : trackedObjectIdToConditionEvaluationRequest.values()) {
            currentBatch.add(conditionEvaluationRequest);

            if (currentBatch.size() == blobstoreBatch) {
                batchesOfConditionEvaluationRequests.add(new HashSet<>(currentBatch));
                currentBatch.clear();
            }
        }

        if (!currentBatch.isEmpty()) {
            batchesOfConditionEvaluationRequests.add(currentBatch);
        }

        return batchesOfConditionEvaluationRequests;
    }

    /**
     * Progress line for the current page, with the iteration shown one-based. The message reaches
     * the cached process for the request id through a consumer.
     */
    private void updateLogForProcessedObjectsPerIteration(
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator,
        String requestId
    ) {
        Consumer<TaggingProcess> taggingProcessInfoSetterRemaining = taggingProcess -> {
            taggingProcess.logProgress(String.format("Iteration %d of %d: Processed condition evaluation for %d objects of %d.",
                trackedObjectsMetricsAggregator.getCurrentIteration() + 1, trackedObjectsMetricsAggregator.getCountOfIterations(),
                trackedObjectsMetricsAggregator.getCountOfProcessedTrackedObjects(), trackedObjectsMetricsAggregator.getTotalSizeOfRequests()
            ));
        };

        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterRemaining);
    }

    /**
     * Adds one full page size to a running total after each page and caps the result at the object
     * count, because the last page can be short. Example: 2,500 objects give 1,000, then 2,000,
     * then min(3,000, 2,500) = 2,500. The running total lives in the aggregator, which is per
     * agent and type.
     */
    private void updateLogForCompletedIteration(
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator,
        String requestId
    ) {
        int objectBatchAggregatorCounter = trackedObjectsMetricsAggregator.getObjectsBatchCountAggregator() +
            trackedObjectsMetricsAggregator.getCountOfTrackedObjectsPerBatch();

        trackedObjectsMetricsAggregator.setObjectsBatchCountAggregator(objectBatchAggregatorCounter);

        // Computed before the lambda so the message captures a fixed value.
        int totalOfProcessedObjects = Math.min(
            trackedObjectsMetricsAggregator.getObjectsBatchCountAggregator(),
            trackedObjectsMetricsAggregator.getTotalCountOfTrackedObjects()
        );

        Consumer<TaggingProcess> taggingProcessInfoSetterRemaining = taggingProcess -> {
            taggingProcess.logProgress(String.format("Iteration %d of %d is completed. Processed %d of %d objects.",
                trackedObjectsMetricsAggregator.getCurrentIteration() + 1, trackedObjectsMetricsAggregator.getCountOfIterations(),
                totalOfProcessedObjects, trackedObjectsMetricsAggregator.getTotalCountOfTrackedObjects()
            ));
        };

        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterRemaining);
    }

    /**
     * Reports, for one rule, how many objects of the page remain after scope filtering. The
     * filtered-out figure is page size minus remaining, for example 1,000 - 750 = 250, where the
     * page size is the fixed 1,000.
     */
    private void updateLogForTotalCountOfFilteredObjects(
        TaggingRule taggingRule,
        TrackedObjectsMetricsAggregator trackedObjectsMetricsAggregator,
        AgentTrackedObjectType agentTrackedObjectType,
        String requestId
    ) {
        Consumer<TaggingProcess> taggingProcessInfoSetterAfterFiltering = taggingProcess -> {
            taggingProcess.logProgress(String.format("Iteration %d of %d: " +
                    "After filtering, %d objects remain to process for agent %s and type %s. " +
                    "Filtered out %d of original batch %d, using tagging rule with tag name '%s'.",
                trackedObjectsMetricsAggregator.getCurrentIteration() + 1,
                trackedObjectsMetricsAggregator.getCountOfIterations(),
                trackedObjectsMetricsAggregator.getCountOfFilteredObjectsPerBatch(),
                agentTrackedObjectType.getAgent().getSystemId(),
                agentTrackedObjectType.getTrackedObjectType().getTitle(),
                (trackedObjectsMetricsAggregator.getCountOfTrackedObjectsPerBatch() - trackedObjectsMetricsAggregator.getCountOfFilteredObjectsPerBatch()),
                trackedObjectsMetricsAggregator.getCountOfTrackedObjectsPerBatch(),
                taggingRule.getTagName()
            ));
        };

        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetterAfterFiltering);
    }

    /**
     * Builds criteria for the latest non-deleted objects of one agent and type, limited to the
     * given ids, and takes the organization from the agent.
     */
    private TrackedObjectSearchCriteria createTrackedObjectSearchCriteria(
        List<String> trackedObjectIds,
        TrackedObjectType trackedObjectType,
        Agent agent
    ) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(agent.getOrganizationId());
        trackedObjectSearchCriteria.setAgentId(agent.getId());
        trackedObjectSearchCriteria.setIsLastObjects(true);
        trackedObjectSearchCriteria.setIsDeleted(false);
        trackedObjectSearchCriteria.setObjectTypes(Collections.singletonList(trackedObjectType));
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        return trackedObjectSearchCriteria;
    }

    /**
     * Logs the total object count for one agent and type before paging starts, identifying the
     * agent by system id.
     */
    private void updateLogForTotalCountOfObjects(
        int totalCountOfTrackedObjects,
        AgentTrackedObjectType agentTrackedObjectType,
        String requestId
    ) {
        Consumer<TaggingProcess> taggingProcessInfoSetter = taggingProcess -> {
            taggingProcess.logProgress(
                String.format(
                    "Total %s objects to process for agent %s and type %s.",
                    totalCountOfTrackedObjects,
                    agentTrackedObjectType.getAgent().getSystemId(),
                    agentTrackedObjectType.getTrackedObjectType()
                )
            );
        };

        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetter);
    }

    /**
     * Logs each match on its own, so a page with many matches adds one message per match.
     */
    private void updateLogForMatchingObjectsCount(
        ConditionEvaluationRequest conditionEvaluationRequest,
        String condition,
        ConditionType evaluatorType,
        String requestId
    ) {
        Consumer<TaggingProcess> taggingProcessInfoSetter = taggingProcess -> {
            taggingProcess.logProgress(String.format("Found object match with name: %s, condition: %s and conditionType: %s.",
                conditionEvaluationRequest.getTrackedObjectName(), condition, evaluatorType
            ));
        };

        taggingProcessManager.updateCachedTaggingProcess(requestId, taggingProcessInfoSetter);
    }

    /**
     * Builds rule criteria for one object type and one platform in an organization, with agents
     * initialised.
     */
    private TaggingRuleSearchCriteria createTaggingRuleSearchCriteria(
        TrackedObjectType trackedObjectType,
        Platform platform,
        String organizationId
    ) {
        TaggingRuleSearchCriteria taggingRuleSearchCriteria = new TaggingRuleSearchCriteria(organizationId);
        taggingRuleSearchCriteria.setTrackedObjectTypes(Collections.singletonList(trackedObjectType));
        taggingRuleSearchCriteria.setPlatforms(Collections.singletonList(platform));
        taggingRuleSearchCriteria.setInitAgents(true);
        return taggingRuleSearchCriteria;
    }

    /**
     * Dependencies arrive through this constructor; blobstoreBatch is set by Spring field
     * injection after construction.
     */
    public TaggingService(final TaggingRuleDao taggingRuleDao, final BlobStoreEntryDao blobStoreEntryDao,
                          final TrackedObjectDao trackedObjectDao, final TagDao tagDao,
                          final TaggingProcessManager taggingProcessManager,
                          final IFlowConfigurationMerger iFlowConfigurationMerger) {
        this.taggingRuleDao = taggingRuleDao;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.trackedObjectDao = trackedObjectDao;
        this.tagDao = tagDao;
        this.taggingProcessManager = taggingProcessManager;
        this.iFlowConfigurationMerger = iFlowConfigurationMerger;
    }

    /**
     * Grouping key for bulk tagging. Equality and hash use the agent's id rather than the Agent
     * instance, so the same agent loaded through different rules yields one key. A null agent
     * counts as a null id. Changing a key's fields after it is placed in a map breaks lookups for
     * that key.
     */
    public static class AgentTrackedObjectType {

        private Agent agent;
        private TrackedObjectType trackedObjectType;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            AgentTrackedObjectType that = (AgentTrackedObjectType) o;
            return Objects.equals(agent != null ? agent.getId() : null, that.agent != null ? that.agent.getId() : null) &&
                trackedObjectType == that.trackedObjectType;
        }

        @Override
        public int hashCode() {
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

        public AgentTrackedObjectType(final Agent agent, final TrackedObjectType trackedObjectType) {
            this.agent = agent;
            this.trackedObjectType = trackedObjectType;
        }
    }

    /**
     * Per-batch lookup tables used during evaluation: rules by id and payload entries by id, both
     * built in createTaggingRuleContext.
     */
    public static class TaggingRuleContext {

        private Map<String, TaggingRule> idToTaggingRule;
        private Map<String, BlobStoreEntry> idToBlobStoreEntry;

        public Map<String, TaggingRule> getIdToTaggingRule() {
            return idToTaggingRule;
        }

        public Map<String, BlobStoreEntry> getIdToBlobStoreEntry() {
            return idToBlobStoreEntry;
        }

        public void setIdToTaggingRule(final Map<String, TaggingRule> idToTaggingRule) {
            this.idToTaggingRule = idToTaggingRule;
        }

        public void setIdToBlobStoreEntry(final Map<String, BlobStoreEntry> idToBlobStoreEntry) {
            this.idToBlobStoreEntry = idToBlobStoreEntry;
        }

        public TaggingRuleContext(final Map<String, TaggingRule> idToTaggingRule,
            final Map<String, BlobStoreEntry> idToBlobStoreEntry) {
            this.idToTaggingRule = idToTaggingRule;
            this.idToBlobStoreEntry = idToBlobStoreEntry;
        }
    }
}
