/*
 * Serves two condition-testing operations for tagging rules. retrieveSuggestedObjects validates
 * the request and loads the requested agents into an id-keyed map. It then pages through the
 * organization's latest non-deleted tracked objects of the rule's object type on those agents,
 * optionally narrows each page by the rule's object scope criteria, and turns each remaining
 * object into a SuggestedObject carrying a payload id plus agent data. testCondition validates an
 * expression, evaluates it against a test payload with an evaluator chosen by condition type, and
 * reports the match, the elapsed time or the error message. The agent map must be built before
 * paging, because each suggested object looks up its agent there.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestResponse;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.Evaluator;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.EvaluatorFactory;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ConditionTestManager {

    private static final Logger log = LoggerFactory.getLogger(ConditionTestManager.class);
    /**
     * Page size for loading tracked objects; it bounds how many objects are held in memory per
     * iteration and also drives the page count and the skip offsets.
     */
    private static final int MAX_TRACKED_OBJECTS_CHUNK_TO_LOAD_IN_MEMORY = 1000;

    private final TrackedObjectDao trackedObjectDao;
    private final TaggingRuleValidator taggingRuleValidator;
    private final AgentDao agentDao;

    public Set<SuggestedObject> retrieveSuggestedObjects(TaggingRuleRequest taggingRuleRequest,
                                                         String organizationId,
                                                         boolean batchMode) {
        log.debug("#retrieveSuggestedConditionEvaluationRequests: taggingRule={}, organizationId={}, batchMode={}",
            taggingRuleRequest, organizationId, batchMode);
        taggingRuleValidator.validateTaggingRuleRequestForConditionTest(taggingRuleRequest);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        // The map is later used to resolve each tracked object's agent; duplicate agent ids in the
        // result would make Collectors.toMap throw IllegalStateException.
        Map<String, Agent> idToAgent = agents.stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // The same criteria instance serves the count query and every page query; only the skip
        // offset changes inside the loop.
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria = TrackedObjectPagePaginationSearchCriteria
            .builder(organizationId)
            .isLastObjects(true)
            .isDeleted(false)
            .agentIds(taggingRuleRequest.getAgentIds())
            .trackedObjectTypes(Collections.singletonList(taggingRuleRequest.getObjectType()))
            .countOfObjectsOnPage(MAX_TRACKED_OBJECTS_CHUNK_TO_LOAD_IN_MEMORY)
            .build();

        // The page count is fixed from this total before the loop starts.
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        log.debug("totalCountOfTrackedObjects ={}", totalCountOfTrackedObjects);
        // number of pages, rounded up
        int countOfIterations = (totalCountOfTrackedObjects + MAX_TRACKED_OBJECTS_CHUNK_TO_LOAD_IN_MEMORY - 1) / MAX_TRACKED_OBJECTS_CHUNK_TO_LOAD_IN_MEMORY;
        Set<SuggestedObject> suggestedObjects = new HashSet<>();
        // With 2500 objects the rounded-up count is 3, and the loop reads pages at skip offsets 0,
        // 1000 and 2000; a total of 0 gives no iterations and an empty set.
        for (int ind = 0; ind < countOfIterations; ind++) {
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * MAX_TRACKED_OBJECTS_CHUNK_TO_LOAD_IN_MEMORY);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            log.debug("fetched tracked objects {}", trackedObjects.size());
            // Defaults to the whole page when no scope criteria property is set.
            List<TrackedObject> trackedObjectsRelatedToCurrentBatch = new ArrayList<>(trackedObjects);
            // Scope filtering runs in memory on each page after the query, so a page may
            // contribute fewer than 1000 objects.
            if (taggingRuleRequest.getObjectScopeCriteria().atLeastOnePropertyExists()) {
                trackedObjectsRelatedToCurrentBatch = taggingRuleRequest
                    .getObjectScopeCriteria()
                    .filterTrackedObjectsAccordingToObjectScopeCriteria(trackedObjects);
            }
            // Adding into a HashSet merges objects that compare equal under SuggestedObject's
            // equals and hashCode, across pages as well as within one page.
            suggestedObjects.addAll(createSuggestedObjects(trackedObjectsRelatedToCurrentBatch, idToAgent, taggingRuleRequest.isApplyConditionToInternalPayload()));
        }

        return suggestedObjects;
    }

    public ConditionTestResponse testCondition(ConditionTestRequest conditionTestRequest) {
        log.debug("#testCondition: conditionTestRequest={}", conditionTestRequest);
        // Validation runs outside the try block, so its exceptions propagate to the caller instead
        // of being reported in the response.
        taggingRuleValidator.validateConditionTestRequest(conditionTestRequest);
        ConditionTestResponse conditionTestResponse = new ConditionTestResponse();
        // Any exception from creating or running the evaluator is caught and returned as
        // errorMessage, and duration and match are then not set by this method.
        try {
            Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(conditionTestRequest.getType());
            long startTime = System.nanoTime();
            // The payload string is encoded as UTF-8 bytes before evaluation.
            boolean matches = evaluator.eval(conditionTestRequest.getExpression(), conditionTestRequest.getTestPayload().getBytes(StandardCharsets.UTF_8));
            long endTime = System.nanoTime();
            // Elapsed nanoseconds are divided down to whole milliseconds with truncation; for
            // example 1,800,000 ns is reported as 1.
            conditionTestResponse.setDuration((endTime - startTime) / 1_000_000);
            conditionTestResponse.setMatchFound(matches);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            conditionTestResponse.setErrorMessage(e.getMessage());
        }
        return conditionTestResponse;
    }

    /**
     * Maps each tracked object of one page to a SuggestedObject and collects the results into a
     * set.
     */
    private Set<SuggestedObject> createSuggestedObjects(List<TrackedObject> trackedObjects,
                                                        Map<String, Agent> idToAgent,
                                                        boolean applyConditionToInternalPayload) {
        return trackedObjects
            .stream()
            .map(trackedObject -> createSuggestedObjectFromTrackedObject(trackedObject, idToAgent, applyConditionToInternalPayload))
            .collect(Collectors.toSet());
    }

    /**
     * The agent for the object's agentId must be present in idToAgent, because both agent fields
     * are read from that entry.
     */
    private SuggestedObject createSuggestedObjectFromTrackedObject(TrackedObject trackedObject,
                                                                   Map<String, Agent> idToAgent,
                                                                   boolean applyConditionToInternalPayload) {
        SuggestedObject suggestedObject = new SuggestedObject();
        // The flag chooses which payload id the suggestion carries: the internal payload id or the
        // regular payload id.
        if (applyConditionToInternalPayload) {
            suggestedObject.setPayloadId(trackedObject.getInternalPayloadId());
        } else {
            suggestedObject.setPayloadId(trackedObject.getPayloadId());
        }
        suggestedObject.setObjectName(trackedObject.getName());
        suggestedObject.setAgentSystemId(idToAgent.get(trackedObject.getAgentId()).getSystemId());
        suggestedObject.setAgentId(idToAgent.get(trackedObject.getAgentId()).getId());
        return suggestedObject;
    }

    public ConditionTestManager(final TrackedObjectDao trackedObjectDao, final TaggingRuleValidator taggingRuleValidator, final AgentDao agentDao) {
        this.trackedObjectDao = trackedObjectDao;
        this.taggingRuleValidator = taggingRuleValidator;
        this.agentDao = agentDao;
    }
}
