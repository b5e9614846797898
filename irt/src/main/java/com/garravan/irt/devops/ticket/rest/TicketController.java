/*
 * Exposes ticket operations over HTTP under /api/ticket. Each handler gets the caller's
 * organization, and often the user's name or email, from the user facade and passes them with the
 * request body to a dedicated ticket, transport or report service. Most writing endpoints first
 * check landscape access for the affected ticket ids and also require one of a fixed set of roles.
 * Moving a ticket between stages or cancelling it first asks whether the ticket shares a batch
 * with others; if it does, the batch is returned instead of being acted on. Starting transports
 * returns an id, and a separate endpoint reads start results by request id from a shared Hazelcast
 * map. Building a report only sends a Camel message, while stored reports are read and deleted by
 * id.
 */
package com.garravan.irt.devops.ticket.rest;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.filter.TicketFilter;
import com.garravan.irt.common.dto.request.AttachAlertsToTicketRequest;
import com.garravan.irt.common.dto.request.AttachDependentObjectsRequest;
import com.garravan.irt.common.dto.request.AttachTrackedObjectsToTicketRequest;
import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.dto.request.LinkTicketWithTestCasesRequest;
import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.dto.response.GetTicketsByFilterResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.RuntimeStatisticsServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketAlertsLinkingService;
import com.garravan.irt.devops.ticket.TicketBatchStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.TicketDeletionService;
import com.garravan.irt.devops.ticket.TicketReportService;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.ticket.TicketTestCasesLinkingService;
import com.garravan.irt.devops.ticket.TicketTestCasesSearchService;
import com.garravan.irt.devops.ticket.TicketTestSuiteRunningService;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsLinkingService;
import com.garravan.irt.devops.ticket.TicketUpdateService;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.request.CreateDevelopmentTicketsRequest;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.ticket.dto.response.GetTicketsForBatchResolutionResponse;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForBatchResolution;
import com.garravan.irt.devops.ticket.dto.response.TicketRunningResult;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.ticket.rest.request.TicketFilterRequest;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.StartTransportsResult;
import com.garravan.irt.devops.transport.dto.request.MigrateTransportConfigurationsRequest;
import com.garravan.irt.devops.transport.dto.request.StartTransportsForTicketsRequest;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationMigrationService;
import com.garravan.irt.devops.transport.transportprocess.domain.validation.operation.DenyingRulesValidator;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.LicenseService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok generates a constructor over all final fields, so every dependency below is injected
 * through it and none can be swapped after construction. Every handler returns a ResponseDto,
 * except getTicketReport, which writes raw bytes. Read handlers set the editable flag from the
 * caller's roles. The three roles IRTAdmin, IRTDevOpsOperator and IRTDevOpsManager gate most
 * writes, and deleting tickets or reports drops the Operator role.
 */
@RestController
@RequestMapping("/api/ticket")
@RequiredArgsConstructor
public class TicketController {

    private static final Logger log = LoggerFactory.getLogger(TicketController.class);

    private final TicketSearchService ticketSearchService;

    private final TicketCreationService ticketCreationService;

    private final TicketUpdateService ticketUpdateService;

    private final TicketStatusTransitionService ticketStatusTransitionService;

    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;

    private final TicketTestCasesSearchService ticketTestCasesSearchService;

    private final TicketTestCasesLinkingService ticketTestCasesLinkingService;

    private final TicketTestSuiteRunningService ticketTestSuiteRunningService;

    private final TicketAlertsLinkingService ticketAlertsLinkingService;

    private final CreateTransportsProcessApi createTransportsProcessApi;

    private final TransportConfigurationMigrationService transportConfigurationMigrationService;

    /**
     * Source of the organization id, the current user's name and email, and user lookups. Most
     * handlers call it once per value they need, instead of caching a user object, except the two
     * handlers that fetch an AuthorizedUser once.
     */
    private final UserServiceFacade userServiceFacade;

    private final TicketReportService ticketReportService;

    /**
     * Detects tickets that must change status together, resolves such batches, and lists batch
     * siblings for the detail view.
     */
    private final TicketBatchStatusTransitionService ticketBatchStatusTransitionService;

    private final TicketDeletionService ticketDeletionService;

    /**
     * Consulted only in getTicketById, where a failed testing-license check turns off
     * exportToPitIsAvailable instead of failing the request.
     */
    private final LicenseService licenseService;

    /**
     * Used in two ways: the validateBy methods reject a request for a given operation, and
     * checkIfUserCanWorkWithLandscape returns a boolean that only feeds the editable flag.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * Used only in startTransportsForTickets, before any ticket status is changed.
     */
    private final DenyingRulesValidator denyingRulesValidator;

    /**
     * Camel producer used only to start ticket report building by sending a message to a route.
     */
    private final ProducerTemplate producerTemplate;

    /**
     * Used only to read the startTransportsResultMap in getStartTransportsResult.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * getTicketReport reads reports through this mapper directly. deleteTicketReport goes through
     * ticketReportService instead.
     */
    private final BlobStoreEntryMapper blobStoreEntryMapper;

    /**
     * Supplies per-test-run statistics, fetched for the whole organization, only when a ticket
     * detail view has test runs to enrich.
     */
    private final RuntimeStatisticsServiceFacade runtimeStatisticsServiceFacade;

    /**
     * Used only to list tickets that can be reused as the next ticket of a transport.
     */
    private final TransportHistoryEdgeService transportHistoryEdgeService;

    /**
     * Searches tickets with criteria built from the public v1 request. The organization id is
     * added during conversion, so results are scoped to the caller's organization. Any
     * authenticated caller gets the list. Only the editable flag depends on holding one of the
     * three DevOps or admin roles.
     */
    @PostMapping(
        path = "/search",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        log.info("GET /api/ticket");
        List<Ticket> tickets = this.ticketSearchService.searchByCriteria(
            ticketsSearchRequestV1.toTicketSearchCriteria(this.userServiceFacade.retrieveOrganizationId()),
            false
        );
        log.debug("GET /api/ticket successfully finished");
        // The editable flag is true if any one of the three roles is granted. For example, a
        // caller with only IRTDevOpsManager gets true, and a caller with none of them gets false,
        // but both get the same data.
        return ResponseDto.create()
            .data(tickets)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Filtered search. The filter request is converted with the caller's organization id and
     * returns a GetTicketsByFilterResponse instead of a plain list. It uses the same role-based
     * editable rule as the other read endpoints.
     */
    @PostMapping(
        value = "/filter",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto searchTicketsByFilter(@RequestBody TicketFilterRequest ticketFilterRequest) {
        TicketFilter ticketFilter = ticketFilterRequest.toTicketFilter(this.userServiceFacade.retrieveOrganizationId());
        GetTicketsByFilterResponse responseData = this.ticketSearchService.getTicketsByFilter(ticketFilter);
        boolean isAuthorityGranted = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        return ResponseDto.create().data(responseData).editable(isAuthorityGranted);
    }

    /**
     * Lists the tickets linked to one tracked object, limited to the caller's organization. The
     * debug log prints the whole ticket list.
     */
    @GetMapping(
        path = "/tracked-object-id/{trackedObjectId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto selectTicketsByTrackedObjectId(@PathVariable("trackedObjectId") String trackedObjectId) {
        log.info("GET /api/ticket/tracked-object-id/{}", trackedObjectId);
        List<Ticket> tickets = this.ticketSearchService.getTicketsByTrackedObjectId(
            trackedObjectId,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("GET /api/ticket/tracked-object-id/{} successfully finished: {}", trackedObjectId, tickets);
        return ResponseDto.create()
            .data(tickets)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
            );
    }

    /**
     * Creates a ticket. No ticket id exists yet, so landscape access is checked against the
     * request's main landscape id; a rejection there stops creation before the service is called.
     * The caller's email is passed as the creating user. The declared LicenseException propagates
     * to the caller unchanged.
     */
    @PostMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createTicket(@RequestBody CreateTicketRequest createTicketRequest) throws LicenseException {
        log.info("POST /api/ticket: {}", createTicketRequest);
        this.landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKET,
            createTicketRequest.getMainLandscapeId()
        );
        Ticket createdTicket = this.ticketCreationService.createTicket(
            createTicketRequest,
            this.userServiceFacade.retrieveCurrentUserEmail(),
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket: {} successfully finished", createTicketRequest);
        return ResponseDto.create().data(createdTicket).message("Ticket was successfully created");
    }

    /**
     * Links alerts to an existing ticket after checking landscape access through that ticket's id.
     * The response carries only a message, not the updated ticket.
     */
    @PostMapping(
        path = "/attach-alerts",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAlerts(@RequestBody AttachAlertsToTicketRequest attachAlertsToTicketRequest) throws LicenseException {
        log.info("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_ALERTS_TO_TICKET,
            attachAlertsToTicketRequest.getTicketId()
        );

        this.ticketAlertsLinkingService.attachAlerts(
            attachAlertsToTicketRequest,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/attach-alerts: {}", attachAlertsToTicketRequest);
        return ResponseDto.create().message("Alert(s) was/were successfully attached to the Ticket");
    }

    /**
     * Updates a ticket described by the request. The ticket id is read from the nested ticket
     * object, so a request whose ticket is null fails with a NullPointerException before
     * validation or update runs.
     */
    @PutMapping(
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTicket(@RequestBody UpdateTicketRequest updateTicketRequest) {
        log.info("PUT /api/ticket: {}", updateTicketRequest);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.UPDATE_TICKET,
            updateTicketRequest.getTicket().getId()
        );
        this.ticketUpdateService.updateTicket(
            updateTicketRequest,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("PUT /api/ticket {} successfully finished", updateTicketRequest);
        return ResponseDto.create().message("Ticket was successfully updated");
    }

    /**
     * Starts the ticket's test cases on the requested test systems. The path accepts either a
     * ticket id or a technical ticket id and passes it unchanged to the running service, which has
     * to tell them apart. The polling switch arrives as a query string that defaults to "false".
     */
    @PostMapping(
        value = "/{ticketIdOrTechnicalTicketId}/run",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto runTicket(
        @PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "false") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        log.info(
            "POST /api/ticket/{}/run?disableAutomaticPolling={}. Request body: {}",
            ticketIdOrTechnicalTicketId,
            disableAutomaticPolling,
            runTicketRequest
        );
        // Converts the request's test system ids into run-on criteria in place. This must come
        // before getRunOnCriteriaList below, or the service would receive criteria not yet filled
        // from those ids.
        runTicketRequest.convertTestSystemIdsToRunOnCriteriaList();
        // Boolean.parseBoolean returns true only for "true" in any letter case, so "TRUE" disables
        // polling while "yes", "1" or an empty value leave it enabled.
        TicketRunningResult ticketRunningResult = this.ticketTestSuiteRunningService.runTicket(
            ticketIdOrTechnicalTicketId,
            runTicketRequest.getRunOnCriteriaList(),
            this.userServiceFacade.retrieveOrganizationId(),
            Boolean.parseBoolean(disableAutomaticPolling)
        );
        log.debug("POST /api/ticket/{}/run successfully finished", ticketIdOrTechnicalTicketId);
        String message;
        // Preparation warnings do not fail the run; they are joined into the message. For example,
        // warnings ["A", "B"] give "Ticket's test cases were successfully started with warnings:
        // \n A\nB". A null or empty list gives the plain success message.
        if (CollectionUtils.isNotEmpty(ticketRunningResult.getTestCasePreparationWarnings())) {
            message = String.format(
                "Ticket's test cases were successfully started with warnings: \n %s",
                StringUtils.join(ticketRunningResult.getTestCasePreparationWarnings(), "\n")
            );
        } else {
            message = "Ticket's test cases were successfully started";
        }
        // testingTemplateRunId is returned as a custom property instead of data, so clients read
        // it beside the message.
        return ResponseDto.create()
            .message(message)
            .customProperty("testingTemplateRunId", ticketRunningResult.getTestingTemplateRunId());
    }

    /**
     * Moves a ticket back one stage. The batch check uses the TO_DEVELOPMENT transition, because
     * going back is checked against the batch for that move.
     */
    @PostMapping(
        value = "/{id}/move-to-prev-stage",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToPrevStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-prev-stage", ticketId);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.MOVE_TICKET_TO_PREV_STAGE,
            ticketId
        );
        String organizationId = this.userServiceFacade.retrieveOrganizationId();

        List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList =
            this.ticketBatchStatusTransitionService.getTicketsForBatchResolution(
                ticketId,
                organizationId,
                TicketTransition.TO_DEVELOPMENT
            );
        // If the ticket must move together with others, for example three tickets in one batch,
        // nothing changes here. The three entries are returned so the client can confirm and call
        // resolve-in-batch-mode. A list of zero or one falls through to the single-ticket move.
        if (ticketDtoForBatchResolutionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForBatchResolutionList.size());
            return ResponseDto.create().data(new GetTicketsForBatchResolutionResponse(ticketDtoForBatchResolutionList));
        }

        // The backward move receives both the user's name and email, while moveTicketToNextStage
        // receives only the name.
        this.ticketStatusTransitionService.moveTicketToPrevStage(
            ticketId,
            organizationId,
            this.userServiceFacade.retrieveCurrentUserName(),
            this.userServiceFacade.retrieveCurrentUserEmail()
        );
        log.debug("POST /api/ticket/{}/move-to-prev-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to prev stage");
    }

    /**
     * Moves a ticket forward one stage, using the RESOLVE transition for the batch check. It has
     * the same early return as the backward move when more than one ticket would be affected.
     */
    @PostMapping(
        value = "/{id}/move-to-next-stage",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto moveTicketToNextStage(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/move-to-next-stage", ticketId);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.MOVE_TICKET_TO_NEXT_STAGE,
            ticketId
        );
        String organizationId = this.userServiceFacade.retrieveOrganizationId();

        List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList =
            this.ticketBatchStatusTransitionService.getTicketsForBatchResolution(
                ticketId,
                organizationId,
                TicketTransition.RESOLVE
            );
        // A list larger than one means the forward move would involve other tickets, so their
        // descriptions are returned and no status changes.
        if (ticketDtoForBatchResolutionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForBatchResolutionList.size());
            return ResponseDto.create().data(new GetTicketsForBatchResolutionResponse(ticketDtoForBatchResolutionList));
        }

        this.ticketStatusTransitionService.moveTicketToNextStage(ticketId, organizationId, this.userServiceFacade.retrieveCurrentUserName());
        log.debug("POST /api/ticket/{}/move-to-next-stage successfully finished", ticketId);
        return ResponseDto.create().message("Ticket has been moved to next stage");
    }

    /**
     * Cancels a ticket, first checking batch membership with the CANCEL transition. Only a ticket
     * that resolves alone is cancelled directly; otherwise the batch list is returned.
     */
    @PostMapping(
        value = "/{id}/cancel",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto cancelTicket(@PathVariable("id") String ticketId) {
        log.info("POST /api/ticket/{}/cancel", ticketId);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.CANCEL_TICKET,
            ticketId
        );
        String organizationId = this.userServiceFacade.retrieveOrganizationId();

        List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList =
            this.ticketBatchStatusTransitionService.getTicketsForBatchResolution(
                ticketId,
                organizationId,
                TicketTransition.CANCEL
            );
        if (ticketDtoForBatchResolutionList.size() > 1) {
            log.debug("{} tickets should be resolved in the same batch operation", ticketDtoForBatchResolutionList.size());
            return ResponseDto.create().data(new GetTicketsForBatchResolutionResponse(ticketDtoForBatchResolutionList));
        }

        this.ticketStatusTransitionService.cancelTicket(
            ticketId,
            organizationId,
            this.userServiceFacade.retrieveCurrentUserName(),
            this.userServiceFacade.retrieveCurrentUserEmail()
        );
        log.debug("POST /api/ticket/{}/cancel successfully finished", ticketId);
        return ResponseDto.create().message("Ticket was successfully canceled");
    }

    /**
     * Completes a batch transition that the single-ticket endpoints declined. Landscape access is
     * checked for the ticket id of every request item, collected into one list, so one
     * inaccessible ticket rejects the whole batch before any status changes.
     */
    @PostMapping(
        value = "/resolve-in-batch-mode",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveTicketsInBatchMode(@RequestBody ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest) {
        log.info("POST /api/ticket/resolve-in-batch-mode. Body: {}", resolveTicketInBatchModeRequest);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.RESOLVE_TICKETS_IN_BATCH_MODE,
            Utils.getValuesList(resolveTicketInBatchModeRequest.getItems(), ResolveTicketInBatchModeRequest.Item::getTicketId)
        );
        this.ticketBatchStatusTransitionService.resolveTicketsInTheSameBatch(
            resolveTicketInBatchModeRequest,
            this.userServiceFacade.retrieveOrganizationId(),
            this.userServiceFacade.retrieveCurrentUserName(),
            this.userServiceFacade.retrieveCurrentUserEmail()
        );
        return ResponseDto.create().message("Tickets were successfully resolved");
    }

    /**
     * Deletes several tickets at once. This endpoint drops the Operator role, so only admins and
     * managers may call it. All ids are checked for landscape access before the deletion service
     * runs.
     */
    @DeleteMapping(
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTickets(@RequestBody List<String> ticketIds) {
        log.info("DELETE /api/ticket: {}", ticketIds);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.DELETE_TICKET,
            ticketIds
        );
        int deletedTicketsNumber = this.ticketDeletionService.deleteTickets(
            ticketIds,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("DELETE /api/ticket successfully finished: {} tickets were deleted", deletedTicketsNumber);
        // The data echoes the requested ids, while the message uses the count the service reports.
        // For example, three ids of which two were deleted give data with all three ids and the
        // message "2 ticket(s) was/were successfully deleted".
        return ResponseDto.create()
            .data(ticketIds)
            .message(String.format("%d ticket(s) was/were successfully deleted", deletedTicketsNumber));
    }

    /**
     * Builds the ticket detail view. It loads the fully initialized ticket, rewrites changeBy
     * names on tracked objects, adds run statistics, the creator's display name and batch
     * siblings, then computes editability and the PIT export flag.
     */
    @GetMapping(
        path = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketById(@PathVariable("id") String id) {
        log.info("GET /api/ticket/{}", id);

        String organizationId = this.userServiceFacade.retrieveOrganizationId();
        // Starts true and turns false only when the license check throws LicenseException. Any
        // other exception from that check fails the whole request.
        boolean exportToPitIsAvailable = true;
        try {
            this.licenseService.validateTestingLicenseEndDate(organizationId, false);
        } catch (LicenseException ex) {
            exportToPitIsAvailable = false;
        }

        Ticket ticket = this.ticketSearchService.getFullyInitializedTicketById(id, organizationId, true, false);
        // Names are rewritten on top-level tracked objects and then on one level of child objects;
        // deeper descendants are left unchanged. Objects with a null or empty child list are
        // skipped.
        substituteChangeByValue(ticket.getCttProObjects(), organizationId);
        for (TrackedObject trackedObject : ticket.getCttProObjects()) {
            if (CollectionUtils.isEmpty(trackedObject.getChildObjects())) {
                continue;
            }
            substituteChangeByValue(trackedObject.getChildObjects(), organizationId);
        }
        // Statistics are fetched only when a last testing-template run exists and has at least one
        // test run. This avoids loading organization-wide statistics for tickets that never ran.
        if (ticket.getLastTestingTemplateRun() != null && CollectionUtils.isNotEmpty(ticket.getLastTestingTemplateRun().getTestRuns())) {
            Map<String, TestRunStatistics> testRunStatistics = this.runtimeStatisticsServiceFacade.getTestRunStatistics(organizationId);
            TestRunStatistics.enrichTestRunsWithStatistics(ticket.getLastTestingTemplateRun().getTestRuns(), testRunStatistics);
        }
        // The createdBy value is used as an email lookup key. When no user matches, the displayed
        // creator name stays unset instead of failing the request.
        User user = this.userServiceFacade.getUserWithRolesByEmail(ticket.getCreatedBy());
        if (user != null) {
            ticket.setCreatedByDisplayedName(user.getName());
        }

        List<TicketShortInfo> ticketsRelatedToTheSameBatch =
            this.ticketBatchStatusTransitionService.getTicketsRelatedToTheSameBatch(ticket, organizationId);
        ticket.setTicketsRelatedToTheSameBatch(ticketsRelatedToTheSameBatch);

        // Editing needs both conditions: access to the ticket's main landscape, and one of the
        // three roles. A manager without access to that landscape still sees the ticket but gets
        // editable false.
        boolean userCanManageTicket = this.landscapeAccessValidator.checkIfUserCanWorkWithLandscape(ticket.getMainLandscapeId())
            && (
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
        );

        log.debug("GET /api/ticket/{} successfully finished: {}", id, ticket);
        // The export flag is sent as the string "true" or "false", not as a JSON boolean.
        return ResponseDto.create()
            .data(ticket)
            .editable(userCanManageTicket)
            .customProperty("exportToPitIsAvailable", Boolean.toString(exportToPitIsAvailable));
    }

    /**
     * Replaces the ticket's test-case links with those in the request after checking landscape
     * access for the path id.
     */
    @PostMapping(
        path = "/{id}/change-links",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto changeLinksForTicket(
        @PathVariable("id") String id,
        @RequestBody LinkTicketWithTestCasesRequest linkTicketWithTestCasesRequest
    ) {
        log.info("POST /api/ticket/{}/change-links: {}", id, linkTicketWithTestCasesRequest);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.LINK_TICKET_WITH_TESTCASES,
            id
        );
        this.ticketTestCasesLinkingService.linkTicketWithTestCases(
            id,
            linkTicketWithTestCasesRequest,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/{}/change-links successfully finished {}", id, linkTicketWithTestCasesRequest);
        return ResponseDto.create().message("Links were successfully changed");
    }

    /**
     * Attaches tracked objects, optionally relative to a previous ticket, after checking landscape
     * access for the target ticket. The three true flags are the same values that the reuse
     * endpoint passes to its service.
     */
    @PostMapping(
        path = "/attach-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachTrackedObjects(@RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest) {
        log.info("POST /api/ticket/attach-tracked-objects. Request body: {}", attachTrackedObjectsToTicketRequest);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_TRACKED_OBJECTS_TO_TICKET,
            attachTrackedObjectsToTicketRequest.getTicketId()
        );
        AttachTrackedObjectsResult attachTrackedObjectsResult =
            this.ticketTrackedObjectsLinkingService.attachTrackedObjects(
                attachTrackedObjectsToTicketRequest.getTicketId(),
                attachTrackedObjectsToTicketRequest.getTrackedObjectIds(),
                attachTrackedObjectsToTicketRequest.getPreviousTicketId(),
                true,
                true,
                this.userServiceFacade.retrieveOrganizationId(),
                true
            );
        log.debug("POST /api/ticket/attach-tracked-objects successfully finished");
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Reuses an existing ticket as the next ticket of a transport. The request also supplies a
     * transport id and target landscape id. The landscape check uses the same attach operation as
     * attach-tracked-objects, not a separate one.
     */
    @PostMapping(
        path = "/reuse-existing-ticket-as-next-ticket-for-transport",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto reuseExistingTicketAsNextTicketForTransport(@RequestBody AttachTrackedObjectsToTicketRequest attachTrackedObjectsToTicketRequest) {
        log.info(
            "POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport. Request body: {}",
            attachTrackedObjectsToTicketRequest
        );
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_TRACKED_OBJECTS_TO_TICKET,
            attachTrackedObjectsToTicketRequest.getTicketId()
        );
        AttachTrackedObjectsResult attachTrackedObjectsResult =
            this.ticketUpdateService.reuseExistingTicketAsNextTicketForTransport(
                attachTrackedObjectsToTicketRequest.getTicketId(),
                attachTrackedObjectsToTicketRequest.getTrackedObjectIds(),
                attachTrackedObjectsToTicketRequest.getPreviousTicketId(),
                attachTrackedObjectsToTicketRequest.getTransportId(),
                attachTrackedObjectsToTicketRequest.getTargetLandscapeId(),
                true,
                true,
                this.userServiceFacade.retrieveOrganizationId(),
                true
            );
        log.debug("POST /api/ticket/reuse-existing-ticket-as-next-ticket-for-transport");
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Attaches the newest version of each listed tracked object to the ticket. The builder turns
     * on ticket-status and object-license validation, so the service checks both. The separate
     * trailing true is passed alongside the built request.
     */
    @PostMapping(
        path = "/{id}/attach-last-versions",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachLastVersionsOfTrackedObjects(
        @PathVariable("id") String id,
        @RequestBody List<String> trackedObjectIds
    ) {
        log.info("POST /api/ticket/{}/attach-last-versions: {}", id, trackedObjectIds);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_LAST_TRACKED_OBJECT_VERSIONS_TO_TICKET,
            id
        );

        AttachTrackedObjectsResult attachTrackedObjectsResult = this.ticketTrackedObjectsLinkingService.attachLastVersionsOfTrackedObjects(
            AttachTrackedObjectsRequest.builder()
                .organizationId(this.userServiceFacade.retrieveOrganizationId())
                .ticketId(id)
                .trackedObjectIds(trackedObjectIds)
                .validateTicketStatus(true)
                .validateObjectLicense(true)
                .useLatestVersions(true)
                .build(),
            true
        );
        log.debug("POST /api/ticket/{}/attach-last-versions successfully finished: {}", id, trackedObjectIds);
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Attaches the selected tracked objects together with the objects they are related to. The
     * request flag limits resolution to directly linked objects for configuration scenarios.
     */
    @PostMapping(
        path = "/{id}/attach-depended-objects",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto attachAllDependentObjects(
        @PathVariable("id") String id,
        @RequestBody AttachDependentObjectsRequest attachDependentObjectsRequest
    ) {
        log.info("POST /api/ticket/{}/attach-depended-objects. Request body: {}", id, attachDependentObjectsRequest);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.ATTACH_DEPENDENT_OBJECTS_TO_TICKET,
            id
        );
        AttachTrackedObjectsResult attachTrackedObjectsResult =
            this.ticketTrackedObjectsLinkingService.attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
                id,
                attachDependentObjectsRequest.getTrackedObjectIds(),
                attachDependentObjectsRequest.isResolveOnlyDirectlyLinkedObjectsForConfigurationScenario(),
                this.userServiceFacade.retrieveOrganizationId(),
                true
            );
        log.debug(
            "POST /api/ticket/{}/attach-depended-objects successfully finished: {}",
            id,
            attachDependentObjectsRequest.getTrackedObjectIds()
        );
        return ResponseDto.create().data(attachTrackedObjectsResult);
    }

    /**
     * Looks up test cases that fit the ticket, without linking them. Linking is done through
     * change-links.
     */
    @GetMapping(
        path = "/{id}/lookup-test-cases",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto lookupTestCases(@PathVariable("id") String id) {
        log.info("POST /api/ticket/{}/lookup-test-cases", id);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.LOOKUP_TESTCASES_FOR_TICKET,
            id
        );
        LookupTestCasesForTicketResponse lookupTestCasesForTicketResponse = this.ticketTestCasesSearchService.lookupTestCases(
            id,
            this.userServiceFacade.retrieveOrganizationId()
        );
        log.debug("POST /api/ticket/{}/lookup-test-cases successfully finished", id);
        return ResponseDto.create().data(lookupTestCasesForTicketResponse);
    }

    /**
     * Detaches tracked objects through detachTrackedObjects. This is a separate service operation
     * from delete-links-on-tracked-objects below, although both take the same ids and the false
     * flag.
     */
    @DeleteMapping(
        path = "/{id}/detach-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachTrackedObjects(@PathVariable("id") String id, @RequestBody List<String> trackedObjectIds) {
        log.info("DELETE /api/ticket/{}/detach-tracked-objects/: {}", id, trackedObjectIds);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DETACH_TRACKED_OBJECTS_FROM_TICKET,
            id
        );
        this.ticketTrackedObjectsLinkingService.detachTrackedObjects(
            id,
            trackedObjectIds,
            this.userServiceFacade.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Tracked Object(s) was/were successfully detached from the Ticket");
    }

    /**
     * Removes the ticket's links to the listed tracked objects through
     * deleteLinksToTrackedObjects, after checking landscape access for the ticket.
     */
    @DeleteMapping(
        path = "/{id}/delete-links-on-tracked-objects",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteLinksOnTrackedObjects(@PathVariable("id") String id, @RequestBody List<String> trackedObjectIds) {
        log.info("DELETE /api/ticket/{}/delete-links-on-tracked-objects/: {}", id, trackedObjectIds);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DELETE_LINKS_TO_TRACKED_OBJECTS_FROM_TICKET,
            id
        );
        this.ticketTrackedObjectsLinkingService.deleteLinksToTrackedObjects(
            id,
            trackedObjectIds,
            this.userServiceFacade.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Tracked Object(s) links was/were deleted from the Ticket");
    }

    /**
     * Lists reports stored for a ticket within the caller's organization. The response is marked
     * neither editable nor read-only.
     */
    @GetMapping(
        value = "/{ticketId}/reports",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTicketReports(@PathVariable("ticketId") String ticketId) {
        log.debug("GET /api/ticket/{}/reports", ticketId);
        String organizationId = this.userServiceFacade.retrieveOrganizationId();
        return ResponseDto.create().data(
            this.ticketReportService.getTicketReports(organizationId, ticketId)
        );
    }


    /**
     * Lists tickets that could be reused as the next ticket after the given ticket and transport
     * in a landscape.
     */
    @GetMapping(
        value = "/landscapes/{landscapeId}/tickets/{currentTicketId}/transports/{currentTransportId}/available-next-tickets-for-reuse",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAvailableTicketsForReuse(
        @PathVariable("landscapeId") String landscapeId,
        @PathVariable("currentTicketId") String currentTicketId,
        @PathVariable("currentTransportId") String currentTransportId
    ) {
        log.debug("GET /api/ticket/landscapes/{landscapeId}/available-next-tickets-for-reuse {}", landscapeId);
        // Fixed to false, so this endpoint never asks for batch-mode reuse candidates.
        boolean batchMode = false;

        return ResponseDto.create().data(
            this.transportHistoryEdgeService.getAvailableTicketsForNextTicketReuse(
                landscapeId, currentTicketId, currentTransportId, batchMode
            )
        );
    }

    /**
     * Starts report building by sending a message to a Camel route. The message only says building
     * started; the report itself is later listed through the reports endpoint and downloaded by
     * report id.
     */
    @PostMapping(
        value = "/{ticketId}/build-report",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto buildTicketReport(@PathVariable("ticketId") String ticketId) {
        log.debug("POST /api/ticket/{}/build-report", ticketId);
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.BUILD_TICKET_REPORT,
            ticketId
        );
        // The message body is null, so the route gets the organization and ticket ids only from
        // these two headers.
        HashMap<String, Object> headers = new HashMap<>();
        headers.put("organizationId", this.userServiceFacade.retrieveOrganizationId());
        headers.put("ticketId", ticketId);
        this.producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.TICKET_REPORT_PREPARING_ROUTE.sourceChannel, null, headers);

        return ResponseDto.create().message("Ticket report building was successfully started");
    }

    /**
     * Streams a stored report as a download. The lookup is scoped by the caller's organization, so
     * another organization's report id gives the same not-found error as an unknown id.
     */
    @GetMapping(
        value = "/report/{reportId}",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] getTicketReport(@PathVariable("reportId") String reportId, HttpServletResponse httpServletResponse) throws Exception {
        BlobStoreEntry report = this.blobStoreEntryMapper.getByIdAndOrganizationId(
            reportId,
            this.userServiceFacade.retrieveOrganizationId()
        );
        if (report == null) {
            throw new ApplicationException(String.format("Cannot find ticket report id %s", reportId));
        }
        // The payload has to be decompressed before getPayload is returned below, or the client
        // would receive the stored form.
        report.decompress();
        String headerKey = "Content-Disposition";
        // The filename is the stored report name plus .xlsx; for example, the name Weekly gives
        // attachment; filename="Weekly.xlsx".
        String headerValue = String.format(
            "attachment; filename=\"%s.xlsx\"",
            report.getDeserializedAdditionalData().getName()
        );
        httpServletResponse.setHeader(headerKey, headerValue);
        return report.getPayload();
    }

    /**
     * Deletes a stored report. Only admins and managers may call it.
     */
    @DeleteMapping(
        value = "/report/{reportId}/delete",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTicketReport(@PathVariable("reportId") String reportId) {
        log.debug("DELETE api/ticket/report/{}/delete", reportId);

        // The report is fetched first only to find its ticket id in the additional data, because
        // landscape access is checked against the ticket and not the report.
        BlobStoreEntry ticketReport = this.ticketReportService.getTicketReportById(reportId, this.userServiceFacade.retrieveOrganizationId());
        this.landscapeAccessValidator.validateByTicketId(
            LandscapeAccessValidator.Operation.DELETE_TICKET_REPORT,
            ticketReport.getDeserializedAdditionalData().getTicketId()
        );
        // Deletion uses the report id alone; the organization scoping came from the lookup above.
        this.ticketReportService.deleteTicketReport(reportId);
        return ResponseDto.create().message("Ticket report was successfully deleted!");
    }

    /**
     * Moves several tickets to the development stage in one call, after checking landscape access
     * for all of them. Unlike the single-ticket stage moves, it does not check batch membership
     * here.
     */
    @PostMapping(
        path = "/move-to-development",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto moveTicketsToDevelopment(@RequestBody List<String> ticketIds) {
        log.debug("POST /api/ticket/move-to-development. Request body: {}", ticketIds);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.MOVE_TICKETS_TO_DEVELOPMENT,
            ticketIds
        );
        this.ticketStatusTransitionService.moveTicketsToDevelopment(
            ticketIds,
            this.userServiceFacade.retrieveOrganizationId(),
            this.userServiceFacade.retrieveCurrentUserName()
        );
        return ResponseDto.create().message("Chosen tickets were moved to development stage");
    }

    /**
     * Starts transports for several tickets. The order is: landscape access for all tickets,
     * denied-transport rules, status change and request preparation, then transport creation. The
     * returned id is the one the create call produces.
     */
    @PostMapping(
        path = "/start-transports-for-tickets",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto startTransportsForTickets(@RequestBody StartTransportsForTicketsRequest startTransportsForTicketsRequest) {
        log.debug("POST /api/ticket/start-transports-for-tickets. Request body: {}", startTransportsForTicketsRequest);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.START_TRANSPORTS_FOR_TICKETS,
            startTransportsForTicketsRequest.getTicketIds()
        );

        // The user is fetched once and reused for organization, name and email, so all steps below
        // use the same identity.
        AuthorizedUser currentUser = this.userServiceFacade.retrieveCurrentUser();
        String organizationId = currentUser.getOrganizationId();
        String currentUserName = currentUser.getName();
        // The technical id is what this handler passes as the user's email to createTransports.
        String currentUserEmail = currentUser.getTechnicalId();

        // Runs before any status is set. If it throws because a ticket holds an object whose
        // transport is denied, no ticket has changed status yet.
        this.denyingRulesValidator.requireThatTicketsDontHaveObjectsWhoseTransportIsDenied(
            startTransportsForTicketsRequest.getTicketIds(),
            organizationId
        );

        // Sets the tickets' transport status and builds one creation request list from the input.
        // The true and false flags are passed unchanged to the service.
        List<CreateTransportRequest> createTransportRequests =
            this.ticketStatusTransitionService.setStatusInTransportAndPrepareRequestsForTransportStarting(
                startTransportsForTicketsRequest,
                organizationId,
                currentUserName,
                true,
                false
            );

        String startTransportsRequestId = this.createTransportsProcessApi.createTransports(
            createTransportRequests,
            organizationId,
            currentUserName,
            currentUserEmail
        );

        return ResponseDto.create()
            .message("Chosen tickets were started")
            .data(startTransportsRequestId);
    }

    /**
     * Reads a start-transports result by request id from the Hazelcast map
     * startTransportsResultMap. Any caller may use it, but only results of their own organization
     * are returned.
     */
    @GetMapping(
        path = "/start-transport-for-tickets/result/{requestId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getStartTransportsResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/start-transport-for-tickets/result/{}", requestId);
        IMap<String, StartTransportsResult> startTransportsResultMap = this.hazelcastInstance.getMap("startTransportsResultMap");
        StartTransportsResult startTransportsResult = startTransportsResultMap.get(requestId);
        // A missing entry and an entry from another organization raise the same error, so the
        // response never shows that a foreign request id exists.
        if (startTransportsResult == null || !this.userServiceFacade.retrieveOrganizationId().equals(startTransportsResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find StartTransportsResult with requestId = %s", requestId));
        }
        // Elapsed time in milliseconds since start is computed on each read. For example, a start
        // at 10:00:00.000 read at 10:00:02.500 gives 2500.
        startTransportsResult.setTimePassed(new Date().getTime() - startTransportsResult.getStartTime().getTime());
        return ResponseDto.create().data(startTransportsResult);
    }

    /**
     * Finishes transports for several tickets after checking landscape access for all ids, passing
     * the caller's name to the status service.
     */
    @PostMapping(
        path = "/finish-transports-for-tickets",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto finishTransportsForTickets(@RequestBody List<String> ticketIds) {
        log.debug("POST /api/ticket/finish-transports-for-tickets. Request body: {}", ticketIds);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.FINISH_TRANSPORTS_FOR_TICKETS,
            ticketIds
        );
        this.ticketStatusTransitionService.finishTransportsForTickets(
            ticketIds,
            this.userServiceFacade.retrieveOrganizationId(),
            this.userServiceFacade.retrieveCurrentUserName()
        );
        return ResponseDto.create().message("Chosen tickets were finished");
    }

    /**
     * Creates development tickets for the caller's organization. The user is fetched once and the
     * technical id is passed as the creator. The declared LicenseException propagates unchanged.
     */
    @PostMapping(
        path = "/create-development-tickets",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createDevelopmentTickets(@RequestBody CreateDevelopmentTicketsRequest createDevelopmentTicketsRequest) throws LicenseException {
        log.debug("POST /api/ticket/create-development-tickets. Request body: {}", createDevelopmentTicketsRequest);
        AuthorizedUser currentUser = this.userServiceFacade.retrieveCurrentUser();

        this.ticketCreationService.createDevelopmentTickets(
            createDevelopmentTicketsRequest,
            currentUser.getOrganizationId(),
            currentUser.getTechnicalId()
        );
        return ResponseDto.create().message("Development tickets were successfully created");
    }

    /**
     * Migrates transport configurations for the given migration tickets. This is the only endpoint
     * that also admits IRTDevOpsConfigurator. Landscape access is checked for all migration ticket
     * ids first.
     */
    @PostMapping(
        path = "/migrate-transport-configurations",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({
        "ROLE_IRTAdmin",
        "ROLE_IRTDevOpsOperator",
        "ROLE_IRTDevOpsManager",
        "ROLE_IRTDevOpsConfigurator"
    })
    public ResponseDto migrateTransportConfigurations(@RequestBody MigrateTransportConfigurationsRequest migrateTransportConfigurationsRequest) {
        log.debug("POST /api/ticket/migrate-transport-configurations. Request body: {}", migrateTransportConfigurationsRequest);
        this.landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.MIGRATE_TRANSPORT_CONFIGURATIONS,
            migrateTransportConfigurationsRequest.getMigrationTicketIds()
        );

        int numberOfMigratedTransportConfigurations = this.transportConfigurationMigrationService.migrateTransportConfigurations(
            migrateTransportConfigurationsRequest,
            this.userServiceFacade.retrieveOrganizationId(),
            this.userServiceFacade.retrieveCurrentUserName()
        );
        // The count from the service goes into the message; for example, a return of 4 gives "4
        // Transport Configurations were migrated".
        return ResponseDto.create().message(String.format("%d Transport Configurations were migrated", numberOfMigratedTransportConfigurations));
    }

    /**
     * Replaces each object's changeBy with its mapped user name when the facade's map has an entry
     * for it; otherwise the value is kept. For example, with a map entry DEV01 to dev.one, an
     * object with changeBy DEV01 becomes dev.one and one with DEV02 stays DEV02. The map is
     * fetched again on every call, so getTicketById fetches it once for the top-level list and
     * once for each object with children.
     */
    private void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        Map<String, String> sapUserNameToIrtUserName = this.userServiceFacade.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject : trackedObjects) {
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            // Only a found value overwrites the field, so a missing key never blanks an existing
            // changeBy.
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }
}
