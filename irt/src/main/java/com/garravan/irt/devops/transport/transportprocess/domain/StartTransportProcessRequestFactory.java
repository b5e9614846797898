/*
 * Builds StartTransportProcessRequest objects from each kind of API request: single import, single
 * rollback, completion, batch import, batch rollback and check import. Most paths load a transport
 * with its links through transportSearchService. They then pick a process type and a target
 * landscape item id, and fill the builder with a fresh random request id plus the caller's
 * organization, user name, technical id and batch-session flag. Each built request's transport
 * items then go through initTrackedObjectsForTransportItems. Batch import and check import build
 * each request through the single-import method and then adjust the results. Batch rollback
 * instead finds active transports by batch id through the DAO and validates them before building
 * anything.
 */
package com.garravan.irt.devops.transport.transportprocess.domain;

import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TransportType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportService;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CheckImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.BatchRollbackValidator;

import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class StartTransportProcessRequestFactory {

    private static final Logger log = LoggerFactory.getLogger(StartTransportProcessRequestFactory.class);
    private final TransportDao transportDao;
    private final TransportSearchService transportSearchService;
    private final TransportService transportService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final BatchRollbackValidator batchRollbackValidator;

    /**
     * Single import: loads the transport, chooses the process type from platform, registry,
     * transport type and the changelist flag, and resolves the target item id. An unresolvable
     * target id throws IllegalArgumentException before any request is built.
     */
    public StartTransportProcessRequest create(ImportRequest importRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(importRequest.getTransportId(), importRequest.getOrganizationId());
        TransportProcessType transportProcessType = determineTransportProcessTypeForImportRequest(importRequest, transport);
        String targetLandscapeItemId = determineTargetLandscapeIdForImport(transport);

        // A new random UUID is drawn for every call, so two imports of the same transport never
        // share a request id.
        StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .organizationId(importRequest.getOrganizationId())
            .transportProcessType(transportProcessType)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .creatorUserName(importRequest.getCurrentUserName())
            .creatorUserTechnicalId(importRequest.getCurrentUserTechnicalId())
            .useBatchSqlSession(importRequest.isUseBatchSqlSession())
            .transport(transport)
            .build();

        // Tracked objects are initialized on the items of the same Transport instance held by the
        // request, using the request's organization and batch-session flag rather than re-reading
        // the input DTO.
        transportModelInitializationService.initTrackedObjectsForTransportItems(
            startTransportProcessRequest.getTransport().getTransportItems(),
            startTransportProcessRequest.getOrganizationId(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );

        log.trace("Created StartTransportProcessRequest: {}", startTransportProcessRequest);
        return startTransportProcessRequest;
    }

    /**
     * Single rollback: the type is always ROLLBACK, whatever the platform. The target comes from
     * the landscape's first target item on binary landscapes, otherwise from the transport's own
     * rollback target.
     */
    public StartTransportProcessRequest create(RollbackRequest rollbackRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(rollbackRequest.getTransportId(), rollbackRequest.getOrganizationId());
        String targetLandscapeItemId = determineTargetLandscapeIdForRollback(transport);
        StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .organizationId(rollbackRequest.getOrganizationId())
            .transportProcessType(TransportProcessType.ROLLBACK)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .creatorUserName(rollbackRequest.getCurrentUserName())
            .creatorUserTechnicalId(rollbackRequest.getCurrentUserTechnicalId())
            .useBatchSqlSession(rollbackRequest.isUseBatchSqlSession())
            .transport(transport)
            .build();

        transportModelInitializationService.initTrackedObjectsForTransportItems(
            startTransportProcessRequest.getTransport().getTransportItems(),
            startTransportProcessRequest.getOrganizationId(),
            startTransportProcessRequest.isUseBatchSqlSession()
        );

        log.trace("Created StartTransportProcessRequest: {}", startTransportProcessRequest);
        return startTransportProcessRequest;
    }

    /**
     * Completion: each id is loaded with the extra flag set to true. Transports that report they
     * cannot be completed are dropped without an error, so the list can be shorter than the id
     * list or empty. A transport whose target item id cannot be resolved throws inside the stream
     * and aborts the whole list.
     */
    public List<StartTransportProcessRequest> create(CompleteTransportRequest request) {
        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds().stream()
            .map(transportId -> transportSearchService.getTransportByIdWithLinks(transportId, request.getOrganizationId(), true))
            .filter(Transport::isPossibleToCompleteTransport)
            .map(transport -> {

                // Each surviving transport gets its own request id. The type is either plain
                // completion or PI changelist activation, and both count as
                // isTransportProcessCompletion.
                StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest.builder()
                    .requestId(UUID.randomUUID().toString())
                    .transportProcessType(determineTransportProcessTypeForCompleteTransportRequest(transport))
                    .organizationId(request.getOrganizationId())
                    .transportId(transport.getId())
                    .targetLandscapeItemId(determineTargetLandscapeIdForTransportCompletion(transport))
                    .creatorUserName(request.getCurrentUserName())
                    .creatorUserTechnicalId(request.getCurrentUserTechnicalId())
                    .useBatchSqlSession(request.isUseBatchSqlSession())
                    .transport(transport)
                    .build();
                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                return startTransportProcessRequest;
            })
            .collect(Collectors.toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Batch import: each id goes through the single-import method, so every request is fully built
     * and initialized before its type is overwritten here. Example: for ids [a, b] with
     * doNotActivateChangelist true, a PI Integration Directory web-service transport a first gets
     * PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION and is switched to the batch variant, while b,
     * a PI file transport, goes from PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT to BATCH_IMPORT.
     */
    public List<StartTransportProcessRequest> create(BatchImportRequest request) {
        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds().stream()
            .map(transportId -> create(ImportRequest.create(
                transportId,
                request.isDoNotActivateChangelist(),
                request.getCurrentUserName(),
                request.getCurrentUserTechnicalId(),
                request.getOrganizationId(),
                request.isUseBatchSqlSession()
            )))
            .peek(startTransportProcessRequest -> {
                // The single-import type is the only input here, so every type other than the ID
                // web-service one collapses to BATCH_IMPORT.
                if (startTransportProcessRequest.getTransportProcessType().isPiIntegrationDirectoryImportWithoutChangelistActivation()) {
                    startTransportProcessRequest.setTransportProcessType(TransportProcessType.PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION);
                } else {
                    startTransportProcessRequest.setTransportProcessType(TransportProcessType.BATCH_IMPORT);
                }
                // All requests of one batch share the caller's batch id, while each keeps its own
                // request id.
                startTransportProcessRequest.setBatchId(request.getBatchId());
            })
            .collect(Collectors.toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Batch rollback: only transports that are active and tagged with the batch id are considered.
     * An empty search result throws IllegalArgumentException instead of returning an empty list.
     */
    public List<StartTransportProcessRequest> create(BatchRollbackRequest batchRollbackRequest) {
        List<Transport> transportsFoundByBatchId = transportDao.searchByCriteria(
            TransportSearchCriteria.builder(batchRollbackRequest.getOrganizationId())
                .batchId(batchRollbackRequest.getBatchId())
                .active(true)
                .build(),
            batchRollbackRequest.isUseBatchSqlSession()
        );
        if (transportsFoundByBatchId.isEmpty()) {
            throw new IllegalArgumentException("No active transports were found by batch id " + batchRollbackRequest.getBatchId());
        }
        // Each hit is reloaded through the search service with the extra flag false, so the
        // validator and the builder work on transports carrying their links rather than on the raw
        // DAO results.
        List<Transport> fullyInitializedTransportsToProcess = transportsFoundByBatchId.stream()
            .map(transport -> transportSearchService.getTransportByIdWithLinks(
                transport.getId(),
                batchRollbackRequest.getOrganizationId(),
                false
            ))
            .collect(Collectors.toList());

        // Validation runs over every reloaded transport, including those the next filter drops as
        // not rollbackable, and before any tracked objects are initialized.
        batchRollbackValidator.requireThatTransportsForBatchRollbackDoNotHaveIncompleteImports(fullyInitializedTransportsToProcess, batchRollbackRequest);

        List<StartTransportProcessRequest> startTransportProcessRequests = fullyInitializedTransportsToProcess.stream()
            .filter(Transport::isPossibleToRollback)
            .map(transport -> {
                // Unlike single rollback, the target is always the landscape's first target item,
                // with no binary-landscape branch and no null check.
                Landscape landscape = transport.getLandscape();
                StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest.builder()
                    .requestId(UUID.randomUUID().toString())
                    .organizationId(batchRollbackRequest.getOrganizationId())
                    .transportId(transport.getId())
                    .transportProcessType(TransportProcessType.BATCH_ROLLBACK)
                    .targetLandscapeItemId(landscape.getFirstTargetLandscapeItemId())
                    .creatorUserName(batchRollbackRequest.getCurrentUserName())
                    .creatorUserTechnicalId(batchRollbackRequest.getCurrentUserTechnicalId())
                    .useBatchSqlSession(batchRollbackRequest.isUseBatchSqlSession())
                    .transport(transport)
                    .build();

                transportModelInitializationService.initTrackedObjectsForTransportItems(
                    startTransportProcessRequest.getTransport().getTransportItems(),
                    startTransportProcessRequest.getOrganizationId(),
                    startTransportProcessRequest.isUseBatchSqlSession()
                );
                return startTransportProcessRequest;
            })
            .collect(Collectors.toList());

        log.trace("Created StartTransportProcessRequests objects: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Check import: every id is built through the single-import method with
     * doNotActivateChangelist false, so the PI ID web-service no-activation type never appears
     * here. Requests are built and initialized before filtering, so an excluded transport has
     * still been loaded, and a failure while building any one of them aborts the list.
     */
    public List<StartTransportProcessRequest> create(CheckImportRequest request) {
        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds().stream()
            .map(transportId -> create(ImportRequest.create(
                transportId,
                false,
                request.getCurrentUserName(),
                request.getCurrentUserTechnicalId(),
                request.getOrganizationId(),
                request.isUseBatchSqlSession()
            )))
            .filter(startTransportProcessRequest -> {

                // Without a synchronized agent id, importability alone decides.
                if (request.getSynchronizedTargetAgentId() == null) {
                    return startTransportProcessRequest.getTransport().isPossibleToImport();
                }

                // A target item without an agent id does not match the requested agent, so that
                // transport is excluded.
                boolean targetLandscapeItemIdHasAgentFromRequest = request.getSynchronizedTargetAgentId()
                    .equals(startTransportProcessRequest.getTargetLandscapeItem().getAgentId());

                // With an agent id, a transport is kept only if it is importable and its target
                // item's agent id equals the requested one.
                return startTransportProcessRequest.getTransport().isPossibleToImport()
                    && targetLandscapeItemIdHasAgentFromRequest;
            })
            .peek(startTransportProcessRequest -> {
                // These two fields are copied only onto the requests that passed the filter.
                startTransportProcessRequest.setSkipPermissionsCheck(request.isSkipPermissionsCheck());
                startTransportProcessRequest.setSynchronizedTargetAgentId(request.getSynchronizedTargetAgentId());
            })
            .collect(Collectors.toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);
        return startTransportProcessRequests;
    }

    /**
     * Binary landscapes always import into their first target item; other landscapes use the item
     * the transport itself names. A null result throws IllegalArgumentException naming the
     * technical transport id.
     */
    private String determineTargetLandscapeIdForImport(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToImportTo();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException("Couldn't determine target landscape id for import. Transport: " + transport.getTechnicalTransportId());
        }
        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same rule as the import target, but the non-binary case uses the transport's rollback
     * target.
     */
    private String determineTargetLandscapeIdForRollback(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToRollback();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException("Couldn't determine target landscape id for rollback. Transport: " + transport.getTechnicalTransportId());
        }
        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same rule again, with the transport's completion target on non-binary landscapes.
     */
    private String determineTargetLandscapeIdForTransportCompletion(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToCompleteTransport();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException("Couldn't determine target landscape id for transport completion. Transport: " + transport.getTechnicalTransportId());
        }
        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Starts from IMPORT, and the first branch is tested first. Example: a PI transport in the
     * Integration Directory of type WEB_SERVICE with doNotActivateChangelist true gets the
     * no-activation type. A PI file or CTS transport on a landscape without integrated transport
     * management gets the check-import type. Every other transport stays IMPORT.
     */
    private TransportProcessType determineTransportProcessTypeForImportRequest(ImportRequest importRequest, Transport transport) {
        TransportProcessType transportProcessType = TransportProcessType.IMPORT;
        if (transport.getLandscape().getPlatform().isPi()
            && transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY
            && transport.getTransportType() == TransportType.WEB_SERVICE
            && importRequest.isDoNotActivateChangelist()) {
            transportProcessType = TransportProcessType.PI_ID_WS_IMPORT_WITHOUT_CHANGELIST_ACTIVATION;
        } else if (transport.getLandscape().getPlatform().isPi()
            && !transport.getLandscape().isUseIntegratedTransportManagement()
            && (transport.getTransportType().isFileTransport() || transport.getTransportType().isCtsTransport())) {
            transportProcessType = TransportProcessType.PI_FILE_OR_CTS_TRANSPORTS_CHECK_IMPORT;
        }
        log.debug("Determined transport process type for import: {}", transportProcessType);
        return transportProcessType;
    }

    /**
     * A PI Integration Directory web-service transport whose additional data holds a created
     * changelist to activate gets the activation type. Any other transport, including such a
     * transport with no changelist, gets plain completion.
     */
    private TransportProcessType determineTransportProcessTypeForCompleteTransportRequest(Transport transport) {
        TransportProcessType transportProcessType = TransportProcessType.TRANSPORT_PROCESS_COMPLETION;
        if (transport.getLandscape().getPlatform().isPi()
            && transport.getDeserializedAdditionalData().getRegistryType() == RegistryType.INTEGRATION_DIRECTORY
            && transport.getTransportType() == TransportType.WEB_SERVICE
            && transport.getDeserializedAdditionalData().getCreatedChangelistToActivate() != null) {
            transportProcessType = TransportProcessType.PI_ID_WS_IMPORT_CHANGELIST_ACTIVATION;
        }
        log.debug("Determined transport process type for transport completion: {}", transportProcessType);
        return transportProcessType;
    }

    /**
     * All collaborators come in through this constructor and are held in final fields, so Spring
     * has to supply each one when it creates the service.
     */
    public StartTransportProcessRequestFactory(
        final TransportDao transportDao,
        final TransportSearchService transportSearchService,
        final TransportService transportService,
        final TransportModelInitializationService transportModelInitializationService,
        final BatchRollbackValidator batchRollbackValidator
    ) {
        this.transportDao = transportDao;
        this.transportSearchService = transportSearchService;
        this.transportService = transportService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.batchRollbackValidator = batchRollbackValidator;
    }
}
