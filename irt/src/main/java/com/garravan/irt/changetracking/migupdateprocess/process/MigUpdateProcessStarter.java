/*
 * Starts a MIG update process and reports back only its request id. The incoming request checks
 * itself first, then the agent is checked against the organization, and the factory turns the
 * request into a start request. The manager registers a process from that start request, and the
 * synchronization service launches the initial synchronization for it. If any of these steps
 * throws, the error is logged, the finalizer is asked to finish the process by request id, and the
 * original exception is rethrown to the caller.
 */
package com.garravan.irt.changetracking.migupdateprocess.process;

import com.garravan.irt.changetracking.migupdateprocess.api.MessageImplementationGuidelineUpdateProcessApi;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcess;
import com.garravan.irt.changetracking.migupdateprocess.domain.MigUpdateProcessValidator;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequest;
import com.garravan.irt.changetracking.migupdateprocess.domain.StartMigUpdateProcessRequestFactory;
import com.garravan.irt.common.progress.AbstractProcessRequest;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class MigUpdateProcessStarter implements MessageImplementationGuidelineUpdateProcessApi {

    private static final Logger log = LoggerFactory.getLogger(MigUpdateProcessStarter.class);

    private final MigUpdateProcessSynchronizationService migUpdateProcessSynchronizationService;
    private final MigUpdateProcessManager migUpdateProcessManager;
    private final MigUpdateProcessValidator migUpdateProcessValidator;
    private final MigUpdateProcessFinalizer migUpdateProcessFinalizer;
    private final StartMigUpdateProcessRequestFactory startMigUpdateProcessRequestFactory;

    @Override
    public StartMigUpdateProcessResult enableAllSegmentsAndFields(MigUpdateRequest migUpdateRequest) {

        log.debug("Starting update of mig elements by request {}", migUpdateRequest);

        // The request's own validation runs before any collaborator is called, so a malformed
        // request never reaches the agent check or the factory.
        migUpdateRequest.validate();

        // The batch SQL session flag from the request is passed through to the ownership check.
        migUpdateProcessValidator.checkIfAgentBelongsToOrganization(migUpdateRequest.getAgentId(), migUpdateRequest.getOrganizationId(), migUpdateRequest.isUseBatchSqlSession());

        StartMigUpdateProcessRequest startMigUpdateProcessRequest = startMigUpdateProcessRequestFactory.create(migUpdateRequest);

        return createAndStartMigUpdateProcess(startMigUpdateProcessRequest, migUpdateRequest);
    }

    /**
     * Despite the name, this only delegates. The synchronization service moves the cached process
     * to the initial synchronization stage and sends the synchronization message.
     */
    private void startMigUpdateProcessAsynchronously(MigUpdateProcess migUpdateProcess) {
        log.debug("Start Initial synchronization stage for mig update process {}", migUpdateProcess);
        migUpdateProcessSynchronizationService.startInitialSynchronization(migUpdateProcess);
    }

    private StartMigUpdateProcessResult createAndStartMigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest,
            MigUpdateRequest migUpdateRequest) {

        try {

            // Registration happens before the synchronization is sent. If sending fails, a
            // registered process already exists and must be finished in the catch block.
            startMigUpdateProcessAsynchronously(registerNewMigUpdateProcess(startMigUpdateProcessRequest));
            // The returned id comes from the start request, not from the registered process, so it
            // is known even before registration.
            return new StartMigUpdateProcessResult(startMigUpdateProcessRequest.getRequestId());
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredMigUpdateProcess(ex, startMigUpdateProcessRequest, migUpdateRequest);
            // Java's precise rethrow lets the Exception be rethrown as is, because the try body
            // throws no checked exceptions. The caller sees the original failure after cleanup.
            throw ex;
        }
    }

    private MigUpdateProcess registerNewMigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        return migUpdateProcessManager.registerNewMigUpdateProcess(startMigUpdateProcessRequest);
    }

    /**
     * Takes the request as AbstractProcessRequest, and only its simple class name and toString go
     * into the message. The MigUpdateRequest passed in is a subtype.
     */
    private void handleExceptionAndDeleteRegisteredMigUpdateProcess(Exception ex,
            StartMigUpdateProcessRequest startMigUpdateProcessRequest,
            AbstractProcessRequest request) {
        String errorMessage = String.format("Processing of %s request %s failed. Related objectName: %s. Cause: %s",
                request.getClass().getSimpleName(),
                request,
                startMigUpdateProcessRequest.getObjectName(),
                ex.getMessage());
        log.error(errorMessage, ex);
        // A failure while finishing is only logged. This keeps the finalizer's exception from
        // replacing the original one that the caller rethrows.
        try {
            // This is reached even when registration itself threw, so only the request id and the
            // error text are passed, not a process object.
            migUpdateProcessFinalizer.finishMigUpdateProcessIfRegistered(startMigUpdateProcessRequest.getRequestId(), errorMessage);
        } catch (Exception finishProcessEx) {
            log.error(String.format("Error occurred during finishing mig update process %s: %s",
                    startMigUpdateProcessRequest.getRequestId(),
                    ExceptionUtils.getMessage(finishProcessEx)),
                    finishProcessEx);
        }
    }

    /**
     * All collaborators arrive through constructor injection and are stored in final fields.
     */
    public MigUpdateProcessStarter(final MigUpdateProcessSynchronizationService migUpdateProcessSynchronizationService,
                                   final MigUpdateProcessManager migUpdateProcessManager,
                                   final MigUpdateProcessValidator migUpdateProcessValidator,
                                   final MigUpdateProcessFinalizer migUpdateProcessFinalizer,
                                   final StartMigUpdateProcessRequestFactory startMigUpdateProcessRequestFactory) {
        this.migUpdateProcessSynchronizationService = migUpdateProcessSynchronizationService;
        this.migUpdateProcessManager = migUpdateProcessManager;
        this.migUpdateProcessValidator = migUpdateProcessValidator;
        this.migUpdateProcessFinalizer = migUpdateProcessFinalizer;
        this.startMigUpdateProcessRequestFactory = startMigUpdateProcessRequestFactory;
    }

}
