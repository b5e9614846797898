/*
 * Camel bean methods for the initial synchronization phase of a tagging process, working on one
 * shared cached TaggingProcess through TaggingProcessManager. startInitialSynchronization sends
 * each synchronization request to the CTT synchronization filtering route. Each
 * SynchronizationFinishedEvent is recorded on the process under a global lock, and the process is
 * returned only for the event that completes the expected set.
 * shouldContinueTaggingProcessToPerformTagging lets processing go on with that process, or when
 * sync was skipped. initializeCommonHeadersAndUpdateStageIfInitialSyncCompletedSuccessfully then
 * copies ids into headers, turns any failed synchronization into one exception, or moves the stage
 * to TAGGING_OBJECTS.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.process;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.constants.TaggingConstants;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcess;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.domain.TaggingProcessStage;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.mutable.MutableBoolean;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TaggingProcessSynchronizationService {

    private final ProducerTemplate producerTemplate;

    private final TaggingProcessManager taggingProcessManager;

    public void initializeCommonHeadersAndUpdateStageIfInitialSyncCompletedSuccessfully(@Body TaggingProcess taggingProcess, Exchange exchange) {
        log.debug("#initializeCommonHeadersAndUpdateStageIfInitialSyncCompletedSuccessfully: taggingProcess={}", taggingProcess);
        // A null body is treated as no initial sync having run. The headers already on the
        // exchange are kept, and the stage is not changed.
        if (!Optional.ofNullable(taggingProcess).isPresent()) {
            log.debug("no initial sync was triggered, returns to tagging objects");
            return;
        }
        String requestId = taggingProcess.getStartTaggingProcessRequest().getRequestId();
        // The headers are set before any failure is raised, so they are on the exchange even when
        // the method throws.
        exchange.getIn().setHeader("requestId", requestId);
        String organizationId = taggingProcess.getStartTaggingProcessRequest().getOrganizationId();
        exchange.getIn().setHeader("organizationId", organizationId);

        List<String> initialSyncErrors = new ArrayList<>();
        // Failed events are collected while the stream runs, and their rule ids are still
        // included. Rule ids are merged across events without duplicates, so events with [r1, r2]
        // and [r2, r3] give [r1, r2, r3].
        List<String> taggingRuleIds = taggingProcess.getSynchronizationFinishedEvents().stream()
            .peek(synchronizationFinishedEvent -> {
                boolean synchronizationFailed = synchronizationFinishedEvent.getSynchronizationResult().isSynchronizationFailed();
                if (synchronizationFailed) {
                    String synchronizationId = synchronizationFinishedEvent.getSynchronizationId();
                    String errorMessage = synchronizationFinishedEvent.getSynchronizationResult().getErrorMessage();
                    String formattedError = String.format("Synchronization with id %s failed: %s", synchronizationId, errorMessage);
                    initialSyncErrors.add(formattedError);
                }
            })
            .flatMap(event -> ((List<String>) event.getEventHeaders().get(TaggingConstants.TaggingEnumeration.TAGGING_RULE_IDS.name())).stream())
            .distinct()
            .collect(Collectors.toList());
        exchange.getIn().setHeader("taggingRuleIds", taggingRuleIds);

        // All failures are joined by newlines into one exception, and the stage stays unchanged.
        if (!initialSyncErrors.isEmpty()) {
            String aggregatedErrorMessages = String.join("\n", initialSyncErrors);
            log.error(aggregatedErrorMessages);
            throw new ApplicationException(aggregatedErrorMessages);
        }
        updateTaggingProcessStage(taggingProcess);
    }

    /**
     * A null skipInitialSync header counts as false, so a null process with no header stops the
     * flow.
     */
    public boolean shouldContinueTaggingProcessToPerformTagging(TaggingProcess taggingProcess, @Header("skipInitialSync") Boolean skipInitialSync) {
        return taggingProcess != null || (skipInitialSync != null && skipInitialSync);
    }

    /**
     * Returns null for a null event and for every event except the one that finishes the last
     * outstanding synchronization.
     */
    public TaggingProcess retrieveTaggingProcessThatHasAllRequiredInitialSynchronizationsCompleted(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#retrieveTaggingProcessThatHasAllRequiredInitialSynchronizationsCompleted(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        if (!Optional.ofNullable(synchronizationFinishedEvent).isPresent()) {
            log.debug("synchronizationFinishedEvent is empty");
            return null;
        }
        // A MutableBoolean is used because the lambda cannot assign a local variable.
        MutableBoolean taggingProcessWithInitialSynchronizationsIsFinished = new MutableBoolean(false);
        TaggingProcess taggingProcessAfterEvaluationOfInitialSync = taggingProcessManager.updateTaggingProcessWithGlobalLock(
            extractRequestIdFromSynchronizationEvent(synchronizationFinishedEvent),
            taggingProcess -> {
                // The id is recorded before the unfinished check below, so this event already
                // counts as finished.
                taggingProcess.getFinishedSynchronizationRequests().add(synchronizationFinishedEvent.getSynchronizationId());
                taggingProcess.getSynchronizationFinishedEvents().add(synchronizationFinishedEvent);

                taggingProcess.logProgress(String.format("Initial synchronization of %s took %d ms",
                    synchronizationFinishedEvent.getSynchronizationResult().getAgentSystemId(),
                    (synchronizationFinishedEvent.getSynchronizationResult().getDuration() / 1000000L)
                ));


                // Only the event that completes the set flags the process, and earlier events are
                // logged and yield null.
                if (!taggingProcess.hasUnfinishedSynchronizationRequests()) {
                    taggingProcessWithInitialSynchronizationsIsFinished.setTrue();
                } else {
                    log.debug("Skipping synchronization result {}, because it is not the last for tagging process {}.", synchronizationFinishedEvent, taggingProcess.getRequestId());
                }
            }
        );
        if (taggingProcessWithInitialSynchronizationsIsFinished.booleanValue()) {
            log.debug("all initial synchronizations are finished {}", taggingProcessAfterEvaluationOfInitialSync);
            return taggingProcessAfterEvaluationOfInitialSync;
        }
        return null;
    }

    public String extractRequestIdFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractRequestIdFromSynchronizationEvent(SynchronizationFinishedEvent synchronizationFinishedEvent): {}", synchronizationFinishedEvent);
        // The process id is read from the event headers and cast to String.
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.TAGGING_PROCESS_ID.name());
    }

    /**
     * Sends one message per request with a null body, carrying the agent id, organization id and
     * the request itself as headers.
     */
    public void startInitialSynchronization(List<CttSynchronizationRequest> cttSynchronizationRequests, String organizationId) {
        log.debug("#startInitialSynchronization: cttSynchronizationRequests={}", cttSynchronizationRequests);
        cttSynchronizationRequests.forEach(cttSynchronizationRequest -> {
            Map<String, Object> headers = new HashMap<>();
            headers.put("agentId", cttSynchronizationRequest.getAgentId());
            headers.put("organizationId", organizationId);
            headers.put("synchronizationRequest", cttSynchronizationRequest);
            producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
        });
    }

    /**
     * The stage change goes through the manager's cached copy, keyed by the request id.
     */
    private void updateTaggingProcessStage(TaggingProcess taggingProcess) {
        Consumer<TaggingProcess> taggingProcessConsumer = taggingProcessForUpdate -> {
            taggingProcessForUpdate.logProgress("Initial Sync completed, proceed to perform tagging.");
            taggingProcessForUpdate.setStage(TaggingProcessStage.TAGGING_OBJECTS);
        };
        taggingProcessManager.updateCachedTaggingProcess(taggingProcess.getStartTaggingProcessRequest().getRequestId(), taggingProcessConsumer);
    }


}
