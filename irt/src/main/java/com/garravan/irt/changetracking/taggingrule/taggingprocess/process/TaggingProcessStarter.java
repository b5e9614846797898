/*
 * Starts a tagging process from a TaggingRequest: the request is validated, turned into a
 * StartTaggingProcessRequest, registered as a TaggingProcess, and every tagging rule in it is
 * marked as started and saved. After that, either one synchronization request per agent is handed
 * to TaggingProcessSynchronizationService, or, when initial sync is skipped, the process goes
 * straight to the "seda:executeTaggingObjects" queue. Each synchronization request carries event
 * headers that send its finished event back to that same queue, together with the process id and
 * that agent's rule ids. The ids of all generated synchronization requests are stored on the
 * cached process so that later completions can be counted against them. On any exception the
 * registered process is finished with an error message and the exception is rethrown.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.TaggingProcessApi;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.constants.TaggingConstants;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.StartTaggingProcessRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.StartTaggingProcessRequestFactory;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingProcessInfo;
import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.TaggingRuleDao;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
class TaggingProcessStarter implements TaggingProcessApi {

    private final TaggingProcessSynchronizationService taggingProcessSynchronizationService;

    private final TaggingProcessManager taggingProcessManager;

    private final ProducerTemplate producerTemplate;

    private final TaggingProcessFinalizer taggingProcessFinalizer;

    private final StartTaggingProcessRequestFactory startTaggingProcessRequestFactory;

    private final TaggingRuleDao taggingRuleDao;

    /**
     * Validation runs before the factory builds the internal request. The returned result only
     * carries the request id, because synchronization and tagging continue asynchronously after
     * this call returns.
     */
    @Override
    public StartTaggingProcessResult tagObjects(TaggingRequest taggingRequest) {
        log.debug("Starting tag elements by request {}", taggingRequest);
        taggingRequest.validate();

        StartTaggingProcessRequest startTaggingProcessRequest = startTaggingProcessRequestFactory.create(taggingRequest);
        return createAndStartTaggingProcess(startTaggingProcessRequest, taggingRequest);
    }

    private void startTaggingProcessAsynchronously(TaggingProcess taggingProcess, boolean batchMode) {
        log.debug("startTaggingProcessAsynchronously: taggingProcess={}", taggingProcess);
        // The rules' start info is persisted before any synchronization or tagging message is
        // sent, so no downstream step can run before the rules are marked as started.
        updateStartDateOfTaggingRule(taggingProcess, batchMode);
        if (!taggingProcess.getStartTaggingProcessRequest().isSkipInitialSynchronization()) {
            log.debug("initial sync is started requestId={}", taggingProcess.getRequestId());
            taggingProcessSynchronizationService.startInitialSynchronization(
                prepareCttSynchronizationRequests(taggingProcess),
                taggingProcess.getStartTaggingProcessRequest().getOrganizationId()
            );
        } else {
            // When initial sync is skipped, no synchronization ids are stored on the process and
            // tagging is queued right away.
            sendToTaggingObjectsRoute(taggingProcess);
        }
    }

    /**
     * Flattens the rules of all agents into one list. Each rule's TaggingProcessInfo is started
     * with the process request id and put back, and its additional data is reserialized so the
     * persisted form matches the deserialized change. The DAO updates run only after the whole
     * list is collected.
     */
    private void updateStartDateOfTaggingRule(TaggingProcess taggingProcess, boolean batchMode) {
        List<TaggingRule> taggingRules = taggingProcess.getStartTaggingProcessRequest()
            .getAgentIdToTaggingRules()
            .values()
            .stream()
            .flatMap(Collection::stream)
            .peek(taggingRule -> {
                TaggingProcessInfo taggingProcessInfo = taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo();
                taggingProcessInfo.start(taggingProcess.getRequestId());
                taggingRule.getDeserializedAdditionalData().setTaggingProcessInfo(taggingProcessInfo);
                taggingRule.serializeAdditionalData();
            })
            .collect(Collectors.toList());
        // batchMode comes from TaggingRequest.isUseBatchSqlSession and is passed straight to the
        // DAO for every rule.
        taggingRules.forEach(taggingRule -> taggingRuleDao.update(taggingRule, batchMode));
    }

    /**
     * Builds one synchronization request per agent id key. Registry types come from each rule's
     * platform and are not deduplicated, so two rules on the same platform repeat that platform's
     * registry types. Tracked object types hold one entry per rule.
     */
    private List<CttSynchronizationRequest> prepareCttSynchronizationRequests(TaggingProcess taggingProcess) {
        Map<String, List<TaggingRule>> agentIdToTaggingRules = taggingProcess.getStartTaggingProcessRequest().getAgentIdToTaggingRules();
        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        for (Map.Entry<String, List<TaggingRule>> agentIdToTaggingRulesEntry : agentIdToTaggingRules.entrySet()) {
            List<RegistryType> registryTypes = agentIdToTaggingRulesEntry.getValue().stream()
                .flatMap(taggingRule -> RegistryType.getRegistryTypesByAgentPlatformForTaggingRule(taggingRule.getPlatform()).stream())
                .collect(Collectors.toList());

            List<TrackedObjectType> trackedObjectTypes = agentIdToTaggingRulesEntry.getValue().stream().map(TaggingRule::getObjectType).collect(Collectors.toList());

            CttSynchronizationRequest synchronizationRequest = createCttSynchronizationRequest(registryTypes, trackedObjectTypes, agentIdToTaggingRulesEntry, taggingProcess);
            cttSynchronizationRequests.add(synchronizationRequest);
        }
        // This runs before the caller sends any request, because the list is built as an argument
        // to startInitialSynchronization. The cached process therefore knows every expected
        // synchronization id before the first finished event can arrive.
        Set<String> relatedSynchronizationRequests = cttSynchronizationRequests.stream().map(CttSynchronizationRequest::getSynchronizationId).collect(Collectors.toSet());
        this.taggingProcessManager.updateCachedTaggingProcess(taggingProcess.getStartTaggingProcessRequest().getRequestId(), taggingProcessToSetRelatedSynchronizationRequests ->
            taggingProcessToSetRelatedSynchronizationRequests.setRelatedSynchronizationRequests(relatedSynchronizationRequests)
        );
        return cttSynchronizationRequests;
    }

    /**
     * The body is null and all data travels in headers. The rule ids here cover every agent of the
     * request, and skipInitialSync lets the route continue without a TaggingProcess body.
     * purgeWhenStopping is a Camel seda option that drops queued messages when the endpoint stops.
     */
    private void sendToTaggingObjectsRoute(TaggingProcess taggingProcess) {
        log.debug("#sendToTaggingObjectsRoute: taggingProcess={}", taggingProcess);
        StartTaggingProcessRequest startTaggingProcessRequest = taggingProcess.getStartTaggingProcessRequest();
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", startTaggingProcessRequest.getOrganizationId());
        headers.put("taggingRuleIds", startTaggingProcessRequest.getTaggingRuleIds());
        headers.put("skipInitialSync", taggingProcess.getStartTaggingProcessRequest().isSkipInitialSynchronization());
        headers.put("requestId", taggingProcess.getRequestId());
        producerTemplate.sendBodyAndHeaders("seda:executeTaggingObjects?purgeWhenStopping=true", null, headers);
    }

    /**
     * The result is built only after registration and dispatch succeed. Rethrowing ex as Exception
     * compiles because the try block throws no checked exceptions.
     */
    private StartTaggingProcessResult createAndStartTaggingProcess(StartTaggingProcessRequest startTaggingProcessRequest, TaggingRequest taggingRequest) {
        try {
            startTaggingProcessAsynchronously(registerNewTaggingProcess(startTaggingProcessRequest), taggingRequest.isUseBatchSqlSession());
            return new StartTaggingProcessResult(startTaggingProcessRequest.getRequestId());
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredTaggingProcess(ex, startTaggingProcessRequest, taggingRequest);
            throw ex;
        }
    }

    private TaggingProcess registerNewTaggingProcess(StartTaggingProcessRequest startTaggingProcessRequest) {
        return taggingProcessManager.registerNewTaggingProcess(startTaggingProcessRequest);
    }

    /**
     * The error message names the simple class name of the request, the rule ids and the cause. A
     * failure while finishing the process is only logged, so it never replaces the original
     * exception that the caller rethrows.
     */
    private void handleExceptionAndDeleteRegisteredTaggingProcess(Exception ex, StartTaggingProcessRequest startTaggingProcessRequest, AbstractProcessRequest request) {
        String errorMessage = String.format("Processing of %s request %s failed. Related tagging rule ids: %s. Cause: %s",
            request.getClass().getSimpleName(), request, startTaggingProcessRequest.getTaggingRuleIds(), ex.getMessage());
        log.error(errorMessage, ex);
        try {
            taggingProcessFinalizer.finishTaggingProcessIfRegistered(
                startTaggingProcessRequest.getRequestId(),
                startTaggingProcessRequest.getTaggingRuleIds(),
                startTaggingProcessRequest.getOrganizationId(),
                errorMessage
            );
        } catch (Exception finishProcessEx) {
            log.error(String.format("Error occurred during tagging process %s: %s", startTaggingProcessRequest.getRequestId(), ExceptionUtils.getMessage(finishProcessEx)), finishProcessEx);
        }
    }

    /**
     * Each request gets a random UUID as its synchronization id, and the starter tracks these ids
     * on the process.
     */
    private CttSynchronizationRequest createCttSynchronizationRequest(List<RegistryType> registryTypes,
                                                                      List<TrackedObjectType> trackedObjectTypes,
                                                                      Map.Entry<String, List<TaggingRule>> agentIdToTaggingRulesEntry,
                                                                      TaggingProcess taggingProcess) {
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        synchronizationRequest.setSynchronizationId(UUID.randomUUID().toString());
        synchronizationRequest.setRegistryTypes(registryTypes);
        synchronizationRequest.setTrackedObjectTypes(trackedObjectTypes);
        synchronizationRequest.setAgentId(agentIdToTaggingRulesEntry.getKey());

        StartTaggingProcessRequest startTaggingProcessRequest = taggingProcess.getStartTaggingProcessRequest();
        // The finished-event headers tell the synchronization side where to route the finished
        // event and which process it belongs to.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
            SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
            "seda:executeTaggingObjects?purgeWhenStopping=true"
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(TaggingConstants.TaggingEnumeration.TAGGING_PROCESS_ID.name(), startTaggingProcessRequest.getRequestId());
        // Only the rule ids of this agent are attached. For example, agent A with rules r1 and r2
        // gets [r1, r2] even when other agents have more rules.
        List<String> taggingRuleIds = agentIdToTaggingRulesEntry.getValue().stream().map(AbstractEntity::getId).collect(Collectors.toList());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(TaggingConstants.TaggingEnumeration.TAGGING_RULE_IDS.name(), taggingRuleIds);
        return synchronizationRequest;
    }

}
