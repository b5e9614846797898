/*
 * Starts a tagging process for a request. It validates the request, builds a start request, and
 * registers the process with the manager. It then marks every listed tagging rule as started and
 * persists each one. Unless initial synchronization is skipped, it builds one synchronization
 * request per agent and hands them to the synchronization service; their finish-event headers
 * point at the tagging objects queue. Otherwise it sends the process straight to that queue
 * through Camel. If startup fails, it logs the error, finalizes the process if it is still
 * registered, and rethrows the original exception.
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
import com.garravan.irt.dao.daowrapper.PropertyDao;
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
    private final PropertyDao propertyDao;

    @Override
    public StartTaggingProcessResult tagObjects(TaggingRequest taggingRequest) {
        log.debug("Starting tag elements by request {}", taggingRequest);

        // Validation runs outside the try in createAndStartTaggingProcess, so a failure here
        // reaches the caller before anything is registered and without finalizer cleanup.
        taggingRequest.validate();

        StartTaggingProcessRequest startTaggingProcessRequest = startTaggingProcessRequestFactory.create(taggingRequest);
        return createAndStartTaggingProcess(startTaggingProcessRequest, taggingRequest);
    }


    /**
     * Order matters: each rule's started state is persisted first. Tagging itself then runs later
     * off the seda queue, reached either directly or through the synchronization finished event.
     */
    private void startTaggingProcessAsynchronously(TaggingProcess taggingProcess, boolean batchMode) {
        log.debug("startTaggingProcessAsynchronously: taggingProcess={}", taggingProcess);
        updateStartDateOfTaggingRule(taggingProcess, batchMode);
        // When synchronization runs, this method sends nothing to the tagging route; the
        // DESTINATION header set in createCttSynchronizationRequest routes the finish event there
        // instead.
        if (!taggingProcess.getStartTaggingProcessRequest().isSkipInitialSynchronization()) {
            log.debug("initial sync is started requestId={}", taggingProcess.getRequestId());
            List<CttSynchronizationRequest> cttSynchronizationRequests = prepareCttSynchronizationRequests(taggingProcess, batchMode);
            taggingProcessSynchronizationService.startInitialSynchronization(
                cttSynchronizationRequests,
                taggingProcess.getStartTaggingProcessRequest().getOrganizationId()
            );
        } else {
            sendToTaggingObjectsRoute(taggingProcess);
        }
    }

    private void updateStartDateOfTaggingRule(TaggingProcess taggingProcess, boolean batchMode) {
        // The peek mutates each rule: it starts its process info with the request id, writes the
        // info back and re-serializes the additional data. The terminal collect is what forces
        // that mutation to run. A rule listed under two agents is started and updated once per
        // occurrence.
        List<TaggingRule> taggingRules = taggingProcess.getStartTaggingProcessRequest()
            .getAgentIdToTaggingRules()
            .values()
            .stream()
            .flatMap(Collection::stream)
            .peek(
                taggingRule -> {
                    TaggingProcessInfo taggingProcessInfo = taggingRule.getDeserializedAdditionalData().getTaggingProcessInfo();
                    taggingProcessInfo.start(taggingProcess.getRequestId());
                    // Writing the info back and serializing before the update makes the serialized
                    // additional data carry the started state.
                    taggingRule.getDeserializedAdditionalData().setTaggingProcessInfo(taggingProcessInfo);
                    taggingRule.serializeAdditionalData();
                }
            )
            .collect(Collectors.toList());

        // All rules are marked before any update is issued, and the batch flag from the request
        // decides how each update is executed.
        taggingRules.forEach(taggingRule -> taggingRuleDao.update(taggingRule, batchMode));
    }

    /**
     * Builds one synchronization request per agent key. The registry and tracked object type lists
     * follow that agent's rule list in order and length, keeping duplicates: two rules of the same
     * object type give two equal entries.
     */
    private List<CttSynchronizationRequest> prepareCttSynchronizationRequests(TaggingProcess taggingProcess, boolean batchMode) {
        Map<String, List<TaggingRule>> agentIdToTaggingRules = taggingProcess.getStartTaggingProcessRequest().getAgentIdToTaggingRules();

        List<CttSynchronizationRequest> cttSynchronizationRequests = new ArrayList<>();
        for (Map.Entry<String, List<TaggingRule>> agentIdToTaggingRulesEntry : agentIdToTaggingRules.entrySet()) {
            List<RegistryType> registryTypes = agentIdToTaggingRulesEntry.getValue().stream()
                .map(taggingRule -> TrackedObjectType.getRegistryTypeByObjectType(taggingRule.getObjectType()))
                .collect(Collectors.toList());

            List<TrackedObjectType> trackedObjectTypes = agentIdToTaggingRulesEntry.getValue().stream()
                .map(TaggingRule::getObjectType)
                .collect(Collectors.toList());

            CttSynchronizationRequest synchronizationRequest = createCttSynchronizationRequest(
                registryTypes,
                trackedObjectTypes,
                agentIdToTaggingRulesEntry,
                taggingProcess,
                batchMode
            );

            cttSynchronizationRequests.add(synchronizationRequest);
        }

        // The synchronization ids are fresh random UUIDs, so this set has exactly one id per agent
        // entry.
        Set<String> relatedSynchronizationRequests = cttSynchronizationRequests.stream()
            .map(CttSynchronizationRequest::getSynchronizationId)
            .collect(Collectors.toSet());

        // The caller starts synchronization only after this returns, so the cached process already
        // holds its related synchronization ids when any synchronization begins.
        taggingProcessManager.updateCachedTaggingProcess(
            taggingProcess.getStartTaggingProcessRequest().getRequestId(),
            taggingProcessToSetRelatedSynchronizationRequests -> taggingProcessToSetRelatedSynchronizationRequests.setRelatedSynchronizationRequests(
                relatedSynchronizationRequests
            )
        );
        return cttSynchronizationRequests;
    }

    /**
     * This is reached only from the skip branch, so the skipInitialSync header is always true
     * here. taggingRuleIds covers the rules of all agents, not one agent's subset.
     */
    private void sendToTaggingObjectsRoute(TaggingProcess taggingProcess) {
        log.debug("#sendToTaggingObjectsRoute: taggingProcess={}", taggingProcess);
        StartTaggingProcessRequest startTaggingProcessRequest = taggingProcess.getStartTaggingProcessRequest();
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", startTaggingProcessRequest.getOrganizationId());
        headers.put("taggingRuleIds", startTaggingProcessRequest.getTaggingRuleIds());
        headers.put("skipInitialSync", taggingProcess.getStartTaggingProcessRequest().isSkipInitialSynchronization());
        headers.put("requestId", taggingProcess.getRequestId());
        // The body is null and everything travels in headers. This endpoint URI is the same one
        // used as the DESTINATION of synchronization finish events, and purgeWhenStopping drops
        // pending messages when the route stops.
        producerTemplate.sendBodyAndHeaders("seda:executeTaggingObjects?purgeWhenStopping=true", null, headers);
    }

    /**
     * The result carries only the request id; the tagging work continues asynchronously. The try
     * body throws only unchecked exceptions, so Java's precise rethrow lets the rethrow compile
     * without a throws clause after cleanup.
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
     * The request is typed as AbstractProcessRequest, and its simple class name and toString go
     * into the message. The same message is passed to the finalizer as the failure reason.
     */
    private void handleExceptionAndDeleteRegisteredTaggingProcess(
        Exception ex,
        StartTaggingProcessRequest startTaggingProcessRequest,
        AbstractProcessRequest request
    ) {
        String errorMessage = String.format(
            "Processing of %s request %s failed. Related tagging rule ids: %s. Cause: %s",
            request.getClass().getSimpleName(),
            request,
            startTaggingProcessRequest.getTaggingRuleIds(),
            ex.getMessage()
        );
        log.error(errorMessage, ex);
        // Finalizer errors are caught and only logged, so the exception that started the cleanup
        // is the one rethrown to the caller.
        try {
            taggingProcessFinalizer.finishTaggingProcessIfRegistered(
                startTaggingProcessRequest.getRequestId(),
                startTaggingProcessRequest.getTaggingRuleIds(),
                startTaggingProcessRequest.getOrganizationId(),
                errorMessage
            );
        } catch (Exception finishProcessEx) {
            log.error(
                String.format(
                    "Error occurred during tagging process %s: %s",
                    startTaggingProcessRequest.getRequestId(),
                    ExceptionUtils.getMessage(finishProcessEx)
                ),
                finishProcessEx
            );
        }
    }

    /**
     * Builds the request for a single agent, the map entry's key, and gives it a new random
     * synchronization id. The skip-data-types flag comes from the organization's default property,
     * read with the same batch flag.
     */
    private CttSynchronizationRequest createCttSynchronizationRequest(
        List<RegistryType> registryTypes,
        List<TrackedObjectType> trackedObjectTypes,
        Map.Entry<String, List<TaggingRule>> agentIdToTaggingRulesEntry,
        TaggingProcess taggingProcess,
        boolean batchMode
    ) {
        CttSynchronizationRequest synchronizationRequest = new CttSynchronizationRequest();
        synchronizationRequest.setSynchronizationId(UUID.randomUUID().toString());
        synchronizationRequest.setRegistryTypes(registryTypes);
        synchronizationRequest.setTrackedObjectTypes(trackedObjectTypes);
        synchronizationRequest.setAgentId(agentIdToTaggingRulesEntry.getKey());
        synchronizationRequest.setSkipSynchronizationOfDataTypes(
            propertyDao.isSkipSynchronizationOfDataTypesByDefault(
                taggingProcess.getOrganizationId(),
                batchMode
            )
        );
        StartTaggingProcessRequest startTaggingProcessRequest = taggingProcess.getStartTaggingProcessRequest();
        // once synchronization finishes, the tagging objects route is triggered
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(SynchronizationFinishedEvent.EventHeader.DESTINATION.name(), "seda:executeTaggingObjects?purgeWhenStopping=true");
        // The process id lets the finish event be tied back to this tagging process.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(TaggingConstants.TaggingEnumeration.TAGGING_PROCESS_ID.name(), startTaggingProcessRequest.getRequestId());
        // Only this agent's rule ids are sent, in list order; an agent with rules r1 and r2
        // carries [r1, r2]. The direct route instead gets the ids of every rule.
        List<String> taggingRuleIds = agentIdToTaggingRulesEntry.getValue().stream().map(AbstractEntity::getId).collect(Collectors.toList());
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(TaggingConstants.TaggingEnumeration.TAGGING_RULE_IDS.name(), taggingRuleIds);
        return synchronizationRequest;
    }
}
