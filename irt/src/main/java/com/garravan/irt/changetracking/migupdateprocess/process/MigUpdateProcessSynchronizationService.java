/*
 * Drives a MIG update process through two synchronization rounds by way of Camel messages.
 * startInitialSynchronization marks the cached process as being in the initial synchronization
 * stage, then sends a synchronization request to the filtering route. That request carries
 * finished-event headers naming a destination endpoint and the process request id. When a finished
 * event arrives, its MIG_PROCESS_ID header links it back to the process. The other methods are
 * bound to message parts with @Body and @Header, so routes call them as bean methods. They copy
 * request id, agent and organization into exchange headers and build a post-synchronization
 * request aimed at another endpoint. Either failure check throws ApplicationException when the
 * synchronization result is marked failed.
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
    private final ProducerTemplate producerTemplate;
    private final MigUpdateProcessManager migUpdateProcessManager;

    /**
     * Throws if the synchronization failed, otherwise returns the request id. A missing, empty or
     * whitespace-only id, such as "  ", becomes null.
     */
    public String extractRequestIdIfPostSyncCompletedSuccessfully(@Body SynchronizationFinishedEvent synchronizationFinishedEvent) {
        log.debug("#extractRequestIdIfPostSyncCompletedSuccessfully: synchronizationFinishedEvent={}",
            synchronizationFinishedEvent);
        CttSynchronizationResult cttSynchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
        if (cttSynchronizationResult.isSynchronizationFailed()) {
            String errorMessage = String.format("Synchronization with id %s is failed: %s",
                cttSynchronizationResult.getSynchronizationResultId(),
                cttSynchronizationResult.getErrorMessage());
            throw new ApplicationException(errorMessage);
        }
        // createPostSynchronizationRequest stores this header as a String, so the cast matches
        // what this class itself puts in.
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name());
        return StringUtils.isNotBlank(requestId) ? requestId : null;
    }

    /**
     * The request id header is set before the failure check, so it is already on the exchange when
     * the method throws for a failed synchronization.
     */
    public void initializeCommonHeadersIfInitialSyncCompletedSuccessfully(@Body SynchronizationFinishedEvent synchronizationFinishedEvent,
                                                                          Exchange exchange) {
        log.debug("#initializeCommonHeadersIfInitialSyncCompletedSuccessfully: synchronizationFinishedEvent={}",
            synchronizationFinishedEvent);
        CttSynchronizationResult cttSynchronizationResult = synchronizationFinishedEvent.getSynchronizationResult();
        String requestId = (String) synchronizationFinishedEvent.getEventHeaders()
            .get(SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name());
        if (StringUtils.isNotBlank(requestId)) {
            exchange.getIn().setHeader("requestId", requestId);
        }
        if (cttSynchronizationResult.isSynchronizationFailed()) {
            String errorMessage = String.format("Synchronization with id %s failed: %s",
                cttSynchronizationResult.getSynchronizationResultId(),
                cttSynchronizationResult.getErrorMessage());
            throw new ApplicationException(errorMessage);
        }
        // The agent id comes from the synchronization result, while the organization id comes from
        // the event headers under the plain key "organizationId".
        exchange.getIn().setHeader("agentId", cttSynchronizationResult.getAgentId());
        String organizationId = (String) synchronizationFinishedEvent.getEventHeaders()
                .get("organizationId");
        exchange.getIn().setHeader("organizationId", organizationId);
    }

    /**
     * Both parameters are read from exchange headers, such as those that
     * initializeCommonHeadersIfInitialSyncCompletedSuccessfully sets.
     */
    public CttSynchronizationRequest createPostSynchronizationRequest(
        @Header("requestId") String requestId,
        @Header("agentId") String agentId) {
        log.debug("#createPostSynchronizationRequest: requestId={}, agentId={}",
            requestId,
            agentId);

        // The stage change is applied to the cached process found by request id, before the new
        // request is built.
        Consumer<MigUpdateProcess> migUpdateProcessConsumer =
            (migUpdateProcess ->
                migUpdateProcessManager.updateMigUpdateProcess(migUpdateProcess,
                    MigUpdateProcessStage.POST_SYNCHRONIZATION,
                    "Start post-synchronization for TPM objects")
            );

        migUpdateProcessManager.updateCachedMigUpdateProcess(requestId, migUpdateProcessConsumer);

        // Starts from the MIG default request and overrides only the agent. The finished event is
        // then routed to the finishMigUpdate seda queue, and purgeWhenStopping discards pending
        // messages when that endpoint stops.
        CttSynchronizationRequest synchronizationRequest = CttSynchronizationRequest.createMigDefaultRequest();
        synchronizationRequest.setAgentId(agentId);
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.DESTINATION.name(),
                "seda:finishMigUpdate?purgeWhenStopping=true"
        );
        // The request id travels in the finished-event headers, which is where
        // extractRequestIdIfPostSyncCompletedSuccessfully reads it back.
        synchronizationRequest.getSynchronizationFinishedEventHeaders().put(
                SynchronizationFinishedEvent.EventHeader.MIG_PROCESS_ID.name(),
                requestId
        );
        return synchronizationRequest;
    }

    public void startInitialSynchronization(MigUpdateProcess migUpdateProcess) {
        log.debug("#startInitialSynchronization: migUpdateProcess={}", migUpdateProcess);
        StartMigUpdateProcessRequest startMigUpdateProcessRequest = migUpdateProcess.getStartMigUpdateProcessRequest();

        // Unlike the post-synchronization request, this one also carries the MIG object name. Its
        // finished event is routed to the executeEnableAllElements seda queue.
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

        // The cached process is moved to INITIAL_SYNCHRONIZATION before the message is sent. A
        // send failure therefore leaves the process in that stage, for MigUpdateProcessStarter to
        // finish.
        Consumer<MigUpdateProcess> migUpdateProcessConsumer =
            (migUpdateProcessInitial ->
                migUpdateProcessManager.updateMigUpdateProcess(migUpdateProcessInitial,
                    MigUpdateProcessStage.INITIAL_SYNCHRONIZATION,
                    "Proceed to start initial synchronization for TPM objects")
            );

        migUpdateProcessManager.updateCachedMigUpdateProcess(startMigUpdateProcessRequest.getRequestId(),
            migUpdateProcessConsumer);

        // The body is null; agent, organization and the full synchronization request all travel as
        // headers for the filtering route.
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", synchronizationRequest.getAgentId());
        headers.put("organizationId", startMigUpdateProcessRequest.getOrganizationId());
        headers.put("synchronizationRequest", synchronizationRequest);

        // Sends the message to the source channel of the filtering route. Any exception thrown
        // here propagates back to the caller.
        producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel,
                null,
                headers);
    }

    /**
     * Both dependencies are injected through this constructor and stored in final fields.
     */
    public MigUpdateProcessSynchronizationService(final ProducerTemplate producerTemplate,
                                                  final MigUpdateProcessManager migUpdateProcessManager) {
        this.producerTemplate = producerTemplate;
        this.migUpdateProcessManager = migUpdateProcessManager;
    }
}
