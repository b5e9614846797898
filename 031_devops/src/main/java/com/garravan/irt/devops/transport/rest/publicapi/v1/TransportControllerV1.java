/*
 * Serves the public v1 REST endpoints for transports: reading one transport, processing its
 * approval, starting import, rollback or completion, and polling a started process. Each transport
 * endpoint first gets the caller's organization from UserServiceFacade and resolves the path
 * value, a guid or a technical id, to a transport within that organization. Approval, import,
 * rollback and completion then call LandscapeAccessValidator before delegating to
 * TransportApprovalService or StartTransportProcessApi. The start endpoints return the id of the
 * process they register. The client passes that id to the process endpoint, which reads it from
 * TransportProcessManager and adds the elapsed time.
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * <p>Controller for integration via REST API of transport operations (approval, import, rollback or complete) and getting of transports details.</p>
 **/
@RestController
@RequestMapping("/api/v1/transport")
public class TransportControllerV1 {

    /**
     * Every endpoint logs its path and arguments at info level; the approval endpoint also logs
     * the whole request body through its generated toString.
     */
    private static final Logger log = LoggerFactory.getLogger(TransportControllerV1.class);

    /**
     * Collaborators are assigned once in the constructor and never reassigned, so the controller
     * holds no per-request state and concurrent requests share only these services.
     */
    private final UserServiceFacade userServiceFacade;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportApprovalService transportApprovalService;
    private final TransportSearchService transportSearchService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportProcessManager transportProcessManager;

    /**
     * Get transport by id or technical id.
     *
     * @param transportIdOrTechnicalId transport id (guid) or technical id
     * @return transport with initialized transport items
     */
    @Operation(summary = "Get transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/{id}", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public TransportV1 getTransportById(
        @PathVariable("id") @Schema(description = "Transport id (guid) or technical id") String transportIdOrTechnicalId
    ) {
        log.info("GET /api/v1/transport/{}", transportIdOrTechnicalId);
        // Every lookup in this controller passes batchMode false to the search service and, here,
        // to item initialization; what the flag changes is decided inside those services.
        boolean batchMode = false;
        // Only the organization id is needed here because this read endpoint passes no user name
        // or technical id on; it scopes both the lookup and the item initialization.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // The path value may be either a guid or a technical id; no null check follows, so the
        // returned transport is used directly.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, organizationId, batchMode);
        // Must run before mapping, because the mapper converts the transport as it stands at that
        // moment; without this call the response would lack the items this service initializes.
        transportModelInitializationService.initTransportItems(transport, organizationId, batchMode);
        // Converts to the API shape through the shared MapStruct instance, which also formats the
        // creation date as a string.
        return TransportStructMapperV1.INSTANCE.transportToTransportV1(transport);
    }

    /**
     * Process approval for required transport, tracked changes and approval operation.
     *
     * @param transportIdOrTechnicalId transport id (guid) or technical id
     * @param approvalRequest          required approvalRequest
     * @return message telling whether the approval process was completed or started asynchronously
     */
    @Operation(summary = "Process transport approval")
    @PreAuthorize("hasAuthority('transport:approval')")
    @PostMapping(path = "/{id}/approval", consumes = {MediaType.APPLICATION_JSON_VALUE}, produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ProcessApprovalResponseV1 processApproval(
        @PathVariable("id") @Schema(description = "Transport id (guid) or technical id") String transportIdOrTechnicalId,
        @RequestBody ProcessApprovalRequestV1 approvalRequest
    ) {
        log.info("POST /api/v1/transport/{}/approval, request body: {}", transportIdOrTechnicalId, approvalRequest);

        boolean batchMode = false;
        // The full user is needed, not just the organization, because the approval call also
        // receives the user's technical id and name.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Resolves the transport within the caller's organization, so later calls work with its
        // guid even when a technical id was given.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // The access check uses the resolved guid and runs before either approval call, so
        // approval is reached only after this check returns.
        landscapeAccessValidator.validateByTransportId(transport.getId());

        String responseMsg;
        // The branch depends only on the async flag of the body; it is false when omitted, so
        // approval runs synchronously by default.
        if (approvalRequest.isAsync()) {
            transportApprovalService.processApprovalAsynchronously(
                transport.getId(),
                approvalRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId(),
                currentUser.getName()
            );
            // The message reports only that the work was started; the outcome of the asynchronous
            // approval is not part of this response.
            responseMsg = "Approval process was started asynchronously";
        } else {
            // Called with the same arguments as the asynchronous variant; control reaches the next
            // line only after this call returns.
            transportApprovalService.processApproval(
                transport.getId(),
                approvalRequest,
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId(),
                currentUser.getName()
            );
            // Reached only when processApproval returns normally, so this message is never sent
            // for an approval that threw.
            responseMsg = "Approval process was completed";
        }

        return new ProcessApprovalResponseV1(responseMsg);
    }

    /**
     * Import transport by id or technical id.
     *
     * @param transportIdOrTechnicalId     transport id (guid) or technical id
     * @param doNotActivateChangelist Not required parameter, flag, that indicates to not activate a changelist automatically during transport for SAP PI Integration Directory transports.
     * @return id (identifier of registered transport process), which can be used later for getting details of current process, e.g., getting current stage or getting logs
     */
    @Operation(summary = "Import transport by id or technical id")
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/import", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 importTransportById(
        @PathVariable("id") @Schema(description = "Transport id (guid) or technical id") String transportIdOrTechnicalId,
        @RequestParam(required = false) @Schema(description = "Has effect only for PI Integration Directory transports, when true, changelist will not be activated automatically during transport.") boolean doNotActivateChangelist
    ) {
        // doNotActivateChangelist is a primitive with required=false, so Spring binds an omitted
        // parameter as false, meaning activation is not suppressed.
        log.info("POST /api/v1/transport/{}/import?doNotActivateChangelist={}", transportIdOrTechnicalId, doNotActivateChangelist);

        boolean batchMode = false;
        // The user's name, technical id and organization id all go into the import request built
        // below.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // Validation precedes starting the import, so no process is registered unless this check
        // returns.
        landscapeAccessValidator.validateByTransportId(transport.getId());

        // The trailing false is passed in the same position by the rollback and complete requests
        // as well; its meaning is fixed inside the request factories.
        StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(
            ImportRequest.create(
                transport.getId(),
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // Only the registered process id is returned; the client follows the import by passing it
        // to getTransportProcessById.
        return new ExecuteTransportResponseV1(startImportResult.getRegisteredTransportProcessId());
    }

    /**
     * Do rollback for required transport.
     * Not meant for transports that were imported in batch.
     *
     * @param transportIdOrTechnicalId transport id (guid) or technical id
     * @return id (identifier of registered transport process), which can be used later for getting details of current process, e.g., getting current stage or getting logs
     */
    @Operation(
        summary = "Rollback transport by id or technical id. " +
            "Don't use for transports that were imported in batch."
    )
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/rollback", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 rollbackTransportById(
        @PathVariable("id") @Schema(description = "Transport id (guid) or technical id") String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/rollback", transportIdOrTechnicalId);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Same organization-scoped lookup as the other endpoints; the batch restriction stated
        // above is not checked here.
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // Checked before the rollback process is started, so a rejected caller registers no
        // process.
        landscapeAccessValidator.validateByTransportId(transport.getId());

        // Unlike import, the rollback request carries no changelist flag; the remaining arguments
        // follow the same order.
        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(
            RollbackRequest.create(
                transport.getId(),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // The returned id is the one to pass to getTransportProcessById for stage and logs of the
        // rollback.
        return new ExecuteTransportResponseV1(startRollbackResult.getRegisteredTransportProcessId());
    }

    /**
     * Do complete for required transport.
     * Not meant for transports that were imported in batch.
     *
     * @param transportIdOrTechnicalId transport id (guid) or technical id
     * @return id (identifier of registered transport process), which can be used later for getting details of current process, e.g., getting current stage or getting logs
     */
    @Operation(
        summary = "Complete transport by id or technical id. " +
            "Don't use for transports that were imported in batch."
    )
    @PreAuthorize("hasAuthority('transport:execution')")
    @PostMapping(path = "/{id}/complete", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public ExecuteTransportResponseV1 completeTransportById(
        @PathVariable("id") @Schema(description = "Transport id (guid) or technical id") String transportIdOrTechnicalId
    ) {
        log.info("POST /api/v1/transport/{}/complete", transportIdOrTechnicalId);

        boolean batchMode = false;
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Transport transport = transportSearchService.findTransportByIdOrTechnicalIdOrThrowErrorIfNotFound(transportIdOrTechnicalId, currentUser.getOrganizationId(), batchMode);

        // Checked before completion starts, as in the other write endpoints.
        landscapeAccessValidator.validateByTransportId(transport.getId());

        // completeTransports works on a list, so the single transport is wrapped in a one-element
        // list and one process is expected back.
        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeTransports(
            CompleteTransportRequest.create(
                Collections.singletonList(transport.getId()),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );

        // With one input id, the first registered id belongs to this transport; an empty result
        // list would make get(0) throw IndexOutOfBoundsException.
        return new ExecuteTransportResponseV1(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0));
    }

    /**
     * Get transport process result (current stage value of completed flag, progress logs, error message) by process id.
     *
     * @param transportProcessId process id, which was get earlier during execution of operation, e.g., import
     */
    @Operation(summary = "Get transport process result by process id")
    @PreAuthorize("hasAuthority('transport:read')")
    @GetMapping(path = "/process/{processId}", produces = {MediaType.APPLICATION_JSON_VALUE})
    @ResponseStatus(HttpStatus.OK)
    public TransportProcessV1 getTransportProcessById(
        @PathVariable("processId") @Schema(description = "Transport process id") String transportProcessId
    ) {
        log.info("GET /api/v1/transport/process/{}", transportProcessId);
        // The Optional is unwrapped to null so a missing process and a process of another
        // organization can share one check.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(transportProcessId).orElse(null);
        // Both cases raise the same ObjectNotFoundException, so a caller cannot tell an unknown id
        // from an id that belongs to another organization.
        if (transportProcess == null || !userServiceFacade.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            throw new ObjectNotFoundException(
                String.format("Couldn't find TransportProcess with requestId %s", transportProcessId)
            );
        }
        // timePassed is the current time minus the start time in milliseconds: a process started
        // at 10:00:00.000 and polled at 10:00:05.250 gives 5250. It is set on the domain object
        // before mapping so the mapper copies it; getStartTime must not be null here.
        transportProcess.setTimePassed(new Date().getTime() - transportProcess.getStartTime().getTime());
        // The mapper renames requestId to processId and formats start and end times as strings.
        return TransportStructMapperV1.INSTANCE.transportProcessToTransportProcessV1(transportProcess);
    }

    /**
     * The single constructor lets Spring inject all seven collaborators.
     */
    public TransportControllerV1(
        final UserServiceFacade userServiceFacade,
        final LandscapeAccessValidator landscapeAccessValidator,
        final TransportApprovalService transportApprovalService,
        final TransportSearchService transportSearchService,
        final TransportModelInitializationService transportModelInitializationService,
        final StartTransportProcessApi startTransportProcessApi,
        final TransportProcessManager transportProcessManager
    ) {
        this.userServiceFacade = userServiceFacade;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.transportApprovalService = transportApprovalService;
        this.transportSearchService = transportSearchService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.transportProcessManager = transportProcessManager;
    }
}
