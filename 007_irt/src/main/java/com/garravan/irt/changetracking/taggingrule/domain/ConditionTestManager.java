/*
 * Supports condition testing for tagging rules in two independent ways. retrieveSuggestedObjects
 * validates a rule request and loads the requested agents of the organization into a map keyed by
 * id. It then pages through the latest non-deleted tracked objects of the rule's type for those
 * agents, filters each page with TaggingRuleFilter, and turns the remaining objects into
 * SuggestedObject entries that take their agent details from the map. testCondition validates a
 * request and runs one expression against a supplied payload, using an evaluator chosen by type.
 * It reports the match and the elapsed time, or the error message.
 */
package com.garravan.irt.changetracking.taggingrule.domain;

import com.garravan.commons.fileevaluator.Evaluator;
import com.garravan.commons.fileevaluator.EvaluatorFactory;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestRequest;
import com.garravan.irt.changetracking.taggingrule.dto.ConditionTestResponse;
import com.garravan.irt.changetracking.taggingrule.dto.SuggestedObject;
import com.garravan.irt.changetracking.taggingrule.dto.TaggingRuleRequest;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectPagePaginationSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@SuppressWarnings("checkstyle:DesignForExtension")
public class ConditionTestManager {

    private final TrackedObjectDao trackedObjectDao;
    private final TaggingRuleValidator taggingRuleValidator;
    private final AgentDao agentDao;

    public Set<SuggestedObject> retrieveSuggestedObjects(TaggingRuleRequest taggingRuleRequest, String organizationId, boolean batchMode) {
        log.debug("#retrieveSuggestedConditionEvaluationRequests: taggingRule={}, organizationId={}, batchMode={}", taggingRuleRequest, organizationId, batchMode);
        taggingRuleValidator.validateTaggingRuleRequestForConditionTest(taggingRuleRequest);
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setAgentIds(taggingRuleRequest.getAgentIds());
        // Agents are fetched once, up front, so that each tracked object's agent can be looked up
        // in memory. The map is keyed by entity id, the same value that TrackedObject.getAgentId
        // returns.
        List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
        Map<String, Agent> idToAgent = agents
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        int countOfTrackedObjectsPerBatch = 1000;
        TrackedObjectPagePaginationSearchCriteria trackedObjectPagePaginationSearchCriteria =
            TrackedObjectPagePaginationSearchCriteria.builder(organizationId)
                .isLastObjects(true)
                .isDeleted(false)
                .agentIds(taggingRuleRequest.getAgentIds())
                .trackedObjectTypes(Collections.singletonList(taggingRuleRequest.getObjectType()))
                .countOfObjectsOnPage(countOfTrackedObjectsPerBatch)
                .build();
        // The total count sets how many pages are read. It counts objects before TaggingRuleFilter
        // runs, so filtering never changes the number of pages.
        int totalCountOfTrackedObjects = trackedObjectDao.getCountOfObjects(trackedObjectPagePaginationSearchCriteria, batchMode);
        log.debug("totalCountOfTrackedObjects ={}", totalCountOfTrackedObjects);
        // The division rounds up so a partial last page is still read: 2500 objects give (2500 +
        // 999) / 1000 = 3 pages, exactly 2000 give 2, and 0 give no pages and an empty result.
        int countOfIterations = (totalCountOfTrackedObjects + countOfTrackedObjectsPerBatch - 1)
            / countOfTrackedObjectsPerBatch; // ceil of number
        Set<SuggestedObject> suggestedObjects = new HashSet<>();
        for (int ind = 0; ind < countOfIterations; ind++) {
            // The same criteria object is reused and only its offset moves: page ind skips ind *
            // 1000 objects, so pages 0, 1 and 2 start at 0, 1000 and 2000.
            trackedObjectPagePaginationSearchCriteria.setCountOfSkippedObjects(ind * countOfTrackedObjectsPerBatch);
            List<TrackedObject> trackedObjects = trackedObjectDao.getObjectsOnPage(trackedObjectPagePaginationSearchCriteria, batchMode);
            log.debug("fetched tracked objects {}", trackedObjects.size());
            // Filtering by the rule's scope criteria, object type and evaluator type happens in
            // memory, on each page after it is fetched.
            trackedObjects = TaggingRuleFilter.filterTrackedObjectsByCriteria(
                trackedObjects,
                taggingRuleRequest.getObjectScopeCriteria(),
                taggingRuleRequest.getObjectType(),
                taggingRuleRequest.getEvaluatorType()
            );
            // SuggestedObject defines no equals or hashCode, so these sets keep every created
            // entry by identity rather than merging entries that look alike.
            suggestedObjects.addAll(createSuggestedObjects(trackedObjects, idToAgent, taggingRuleRequest.isApplyConditionToInternalPayload()));
        }
        return suggestedObjects;
    }

    public ConditionTestResponse testCondition(ConditionTestRequest conditionTestRequest) {
        log.debug("#testCondition: conditionTestRequest={}", conditionTestRequest);
        taggingRuleValidator.validateConditionTestRequest(conditionTestRequest);
        ConditionTestResponse conditionTestResponse = new ConditionTestResponse();
        try {
            // Any exception from here on, including one raised while choosing the evaluator or
            // during evaluation, is caught below and returned as an error message instead of
            // propagating. matchFound and duration are then left unset.
            Evaluator evaluator = EvaluatorFactory.createEvaluatorFactoryAccordingToConditionType(conditionTestRequest.getEvaluatorType());
            long startTime = System.nanoTime();
            // The payload text is encoded as UTF-8 bytes before evaluation.
            boolean matches = evaluator.eval(conditionTestRequest.getExpression(), conditionTestRequest.getTestPayload().getBytes(StandardCharsets.UTF_8));
            long endTime = System.nanoTime();
            // Nanoseconds are integer-divided into whole milliseconds, so a run of 1,800,000 ns is
            // reported as 1 and anything under 1 ms as 0. The timing covers only the eval call,
            // not the creation of the evaluator.
            conditionTestResponse.setDuration((endTime - startTime) / 1_000_000);
            conditionTestResponse.setMatchFound(matches);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            conditionTestResponse.setErrorMessage(e.getMessage());
        }
        return conditionTestResponse;
    }

    private Set<SuggestedObject> createSuggestedObjects(List<TrackedObject> trackedObjects, Map<String, Agent> idToAgent, boolean applyConditionToInternalPayload) {
        return trackedObjects
            .stream()
            .map(trackedObject -> createSuggestedObjectFromTrackedObject(trackedObject, idToAgent, applyConditionToInternalPayload))
            .collect(Collectors.toSet());
    }

    /**
     * Every entry gets the rule-wide internal-payload flag. The agent fields come from the map,
     * looked up by the object's agent id, so that agent is expected to be present in the map.
     */
    private SuggestedObject createSuggestedObjectFromTrackedObject(TrackedObject trackedObject, Map<String, Agent> idToAgent, boolean applyConditionToInternalPayload) {
        SuggestedObject suggestedObject = new SuggestedObject();
        suggestedObject.setApplyConditionToInternalPayload(applyConditionToInternalPayload);
        suggestedObject.setObjectName(trackedObject.getName());
        suggestedObject.setTrackedObjectId(trackedObject.getId());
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
