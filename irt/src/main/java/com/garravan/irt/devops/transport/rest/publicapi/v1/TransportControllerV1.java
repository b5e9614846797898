/*
 * Exposes the public REST endpoints for transports: reading a transport, processing its approval,
 * starting import, rollback and completion processes, and polling a started process. Each
 * transport endpoint takes the caller's organization from userServiceFacade and looks the
 * transport up by either its id or technical id within that organization; the search service
 * throws if nothing matches. The endpoints that change state then check landscape access for the
 * specific operation before they delegate to the approval service or to startTransportProcessApi.
 * The start endpoints return only a registered process id, which the client then passes to
 * getTransportProcessById to follow the result. Every handler here passes batchMode as false,
 * because each request works on a single transport.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1;

import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.transport.TransportApprovalService;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ExecuteTransportResponseV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalRequestV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.ProcessApprovalResponseV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportProcessV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportStructMapperV1;
import com.garravan.irt.devops.transport.rest.publicapi.v1.dto.TransportV1;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.Date;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.COMPLETE_TRANSPORT;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.IMPORT_TRANSPORT;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.PROCESS_APPROVAL;
import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.ROLLBACK_TRANSPORT;
import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

/**
 * Spring creates the controller through the Lombok-generated constructor, which injects every
 * final field, and serves all handlers below the /api/v1/transport base path.
 */
@Slf4j
@RestController
@RequestMapping("/api/v1/transport")
@RequiredArgsConstructor
public class TransportControllerV1 {

    /**
     * Supplies the caller's organization id and identity, and every lookup in this controller is
     * restricted to that organization.
     */
    private final UserServiceFacade userServiceFacade;
    /**
     * Checks per-operation access rights on the landscape of a transport, and is called only after
     * the transport has been found.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;

    private final TransportApprovalService transportApprovalService;
    private final TransportSearchService transportSearchService;
    private final TransportModelInitializationService transportModelInitializationService;

    /**
     * The three start endpoints use this API to begin work, and the process endpoint reads results
     * back through transportProcessManager, which is keyed by the ids that this API returns.
     */
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportProcessManager transportProcessManager;

    /**
     * Needs the transport:read authority, and returns the mapped transport with its items loaded.
     */
    @Operation(summary = "Get transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/{id}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TransportV1 getTransportById(
        @PathVariable("id")
        @Schema(description = "Transport id (guid) or technical id")
        final String transportIdOrTechnicalId
    ) {
        log.info("GET /api/v1/transport/{}", transportIdOrTechnicalId);

        boolean batchMode = false;
        // Only the organization id is needed here, because a read records no user details, unlike
        // the state-changing endpoints that fetch the full current user.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
                transportIdOrTechnicalId, organizationId, batchMode);
        // Runs before mapping so that the response includes the transport's items, which the
        // lookup alone does not populate.
        transportModelInitializationService.initTransportItems(transport, organizationId, batchMode);

        return TransportStructMapperV1.INSTANCE.transportToTransportV1(transport);
    }

    /**
     * Needs the transport:approval authority, and the request body decides whether the approval
     * runs inline or in the background.
     */
    @Operation(summary = "Process transport approval")
    @PreAuthorize("hasAuthority('transport:approval')")
    @PostMapping(path = "/{id}/approval", consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ProcessApprovalResponseV1 processApproval(
        @PathVariable("id")
        @Schema(description = "Transport id (guid) or technical id")
        final String transportIdOrTechnicalId,
        @RequestBody
        final ProcessApprovalRequestV1 approvalRequest
    ) {
        log.info("POST /api/v1/transport/{}/approval, request body: {}", transportIdOrTechnicalId, approvalRequest);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
                transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // The check uses the resolved internal id rather than the path value, since the path value
        // may be a technical id.
        landscapeAccessValidator.validateByTransportId(PROCESS_APPROVAL, transport.getId());
        String responseMsg;
        // The async branch returns as soon as processing has started, so its message confirms only
        // that the approval began, not its outcome; the sync branch returns after processApproval
        // finishes, and any exception from it reaches the caller.
        if (approvalRequest.isAsync()) {
            transportApprovalService.processApprovalAsynchronously(transport.getId(), approvalRequest,
                    currentUser.getOrganizationId(), currentUser.getTechnicalId(), currentUser.getName());
            responseMsg = "Approval process was started asynchronously";
        } else {
            transportApprovalService.processApproval(transport.getId(), approvalRequest,
                    currentUser.getOrganizationId(), currentUser.getTechnicalId(), currentUser.getName());
            responseMsg = "Approval process was completed";
        }

        return new ProcessApprovalResponseV1(responseMsg);
    }

    /**
     * Needs the transport:execution authority, which the rollback and complete endpoints also
     * require.
     */
    @Operation(summary = "Import transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/import", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 importTransportById(
        @PathVariable("id")
        @Schema(description = "Transport id (guid) or technical id")
        final String transportIdOrTechnicalId,
        @RequestParam(required = false)
        @Schema(description = "Has effect only for PI Integration Directory transports, when true, changelist will not be activated automatically during transport.")
        final boolean doNotActivateChangelist
    ) {
        log.info("POST /api/v1/transport/{}/import?doNotActivateChangelist={}", transportIdOrTechnicalId, doNotActivateChangelist);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
                transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        landscapeAccessValidator.validateByTransportId(IMPORT_TRANSPORT, transport.getId());
        // This call only registers and starts the import process; the response carries its id
        // rather than an import result.
        StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(
                ImportRequest.create(
                        transport.getId(), doNotActivateChangelist, currentUser.getName(), currentUser.getTechnicalId(),
                        currentUser.getOrganizationId(), batchMode)
        );

        // Clients poll /api/v1/transport/process/{processId} with this id to see how the import
        // went.
        return new ExecuteTransportResponseV1(startImportResult.getRegisteredTransportProcessId());
    }

    @Operation(summary = "Rollback transport by id or technical id. Don't use for transports that were imported in batch.")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/rollback", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 rollbackTransportById(
        @PathVariable("id")
        @Schema(description = "Transport id (guid) or technical id")
        final String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/rollback", transportIdOrTechnicalId);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
                transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // This check is separate from IMPORT_TRANSPORT, so a user may be allowed to import into a
        // landscape and still be refused a rollback.
        landscapeAccessValidator.validateByTransportId(ROLLBACK_TRANSPORT, transport.getId());
        // The request carries the same user identity fields as the import request, minus the
        // changelist flag.
        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(
                RollbackRequest.create(transport.getId(),
                        currentUser.getName(), currentUser.getTechnicalId(), currentUser.getOrganizationId(), batchMode)
        );

        return new ExecuteTransportResponseV1(startRollbackResult.getRegisteredTransportProcessId());
    }

    @Operation(summary = "Complete transport by id or technical id. Don't use for transports that were imported in batch.")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/complete", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 completeTransportById(
        @PathVariable("id")
        @Schema(description = "Transport id (guid) or technical id")
        final String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/complete", transportIdOrTechnicalId);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(
                transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        landscapeAccessValidator.validateByTransportId(COMPLETE_TRANSPORT, transport.getId());
        // Completion has only a multi-transport API, so the single transport is wrapped in a
        // one-element list.
        StartMultipleTransportProcessesResult startTransportCompletionResults =
                startTransportProcessApi.completeTransports(
                        CompleteTransportRequest.create(
                                Collections.singletonList(transport.getId()),
                                currentUser.getName(), currentUser.getTechnicalId(), currentUser.getOrganizationId(), batchMode)
                );

        // Index 0 is the process registered for the one transport that was passed in, and it is
        // the only id this endpoint returns.
        return new ExecuteTransportResponseV1(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0));
    }

    /**
     * Looks the process up by its id alone, so the organization check below is what stops callers
     * from seeing other organizations' processes.
     */
    @Operation(summary = "Get transport process result by process id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/process/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public TransportProcessV1 getTransportProcessById(
        @PathVariable("processId")
        @Schema(description = "Transport process id")
        final String transportProcessId
    ) {
        log.info("GET /api/v1/transport/process/{}", transportProcessId);
        // An empty Optional becomes null here, so that a missing process and a process from
        // another organization fall into the same branch.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(transportProcessId).orElse(null);
        // Both failures end in the same not-found exception, so the response does not show whether
        // a process id exists in another organization.
        if (transportProcess != null &&
                userServiceFacade.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            // Elapsed milliseconds are computed at request time and written onto the process
            // object before mapping; for example, a process that started 2500 ms before the
            // request reports timePassed 2500.
            transportProcess.setTimePassed(new Date().getTime() - transportProcess.getStartTime().getTime());
            return TransportStructMapperV1.INSTANCE.transportProcessToTransportProcessV1(transportProcess);
        }
        // The message names the path's process id as requestId.
        throw new ObjectNotFoundException(String.format("Couldn't find TransportProcess with requestId %s", transportProcessId));
    }

}
