/*
 * Starts transport processes for import, completion, batch import, batch completion, rollback,
 * batch rollback and check import, and returns their request ids without waiting for the outcome.
 * Each entry point checks its request, builds start requests with the factory and checks them,
 * then calls createAndStartTransportProcesses. That method marks and saves each transport,
 * registers the processes, and then either starts initial synchronization or queues the processes
 * directly for execution on the Camel pipeline. Any exception in that phase is logged, the process
 * of every request id is finished with the error message, and the exception is rethrown. Checks
 * that run before that method throw before anything is registered, so they need no cleanup.
 */
package com.garravan.irt.devops.transport.transportprocess.process;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.StartTransportProcessRequestFactory;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.StartTransportProcessRequestValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.TransportPermissionsValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.request.BatchImportRequestConsistencyValidator;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.request.CheckImportRequestConsistencyValidator;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
class TransportProcessStarter implements StartTransportProcessApi {

    private static final Logger log = LoggerFactory.getLogger(TransportProcessStarter.class);

    /**
     * Used to mark and save each transport before registration, and to find the active transports
     * of a batch.
     */
    private final TransportDao transportDao;
    private final TransportProcessManager transportProcessManager;

    private final StartTransportProcessRequestFactory startTransportProcessRequestFactory;
    private final StartTransportProcessRequestValidator startTransportProcessRequestValidator;
    private final TransportPermissionsValidator transportPermissionsValidator;
    private final BatchImportRequestConsistencyValidator batchImportRequestConsistencyValidator;
    private final CheckImportRequestConsistencyValidator checkImportRequestConsistencyValidator;

    /**
     * Starts initial synchronization; when it returns requests, execution is resumed later by the
     * pipeline's initial-synchronization route.
     */
    private final TransportProcessSynchronizationService transportProcessSynchronizationService;
    /**
     * Used only for cleanup, to close the process of each request id after a failure during start.
     */
    private final TransportProcessFinalizer transportProcessFinalizer;

    /**
     * Sends processes to the execution queue in fire-and-forget mode, so callers return before any
     * transport runs.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * The request checks itself, then the built start request is checked. The result holds only
     * the request id, because execution continues asynchronously.
     */
    @Override
    public StartSingleTransportProcessResult importTransport(ImportRequest request) {
        log.debug("Starting import of transport by request {}", request);

        request.validate();
        StartTransportProcessRequest startTransportProcessRequest = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequestValidator.validateStartTransportRequest(startTransportProcessRequest);
        createAndStartTransportProcesses(Collections.singletonList(startTransportProcessRequest), request);

        return prepareStartSingleTransportProcessResult(startTransportProcessRequest);
    }

    /**
     * Unlike import, the start requests are not passed to the start-request validator; only the
     * user's permission is checked, for each request. completeBatchImport also calls this method.
     */
    @Override
    public StartMultipleTransportProcessesResult completeTransports(CompleteTransportRequest request) {
        log.debug("Starting completion of transport by request {}", request);

        request.validate();

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);

        requireThatTransportCompletionIsPossible(startTransportProcessRequests);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    /**
     * An empty id list returns an empty result before any consistency check, factory call or
     * database work.
     */
    @Override
    public StartMultipleTransportProcessesResult importTransportsInBatch(BatchImportRequest request) {
        log.debug("Starting batch import by request {}", request);

        if (request.getTransportIds().isEmpty()) {
            return new StartMultipleTransportProcessesResult();
        }

        batchImportRequestConsistencyValidator.requireThatBatchImportRequestIsConsistent(request);

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);
        // Each start request is checked before any of them is registered, so one invalid transport
        // rejects the whole batch.
        startTransportProcessRequests.forEach(startTransportProcessRequestValidator::validateStartTransportRequest);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    /**
     * Finds the organization's active transports carrying the batch id and completes them by their
     * ids, passing on the user, organization and batch-session flag. Example: three active
     * transports found give one completion request for those three ids. If none are found, an
     * IllegalArgumentException is thrown before anything starts.
     */
    @Override
    public StartMultipleTransportProcessesResult completeBatchImport(CompleteBatchImportRequest request) {
        log.debug("Starting completion of batch import by request {}", request);

        request.validate();

        List<Transport> transportsFoundByBatchId = transportDao.searchByCriteria(
            TransportSearchCriteria.builder(request.getOrganizationId())
                .batchId(request.getBatchId())
                .active(true)
                .build(),
            request.isUseBatchSqlSession()
        );

        if (transportsFoundByBatchId.isEmpty()) {
            throw new IllegalArgumentException("No active transports were found by batch id " + request.getBatchId());
        }

        return completeTransports(
            CompleteTransportRequest.create(
                transportsFoundByBatchId.stream()
                    .map(AbstractEntity::getId)
                    .collect(Collectors.toList()),
                request.getCurrentUserName(),
                request.getCurrentUserTechnicalId(),
                request.getOrganizationId(),
                request.isUseBatchSqlSession()
            )
        );
    }

    /**
     * Same sequence as importTransport; the factory builds a rollback start request from this
     * request type.
     */
    @Override
    public StartSingleTransportProcessResult rollbackTransport(RollbackRequest request) {
        log.debug("Starting rollback of transport by request {}", request);

        request.validate();
        StartTransportProcessRequest startTransportProcessRequest = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequestValidator.validateStartTransportRequest(startTransportProcessRequest);
        createAndStartTransportProcesses(Collections.singletonList(startTransportProcessRequest), request);

        return prepareStartSingleTransportProcessResult(startTransportProcessRequest);
    }

    /**
     * Batch rollback skips the per-request validator. It fails when the factory returns no start
     * requests and checks permission once, on the first one.
     */
    @Override
    public StartMultipleTransportProcessesResult rollbackTransportsInBatch(BatchRollbackRequest request) {
        log.debug("Starting batch rollback by request {}", request);

        request.validate();

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);

        requireThatBatchRollbackIsPossible(startTransportProcessRequests);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    /**
     * Same sequence as batch import: an empty id list returns an empty result, then the request is
     * checked for consistency and each start request is checked.
     */
    @Override
    public StartMultipleTransportProcessesResult checkImportForPiFileOrCtsTransports(CheckImportRequest request) {
        log.debug("Starting check import by request {}", request);

        if (request.getTransportIds().isEmpty()) {
            return new StartMultipleTransportProcessesResult();
        }

        checkImportRequestConsistencyValidator.requireThatCheckImportRequestIsConsistent(request);

        List<StartTransportProcessRequest> startTransportProcessRequests = startTransportProcessRequestFactory.create(request);
        startTransportProcessRequests.forEach(startTransportProcessRequestValidator::validateStartTransportRequest);

        return createAndStartTransportProcesses(startTransportProcessRequests, request);
    }

    /**
     * Throws at the first start request whose user lacks permission, so nothing is registered when
     * any one check fails.
     */
    private void requireThatTransportCompletionIsPossible(List<StartTransportProcessRequest> startTransportProcessRequests) {
        startTransportProcessRequests.forEach(transportPermissionsValidator::requireThatUserAllowedToDoTransport);
    }

    /**
     * An empty list is turned into an ApplicationException that explains the rollback criteria,
     * instead of an empty result. Permission is checked only on the first request.
     */
    private void requireThatBatchRollbackIsPossible(List<StartTransportProcessRequest> startTransportProcessRequests) {
        if (startTransportProcessRequests.isEmpty()) {
            throw new ApplicationException("No transports in current batch can be rolled back. You can start batch rollback only"
                + " if at least one transport fully match the following criteria: "
                + "\n1. Landscape Item is not the same as Source Landscape Item."
                + "\n2. Landscape Item is last processed item."
                + "\n3. At least one of Transport Items was successfully imported."
            );
        }
        StartTransportProcessRequest firstStartTransportProcessRequest = startTransportProcessRequests.get(0);
        transportPermissionsValidator.requireThatUserAllowedToDoTransport(firstStartTransportProcessRequest);
    }

    /**
     * Registration comes before the start, because the pipeline and the synchronization service
     * look processes up by request id. The caught exception is rethrown unchanged after cleanup.
     * This compiles without a throws clause because the try block throws only unchecked
     * exceptions.
     */
    private StartMultipleTransportProcessesResult createAndStartTransportProcesses(
        List<StartTransportProcessRequest> startTransportProcessRequests,
        AbstractProcessRequest request
    ) {
        try {
            List<TransportProcess> transportProcesses = registerNewTransportProcesses(startTransportProcessRequests);
            startTransportProcessesAsynchronously(transportProcesses, request);
            return prepareStartMultipleTransportProcessesResult(startTransportProcessRequests);
        } catch (Exception ex) {
            handleExceptionAndDeleteRegisteredTransportProcesses(ex, startTransportProcessRequests, request);
            throw ex;
        }
    }

    /**
     * Each transport gets the request id, the rollback flag and, for batch imports, the batch id,
     * and is saved before any process is registered. Updates made before a failing one are not
     * undone here.
     */
    private List<TransportProcess> registerNewTransportProcesses(List<StartTransportProcessRequest> startTransportProcessRequests) {
        startTransportProcessRequests.forEach(startTransportProcessRequest -> {
            Transport transport = startTransportProcessRequest.getTransport();
            transport.initImportProcessInfoOnImportOrRollbackStart(
                startTransportProcessRequest.getRequestId(), startTransportProcessRequest.isRollback()
            );
            if (startTransportProcessRequest.isBatchImport()) {
                transport.setBatchId(startTransportProcessRequest.getBatchId());
            }
            transportDao.update(transport, startTransportProcessRequest.isUseBatchSqlSession());
        });
        return transportProcessManager.registerNewTransportProcesses(startTransportProcessRequests);
    }

    /**
     * When initial synchronization is not skipped and returns at least one request, the method
     * returns, and the synchronization-finished event resumes the pipeline. When it is skipped or
     * returns no requests, the processes go straight to seda:executeTransportProcesses, with the
     * organizationId and batchMode headers that the route reads.
     */
    private void startTransportProcessesAsynchronously(List<TransportProcess> transportProcesses, AbstractProcessRequest request) {
        if (!request.isSkipInitialSynchronization()) {
            List<CttSynchronizationRequest> initialSynchronizationRequests = transportProcessSynchronizationService.startInitialSynchronization(
                transportProcesses, request
            );
            if (!initialSynchronizationRequests.isEmpty()) {
                return;
            }
        }
        log.debug("Initial synchronization stage is not needed for current set of transport processes, executing further stage");
        Map<String, Object> headers = new HashMap<>();
        headers.put("organizationId", request.getOrganizationId());
        headers.put("batchMode", request.isUseBatchSqlSession());
        producerTemplate.sendBodyAndHeaders("seda:executeTransportProcesses", ExchangePattern.InOnly, transportProcesses, headers);
    }

    /**
     * Builds one error message from the request type, the request and the technical transport ids,
     * and reuses it for every process it finishes.
     */
    private void handleExceptionAndDeleteRegisteredTransportProcesses(
        Exception ex,
        List<StartTransportProcessRequest> startTransportProcessRequests,
        AbstractProcessRequest request
    ) {
        String errorMessage = String.format(
            "Processing of %s request %s failed. Related transports: %s. Cause: %s",
            request.getClass().getSimpleName(),
            request,
            startTransportProcessRequests.stream()
                .map(startTransportProcessRequest -> startTransportProcessRequest.getTransport().getTechnicalTransportId())
                .collect(Collectors.toList()),
            ex.getMessage()
        );
        log.error(errorMessage, ex);
        startTransportProcessRequests.forEach(
            startTransportProcessRequest -> {
                // Each finish call has its own try, so one failing finish is logged and the
                // remaining request ids are still processed; the caller then rethrows the original
                // exception.
                try {
                    transportProcessFinalizer.finishTransportProcessIfRegistered(startTransportProcessRequest.getRequestId(), errorMessage);
                } catch (Exception finishProcessEx) {
                    log.error(
                        String.format(
                            "Error occurred during finishing transport process %s: %s",
                            startTransportProcessRequest.getRequestId(),
                            ExceptionUtils.getMessage(finishProcessEx)
                        ),
                        finishProcessEx
                    );
                }
            }
        );
    }

    private StartSingleTransportProcessResult prepareStartSingleTransportProcessResult(StartTransportProcessRequest startTransportProcessRequest) {
        return new StartSingleTransportProcessResult(startTransportProcessRequest.getRequestId());
    }

    /**
     * Request ids are returned in the order the factory produced the start requests.
     */
    private StartMultipleTransportProcessesResult prepareStartMultipleTransportProcessesResult(List<StartTransportProcessRequest> startTransportProcessRequests) {
        return new StartMultipleTransportProcessesResult(
            startTransportProcessRequests.stream()
                .map(StartTransportProcessRequest::getRequestId)
                .collect(Collectors.toList())
        );
    }

    public TransportProcessStarter(
        final TransportDao transportDao,
        final TransportProcessManager transportProcessManager,
        final StartTransportProcessRequestFactory startTransportProcessRequestFactory,
        final StartTransportProcessRequestValidator startTransportProcessRequestValidator,
        final TransportPermissionsValidator transportPermissionsValidator,
        final BatchImportRequestConsistencyValidator batchImportRequestConsistencyValidator,
        final CheckImportRequestConsistencyValidator checkImportRequestConsistencyValidator,
        final TransportProcessSynchronizationService transportProcessSynchronizationService,
        final TransportProcessFinalizer transportProcessFinalizer,
        final ProducerTemplate producerTemplate
    ) {
        this.transportDao = transportDao;
        this.transportProcessManager = transportProcessManager;
        this.startTransportProcessRequestFactory = startTransportProcessRequestFactory;
        this.startTransportProcessRequestValidator = startTransportProcessRequestValidator;
        this.transportPermissionsValidator = transportPermissionsValidator;
        this.batchImportRequestConsistencyValidator = batchImportRequestConsistencyValidator;
        this.checkImportRequestConsistencyValidator = checkImportRequestConsistencyValidator;
        this.transportProcessSynchronizationService = transportProcessSynchronizationService;
        this.transportProcessFinalizer = transportProcessFinalizer;
        this.producerTemplate = producerTemplate;
    }
}
