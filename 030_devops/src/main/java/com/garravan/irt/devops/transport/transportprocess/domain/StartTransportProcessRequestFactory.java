/*
 * Turns incoming import, rollback, completion, batch import, batch rollback and check-import
 * requests into StartTransportProcessRequest objects. Each path loads the transport with its links
 * through the search service, picks a process type and a target landscape item id, and fills a
 * builder with a fresh random request id and the caller's organization and user data. It then has
 * the model initialization service set up tracked objects for the transport's items. Batch import
 * and check import call the single-import path once per transport id and then adjust or filter its
 * results. Batch rollback first searches transports by batch id and runs the validator over them
 * before building anything.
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

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

import static java.util.stream.Collectors.toList;

/**
 * Spring service whose Lombok constructor takes the five final collaborators in field order, so
 * the factory keeps no state beyond them.
 */
@Service
@Slf4j
@AllArgsConstructor
public class StartTransportProcessRequestFactory {

    /**
     * Only the batch rollback path uses the DAO, to search transports by batch id and active flag.
     */
    private final TransportDao transportDao;
    /**
     * Loads transports with their links. The single import and rollback paths use the two-argument
     * form, completion passes true and batch rollback passes false as the third argument.
     */
    private final TransportSearchService transportSearchService;
    private final TransportService transportService;
    private final TransportModelInitializationService transportModelInitializationService;
    /**
     * Only batch rollback uses this validator, and it checks the whole batch before any request is
     * built.
     */
    private final BatchRollbackValidator batchRollbackValidator;

    /**
     * The process type is chosen before the builder runs because it depends on both the request's
     * changelist flag and the loaded transport's landscape, registry type and transport type.
     * Tracked objects are set up only after the request exists, using the same items, organization
     * and batch-session flag the request carries.
     */
    public StartTransportProcessRequest create(ImportRequest importRequest) {
        Transport transport = transportSearchService.getTransportByIdWithLinks(importRequest.getTransportId(), importRequest.getOrganizationId());
        TransportProcessType transportProcessType = determineTransportProcessTypeForImportRequest(importRequest, transport);
        // Throws IllegalArgumentException when no target id can be found, so no request is built
        // and no tracked objects are set up for that transport.
        String targetLandscapeItemId = determineTargetLandscapeIdForImport(transport);

        StartTransportProcessRequest startTransportProcessRequest = StartTransportProcessRequest.builder()
            .requestId(UUID.randomUUID().toString())
            .organizationId(importRequest.getOrganizationId())
            .replicationProcessId(importRequest.getReplicationProcessId())
            .transportProcessType(transportProcessType)
            .transportId(transport.getId())
            .targetLandscapeItemId(targetLandscapeItemId)
            .creatorUserName(importRequest.getCurrentUserName())
            .creatorUserTechnicalId(importRequest.getCurrentUserTechnicalId())
            .useBatchSqlSession(importRequest.isUseBatchSqlSession())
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
     * The process type is fixed to ROLLBACK and no replication process id is set, unlike the
     * import path. The target comes from the transport's rollback target for non-binary
     * landscapes.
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
     * Each id is loaded with the third argument true, and transports that cannot be completed are
     * dropped without an error, so the result may be shorter than the id list or empty. If the
     * target id cannot be found for any kept transport, the exception stops the stream and no list
     * is returned.
     */
    public List<StartTransportProcessRequest> create(CompleteTransportRequest request) {
        List<StartTransportProcessRequest> startTransportProcessRequests = request.getTransportIds().stream()
            .map(transportId -> transportSearchService.getTransportByIdWithLinks(
                transportId, request.getOrganizationId(), true)
            )
            .filter(Transport::isPossibleToCompleteTransport)
            .map(transport -> {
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
                }
            )
            .collect(toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);

        return startTransportProcessRequests;
    }

    /**
     * Each id goes through the full single-import path, including its own lookup, target check and
     * tracked-object setup, and the type chosen there is then replaced. The batch's changelist
     * flag is passed into each import request, so that path can still choose the PI changelist
     * variant.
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
                ))
            )
            .peek(startTransportProcessRequest -> {
                // A type for which this check returns true maps to the batch form without
                // changelist activation. Every other type, including the PI file or CTS
                // check-import type and plain IMPORT, becomes BATCH_IMPORT.
                if (startTransportProcessRequest.getTransportProcessType().isPiIntegrationDirectoryImportWithoutChangelistActivation()) {
                    startTransportProcessRequest.setTransportProcessType(TransportProcessType.PI_ID_WS_BATCH_IMPORT_WITHOUT_CHANGELIST_ACTIVATION);
                } else {
                    startTransportProcessRequest.setTransportProcessType(TransportProcessType.BATCH_IMPORT);
                }

                // Every request from one call gets the same batch id from the incoming request.
                startTransportProcessRequest.setBatchId(request.getBatchId());
            })
            .collect(toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);

        return startTransportProcessRequests;
    }

    /**
     * Builds requests for every active transport that carries the given batch id and can still be
     * rolled back.
     */
    public List<StartTransportProcessRequest> create(BatchRollbackRequest batchRollbackRequest) {
        List<Transport> transportsFoundByBatchId = transportDao.searchByCriteria(
            TransportSearchCriteria.builder(batchRollbackRequest.getOrganizationId())
                .batchId(batchRollbackRequest.getBatchId())
                .active(true)
                .build(),
            batchRollbackRequest.isUseBatchSqlSession()
        );

        // An empty search result is rejected here, before any transport is reloaded or validated.
        if (transportsFoundByBatchId.isEmpty()) {
            throw new IllegalArgumentException("No active transports were found by batch id " + batchRollbackRequest.getBatchId());
        }

        // Search results are reloaded one by one with links (third argument false), so the
        // validator and the rollback check work on fully loaded transports.
        List<Transport> fullyInitializedTransportsToProcess = transportsFoundByBatchId.stream()
            .map(transport -> transportSearchService.getTransportByIdWithLinks(transport.getId(), batchRollbackRequest.getOrganizationId(), false))
            .collect(toList());

        // The validator sees every found transport, including ones the filter below will drop. If
        // it rejects the batch by throwing, no request is built.
        batchRollbackValidator.requireThatTransportsForBatchRollbackDoNotHaveIncompleteImports(fullyInitializedTransportsToProcess, batchRollbackRequest);

        List<StartTransportProcessRequest> startTransportProcessRequests = fullyInitializedTransportsToProcess.stream()
            .filter(Transport::isPossibleToRollback)
            .map(transport -> {
                    // For batch rollback the target is always the landscape's first target item,
                    // even for non-binary landscapes, where single rollback uses the transport's
                    // own rollback target. This path has no null check.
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
                }
            )
            .collect(toList());

        log.trace("Created StartTransportProcessRequests objects: {}", startTransportProcessRequests);

        return startTransportProcessRequests;
    }

    /**
     * The changelist flag is always false here. With that flag the first branch of the import type
     * decision cannot match, so each request starts as IMPORT or the PI file or CTS check-import
     * type.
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
                ))
            )
            .filter(startTransportProcessRequest -> {
                    // Without a synchronized agent id, only the transport's import check decides.
                    // With one, the target landscape item's agent id must also equal it, so a
                    // transport whose target sits on another agent is dropped.
                    if (request.getSynchronizedTargetAgentId() == null) {
                        return startTransportProcessRequest.getTransport().isPossibleToImport();
                    } else {
                        // This comparison runs before the import check, so it is evaluated even
                        // for transports that would fail that check.
                        boolean targetLandscapeItemIdHasAgentFromRequest = startTransportProcessRequest.getTargetLandscapeItem()
                            .getAgentId().equals(request.getSynchronizedTargetAgentId());

                        return startTransportProcessRequest.getTransport().isPossibleToImport() && targetLandscapeItemIdHasAgentFromRequest;
                    }
                }
            )
            .peek(startTransportProcessRequest -> {
                    // These flags are set only on the kept requests. Tracked objects were already
                    // set up inside the single-import path for every id, including the ones the
                    // filter dropped.
                    startTransportProcessRequest.setSkipPermissionsCheck(request.isSkipPermissionsCheck());
                    startTransportProcessRequest.setSynchronizedTargetAgentId(request.getSynchronizedTargetAgentId());
                }
            )
            .collect(toList());

        log.trace("Created StartTransportProcessRequests: {}", startTransportProcessRequests);

        return startTransportProcessRequests;
    }

    /**
     * A binary landscape always targets its first target landscape item. Any other landscape uses
     * the item the transport names for import. A null from either source raises
     * IllegalArgumentException that names the technical transport id. The rollback and completion
     * helpers below follow the same pattern with their own per-transport getter.
     */
    private String determineTargetLandscapeIdForImport(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToImportTo();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for import. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same binary-or-per-transport rule as for import, but the non-binary case asks the transport
     * for its rollback target.
     */
    private String determineTargetLandscapeIdForRollback(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToRollback();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for rollback. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Same rule, using the transport's completion target for non-binary landscapes.
     */
    private String determineTargetLandscapeIdForTransportCompletion(Transport transport) {
        String targetLandscapeItemId = transport.getLandscape().isBinary()
            ? transport.getLandscape().getFirstTargetLandscapeItemId()
            : transport.getLandscapeItemIdToCompleteTransport();

        if (targetLandscapeItemId == null) {
            throw new IllegalArgumentException(
                "Couldn't determine target landscape id for transport completion. Transport: " + transport.getTechnicalTransportId()
            );
        }

        log.debug("Determined target landscape id: {}", targetLandscapeItemId);
        return targetLandscapeItemId;
    }

    /**
     * Defaults to IMPORT. The first branch needs all four conditions. For example, a PI landscape
     * with an integration directory registry, a WEB_SERVICE transport and the do-not-activate flag
     * set gives the type without changelist activation. With the flag unset, the same transport
     * falls through to the second test, which needs a PI landscape without integrated transport
     * management and a file or CTS transport type.
     */
    private TransportProcessType determineTransportProcessTypeForImportRequest(ImportRequest importRequest, Transport transport) {
        TransportProcessType transportProcessType = TransportProcessType.IMPORT;

        // Because this branch is checked first, a transport that meets both tests gets the
        // changelist type and never the check-import type.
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
     * Defaults to plain completion. A PI integration directory WEB_SERVICE transport whose
     * additional data holds a non-null changelist to activate gets the changelist-activation type
     * instead.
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
}
