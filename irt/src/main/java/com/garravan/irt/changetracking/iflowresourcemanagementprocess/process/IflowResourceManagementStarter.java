/*
 * Accepts a request to rename an iflow resource, validates it, turns it into an internal start
 * request and registers a new tracked process for it. It then hands that process off for
 * asynchronous work and returns only the request identifier to the caller. The handoff goes to an
 * initial synchronization or, when the request asks to skip it, straight onto a Camel SEDA queue.
 * If registration or handoff throws, the failure is logged, the finalizer is asked to finish any
 * process registered under the request identifier, and the original exception is rethrown.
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

/**
 * Class for starting iflow resource management process
 */
@Service
public class IflowResourceManagementStarter implements IflowResourceManagementApi {

    private static final Logger log = LoggerFactory.getLogger(IflowResourceManagementStarter.class);

    private final StartRenameIFlowResourceRequestFactory startRenameIFlowResourceRequestFactory;
    private final IflowResourceManagementManager iFlowResourceManagementManager;
    private final IflowResourceManagementSynchronizationService iflowResourceManagementSynchronizationService;
    private final IflowResourceManagementFinalizer iflowResourceManagementFinalizer;
    /**
     * Used only when initial synchronization is skipped, to put the registered process directly on
     * the renaming queue.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Entry point for the iflow resource management process.
     *
     * @param renameIFlowResourceRequest iflow resource renaming request parameters
     * @return - object with request identifier
     */
    @Override
    public StartIFlowResourceRenamingProcessResult renameIFlowResource(RenameIFlowResourceRequest renameIFlowResourceRequest) {
        log.debug("#renameIFlowResource, renameIFlowResourceRequest = {}", renameIFlowResourceRequest);
        // Validation runs before anything is registered, so an invalid request throws here without
        // reaching the cleanup path below.
        renameIFlowResourceRequest.validate();

        // The request produced here carries the request identifier that is returned to the caller
        // and later used for cleanup.
        StartRenameIFlowResourceRequest startRenameIFlowResourceRequest = startRenameIFlowResourceRequestFactory.create(renameIFlowResourceRequest);

        return createAndStartRenameIFlowResourceProcess(startRenameIFlowResourceRequest);
    }

    /**
     * Registers the process and starts its work; on any exception it cleans up by request
     * identifier and rethrows the same exception.
     */
    private StartIFlowResourceRenamingProcessResult createAndStartRenameIFlowResourceProcess(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        try {
            RenameIFlowResourceProcess renameIFlowResourceProcess = iFlowResourceManagementManager.registerNewProcess(startRenameIFlowResourceRequest);
            startRenameIFlowResourceProcessAsynchronously(renameIFlowResourceProcess);
            // Returns as soon as the work has been handed off, so the result holds only the
            // identifier the caller can use to follow the process.
            return new StartIFlowResourceRenamingProcessResult(startRenameIFlowResourceRequest.getRequestId());
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredRenameIFlowResourceProcess(ex, startRenameIFlowResourceRequest);
            // The try body declares no checked exceptions, so Java's precise rethrow lets the
            // caught Exception be thrown again unwrapped after cleanup.
            throw ex;
        }
    }

    /**
     * Picks the first step: an initial synchronization that later continues on its own destination
     * route, or direct renaming when the request sets the skip flag.
     */
    private void startRenameIFlowResourceProcessAsynchronously(RenameIFlowResourceProcess renameIFlowResourceProcess) {
        if (!renameIFlowResourceProcess.getStartRenameIFlowResourceRequest().isSkipInitialSynchronization()) {
            log.debug("start initial synchronization, requestId = {}", renameIFlowResourceProcess.getRequestId());
            iflowResourceManagementSynchronizationService.startInitialSynchronization(renameIFlowResourceProcess);
        } else {
            // A SEDA endpoint queues the message in memory and returns at once;
            // purgeWhenStopping=true drops still-queued processes when the endpoint stops.
            producerTemplate.sendBody("seda:renameIFlowResourceRoute?purgeWhenStopping=true", renameIFlowResourceProcess);
        }
    }

    private void handleExceptionAndDeleteRegisteredRenameIFlowResourceProcess(Exception ex,
                                                                              StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        // The same message is logged and stored with the finished process, and it includes the
        // request's string form and the cause's message.
        String errorMessage = String.format("Processing of StartRenameIFlowResourceRequest %s failed. Cause: %s", startRenameIFlowResourceRequest, ex.getMessage());
        log.error(errorMessage, ex);

        try {
            // Only the request identifier is passed because the failure may have come from
            // registerNewProcess itself, before any process object existed.
            iflowResourceManagementFinalizer.finishRenameIFlowResourceProcessIfRegistered(
                startRenameIFlowResourceRequest.getRequestId(),
                errorMessage
            );
        } catch (Exception finishProcessEx) {
            // Errors raised while finishing are logged and swallowed so they do not replace the
            // original exception that the caller rethrows.
            log.error(
                String.format("Error occurred during iflow resource management process %s: %s", startRenameIFlowResourceRequest.getRequestId(), ExceptionUtils.getMessage(finishProcessEx)),
                finishProcessEx
            );
        }
    }

    public IflowResourceManagementStarter(
            final StartRenameIFlowResourceRequestFactory startRenameIFlowResourceRequestFactory,
            final IflowResourceManagementManager iFlowResourceManagementManager,
            final IflowResourceManagementSynchronizationService iflowResourceManagementSynchronizationService,
            final IflowResourceManagementFinalizer iflowResourceManagementFinalizer,
            final ProducerTemplate producerTemplate) {
        this.startRenameIFlowResourceRequestFactory = startRenameIFlowResourceRequestFactory;
        this.iFlowResourceManagementManager = iFlowResourceManagementManager;
        this.iflowResourceManagementSynchronizationService = iflowResourceManagementSynchronizationService;
        this.iflowResourceManagementFinalizer = iflowResourceManagementFinalizer;
        this.producerTemplate = producerTemplate;
    }
}
