/*
 * Accepts an iFlow resource rename request, registers a rename process for it and hands that
 * process off for further work, returning only the request id to the caller. A factory turns the
 * validated caller request into a start request. The manager then registers the process, and
 * either the synchronization service starts an initial synchronization or the process is put
 * straight onto the pipeline's seda rename route. If registration or hand-off fails, the error is
 * logged and passed to the finalizer under the request id, and the original exception is rethrown.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.process;

import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.IflowResourceManagementApi;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.StartRenameIFlowResourceRequestFactory;

import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class IflowResourceManagementManagementStarter implements IflowResourceManagementApi {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementManagementStarter.class);

    private final StartRenameIFlowResourceRequestFactory startRenameIFlowResourceRequestFactory;
    private final IflowResourceManagementManager iFlowResourceManagementManager;
    private final IflowResourceManagementSynchronizationService iflowResourceManagementSynchronizationService;
    private final IflowResourceManagementFinalizer iflowResourceManagementFinalizer;
    /**
     * Used only when initial synchronization is skipped, to queue the registered process on the
     * rename route.
     */
    private final ProducerTemplate producerTemplate;

    public IflowResourceManagementManagementStarter(
            final StartRenameIFlowResourceRequestFactory startRenameIFlowResourceRequestFactory,
            final IflowResourceManagementManager iFlowResourceManagementManager,
            final IflowResourceManagementSynchronizationService iflowResourceManagementSynchronizationService,
            final IflowResourceManagementFinalizer iflowResourceManagementFinalizer,
            final ProducerTemplate producerTemplate
    ) {
        this.startRenameIFlowResourceRequestFactory = startRenameIFlowResourceRequestFactory;
        this.iFlowResourceManagementManager = iFlowResourceManagementManager;
        this.iflowResourceManagementSynchronizationService = iflowResourceManagementSynchronizationService;
        this.iflowResourceManagementFinalizer = iflowResourceManagementFinalizer;
        this.producerTemplate = producerTemplate;
    }

    @Override
    public StartIFlowResourceRenamingProcessResult renameIFlowResource(RenameIFlowResourceRequest renameIFlowResourceRequest) {
        log.debug("#renameIFlowResource, renameIFlowResourceRequest = {}", renameIFlowResourceRequest);
        // Validation and start-request creation run before the try block below, so a failure here
        // goes straight to the caller. No attempt is made to finish a process, because none has
        // been registered yet.
        renameIFlowResourceRequest.validate();
        StartRenameIFlowResourceRequest startRenameIFlowResourceRequest = startRenameIFlowResourceRequestFactory.create(renameIFlowResourceRequest);
        return createAndStartRenameIFlowResourceProcess(startRenameIFlowResourceRequest);
    }

    private StartIFlowResourceRenamingProcessResult createAndStartRenameIFlowResourceProcess(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        try {
            // Registration comes first because both hand-off branches below work on the registered
            // process, and the error path identifies it by the same request id.
            RenameIFlowResourceProcess renameIFlowResourceProcess = iFlowResourceManagementManager.registerNewProcess(startRenameIFlowResourceRequest);
            startRenameIFlowResourceProcessAsynchronously(renameIFlowResourceProcess);
            // The result carries only the request id of the start request, not any outcome of the
            // rename.
            return new StartIFlowResourceRenamingProcessResult(startRenameIFlowResourceRequest.getRequestId());
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredRenameIFlowResourceProcess(ex, startRenameIFlowResourceRequest);
            // Rethrowing after cleanup keeps the original failure visible to the caller;
            // exceptions from the cleanup itself are caught inside the handler so they cannot
            // replace it.
            throw ex;
        }
    }

    private void startRenameIFlowResourceProcessAsynchronously(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        // With skipInitialSynchronization false, the synchronization service is started. With it
        // true, the process goes directly onto the seda queue, and sendBody returns once the
        // message is queued rather than after the rename runs.
        if (!renameIFlowResourceProcess.getStartRenameIFlowResourceRequest().isSkipInitialSynchronization()) {
            log.debug("start initial synchronization, requestId = {}", renameIFlowResourceProcess.getRequestId());
            iflowResourceManagementSynchronizationService.startInitialSynchronization(renameIFlowResourceProcess);
        } else {
            producerTemplate.sendBody(IflowResourceManagementPipeline.IFLOW_RESOURCE_MANAGEMENT_ROUTE, renameIFlowResourceProcess);
        }
    }

    private void handleExceptionAndDeleteRegisteredRenameIFlowResourceProcess(Exception ex, StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        // The same message is both logged and handed to the finalizer, so the recorded process
        // outcome matches the log entry.
        String errorMessage = String.format(
                "Processing of StartRenameIFlowResourceRequest %s failed. Cause: %s",
                startRenameIFlowResourceRequest,
                ex.getMessage()
        );
        log.error(errorMessage, ex);
        try {
            // The failure can happen inside registerNewProcess, so a process for this request id
            // may not exist yet; the finalizer is called with the id either way.
            iflowResourceManagementFinalizer.finishRenameIFlowResourceProcessIfRegistered(
                    startRenameIFlowResourceRequest.getRequestId(),
                    errorMessage
            );
        } catch (Exception finishProcessEx) {
            // A failure while finishing is only logged, so the exception rethrown to the caller is
            // still the original one.
            log.error(
                    String.format(
                            "Error occurred during iflow resource management process %s: %s",
                            startRenameIFlowResourceRequest.getRequestId(),
                            ExceptionUtils.getMessage(finishProcessEx)
                    ),
                    finishProcessEx
            );
        }
    }

}
