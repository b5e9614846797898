/*
 * Builds the synchronization requests that start and continue a MIG update, and turns
 * finished-synchronization events back into exchange headers for MigUpdateProcessPipeline.
 * startInitialSynchronization sends the first request, whose event returns to the
 * executeEnableAllElements route. That route calls
 * initializeCommonHeadersAfterInitialSynchronization and then createPostSynchronizationRequest,
 * whose event in turn returns to the finishMigUpdate route that uses extractRequestId. The process
 * id travels as the MIG_PROCESS_ID event header in both requests, and each request step first
 * moves the cached process to a new stage through MigUpdateProcessManager.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessStage;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.SynchronizationFinishedEvent;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.camel.Body;
import org.apache.camel.Exchange;
import org.apache.camel.Header;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class MigUpdateProcessSynchronizationService {

    private static final Logger log = LoggerFactory.getLogger(MigUpdateProcessSynchronizationService.class);

    /**
     * Used only by startInitialSynchronization to send the first request; the post-synchronization
     * request is returned to the pipeline, which sends it itself.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Holds the cached MigUpdateProcess records whose stage each request step advances.
     */
    private final MigUpdateProcessManager migUpdateProcessManager;

    /**
     * Returns the process id stored under MIG_PROCESS_ID in the event headers, or null when that
     * entry is absent. A non-String value fails the cast with ClassCastException.
     */
    public String extractRequestId(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractRequestId: synchronizationFinishedEvent={}", synchronizationFinishedEvent);
        return (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name());
    }

    /**
     * Copies values from a finished initial-synchronization event into exchange headers, and
     * throws ApplicationException when the synchronization failed. For example, a failed result
     * with id 17 and message "timeout" gives "Synchronization with id 17 failed: timeout".
     */
    public void initializeCommonHeadersAfterInitialSynchronization(
            @Body SynchronizationFinishedEvent synchronizationFinishedEvent,
            Exchange exchange
    ) {
        log.debug("#initializeCommonHeadersAfterInitialSynchronization: synchronizationFinishedEvent={}", synchronizationFinishedEvent);
        CttSynchronizationResult cttSynchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
        // requestId is set before the failure check, and only when not blank, so a failed event
        // still leaves it on the exchange for the pipeline's error handling. A blank id leaves any
        // existing header untouched.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders().get(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name());
        if (StringUtils.isNotBlank(requestId)) {
            exchange.getIn().setHeader("requestId", requestId);
        }
        if (cttSynchronizationResult.isSynchronizationFailed()) {
            String errorMessage = String.format(
                    "Synchronization with id %s failed: %s",
                    cttSynchronizationResult.getSynchronizationResultId(),
                    cttSynchronizationResult.getErrorMessage()
            );
            throw new ApplicationException(errorMessage);
        }
        // agentId and organizationId are set only after the check passes. organizationId is read
        // under the plain key "organizationId" and is set even when null.
        exchange.getIn().setHeader("agentId", cttSynchronizationResult.getAgentId());

        String organizationId = (String) synchronizationFinishedEvent.getEventHeaders().get("organizationId");
        exchange.getIn().setHeader("organizationId", organizationId);
    }

    /**
     * Moves the cached process to POST_SYNCHRONIZATION and returns a MIG default request for the
     * same agent. Its DESTINATION sends the finished event to the finishMigUpdate route, and
     * MIG_PROCESS_ID carries requestId so extractRequestId can recover it there. A missing
     * requestId header arrives here as null.
     */
    public CttSynchronizationRequest createPostSynchronizationRequest(
            @Header("requestId") String requestId,
            @Header("agentId") String agentId
    ) {
        log.debug("#createPostSynchronizationRequest: requestId={}, agentId={}", requestId, agentId);
        Consumer<MigUpdateProcess> migUpdateProcessConsumer = migUpdateProcess ->
                migUpdateProcessManager.updateMigUpdateProcess(
                        migUpdateProcess,
                        MigUpdateProcessStage.POST_SYNCHRONIZATION,
                        "Start post-synchronization for TPM objects"
                );
        migUpdateProcessManager.updateCachedMigUpdateProcess(requestId, migUpdateProcessConsumer);

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createMigDefaultRequest();
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:finishMigUpdate?purgeWhenStopping=true"
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(),
                requestId
        );
        return synchronizationRequest;
    }

    /**
     * Starts a MIG update. The request's event is routed back to executeEnableAllElements with the
     * object name and process id, and the cached process moves to INITIAL_SYNCHRONIZATION. Only
     * then is the request sent, so if the stage update throws, nothing is sent.
     */
    public void startInitialSynchronization(MigUpdateProcess migUpdateProcess) {
        log.debug("#startInitialSynchronization: migUpdateProcess={}", migUpdateProcess);
        StartMigUpdateProcessRequest startMigUpdateProcessRequest = migUpdateProcess.getStartMigUpdateProcessRequest();

        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createMigDefaultRequest();
        synchronizationRequest.setAgentId(startMigUpdateProcessRequest.getAgentId());

        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:executeEnableAllElements?purgeWhenStopping=true"
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.MIG_OBJECT_NAME.name(),
                startMigUpdateProcessRequest.getObjectName()
        );
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(),
                startMigUpdateProcessRequest.getRequestId()
        );

        Consumer<MigUpdateProcess> migUpdateProcessConsumer = migUpdateProcessInitial ->
                migUpdateProcessManager.updateMigUpdateProcess(
                        migUpdateProcessInitial,
                        MigUpdateProcessStage.INITIAL_SYNCHRONIZATION,
                        "Proceed to start initial synchronization for TPM objects"
                );
        migUpdateProcessManager.updateCachedMigUpdateProcess(startMigUpdateProcessRequest.getRequestId(), migUpdateProcessConsumer);

        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", startMigUpdateProcessRequest.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);

        // The body is null; the filtering route receives the request, agent and organization as
        // headers. Both pipelines use the synchronizationRequest and agentId header names when
        // they send there.
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, null, headers);
    }

    public MigUpdateProcessSynchronizationService(
            final ProducerTemplate producerTemplate,
            final MigUpdateProcessManager migUpdateProcessManager
    ) {
        this.producerTemplate = producerTemplate;
        this.migUpdateProcessManager = migUpdateProcessManager;
    }
}
