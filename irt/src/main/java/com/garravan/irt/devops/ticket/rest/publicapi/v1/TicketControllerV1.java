/*
 * Exposes version 1 of the public ticket REST API under /api/v1/ticket: running tickets on test
 * systems, searching, fetching, creating tickets by landscape id or by names, and importing
 * objects. Run, search and get delegate to the internal TicketController and unwrap its
 * ResponseDto into slim V1 results mapped by TicketStructMapperV1. Create and import call the
 * services directly, using the authenticated user's ids. Each endpoint is gated by a ticket:*
 * authority. Two local exception handlers turn missing-parameter and not-found exceptions raised
 * in these endpoints into 400 and 404 JSON bodies.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1;

import com.garravan.irt.common.exception.MissingRequestParametersException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketCreationService;
import com.garravan.irt.devops.ticket.rest.TicketController;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestByNamesV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.CreateTicketRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.ImportObjectsResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketOnTestSystemsRequestV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.RunTicketResponseV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketStructMapperV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketV1;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.TicketsSearchRequestV1;
import com.garravan.irt.devops.transport.ImportMatchingTicketsService;
import com.garravan.irt.rest.dto.ResponseDto;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/ticket")
@RequiredArgsConstructor
@Slf4j
public class TicketControllerV1 {

    /**
     * Internal controller reused for run, search and get; its ResponseDto results are unwrapped
     * here rather than returned to the client.
     */
    private final TicketController ticketController;
    private final ImportMatchingTicketsService importMatchingTicketsService;
    private final TicketCreationService ticketCreationService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final UserServiceFacade userServiceFacade;

    @Operation(summary = "Run ticket on test systems")
    @PreAuthorize("hasAuthority('ticket:run')")
    @PostMapping(value = "/{ticketIdOrTechnicalTicketId}/run", produces = "application/json", consumes = "application/json")
    @ApiResponses(value = {
        @ApiResponse(responseCode = "200", description = "Ticket was run"),
    })
    public RunTicketResponseV1 runTicket(
        @PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId,
        @RequestParam(value = "disableAutomaticPolling", defaultValue = "true") String disableAutomaticPolling,
        @RequestBody RunTicketOnTestSystemsRequestV1 runTicketRequest
    ) {
        // The polling flag stays a String, defaulting to "true", and is passed on unchanged; the
        // run id is then read from the delegate's custom properties.
        ResponseDto responseDto = ticketController.runTicket(ticketIdOrTechnicalTicketId, disableAutomaticPolling, runTicketRequest);
        String testingTemplateRunId = responseDto.getCustomStringProperty("testingTemplateRunId");
        return new RunTicketResponseV1(testingTemplateRunId);
    }

    @Operation(summary = "Search tickets")
    @PreAuthorize("hasAuthority('ticket:read')")
    @PostMapping(path = "/search", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public List<TicketV1> searchTickets(@RequestBody TicketsSearchRequestV1 ticketsSearchRequestV1) {
        // Forces active-transport info on, overriding any value the client sent, before the
        // request is handed to the internal search.
        ticketsSearchRequestV1.setInitActiveTransportsInfo(true);
        ResponseDto responseDto = ticketController.searchTickets(ticketsSearchRequestV1);
        // Unchecked cast that relies on the delegate putting a list of Ticket into the data field;
        // the mapper then converts it entry by entry.
        List<Ticket> tickets = (List<Ticket>) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketListToTicketV1List(tickets);
    }

    @Operation(summary = "Get ticket")
    @PreAuthorize("hasAuthority('ticket:read')")
    @GetMapping(path = "/{ticketIdOrTechnicalTicketId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 getTicketById(@PathVariable("ticketIdOrTechnicalTicketId") String ticketIdOrTechnicalTicketId) {
        ResponseDto responseDto = ticketController.getTicketById(ticketIdOrTechnicalTicketId);
        // Relies on the delegate's data being a single Ticket; the mapper converts it to the
        // public V1 shape.
        Ticket ticket = (Ticket) responseDto.getData();
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicket(@RequestBody CreateTicketRequestV1 createTicketRequestV1) {
        log.info("POST /api/v1/ticket: {}", createTicketRequestV1);
        // The landscape access check runs before the user lookup and the creation call, so a check
        // that throws stops the request before any ticket is made.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequestV1.getLandscapeId()
        );
        // The creator's technical id and organization come from the authenticated user, not from
        // the request body.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Ticket ticket = ticketCreationService.createTicket(
            createTicketRequestV1, currentUser.getTechnicalId(), currentUser.getOrganizationId()
        );
        return TicketStructMapperV1.INSTANCE.ticketToTicketV1(ticket);
    }

    @Operation(summary = "Create ticket with tracked objects")
    @PreAuthorize("hasAuthority('ticket:create')")
    @PostMapping(path = "/by-names", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public TicketV1 createTicketByNames(@RequestBody CreateTicketRequestByNamesV1 createTicketRequestByNamesV1) {
        log.info("POST /api/v1/ticket/by-names: {}", createTicketRequestByNamesV1);
        // Same flow as createTicket, except that access is checked by landscape name, since this
        // request identifies the landscape by name rather than id.
        landscapeAccessValidator.validateByLandscapeName(
            LandscapeAccessValidator.Operation.CREATE_TICKET, createTicketRequestByNamesV1.getLandscapeName()
        );
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        Ticket createdTicket = ticketCreationService.createTicket(
            createTicketRequestByNamesV1, currentUser.getTechnicalId(), currentUser.getOrganizationId()
        );
        TicketV1 ticketV1 = TicketStructMapperV1.INSTANCE.ticketToTicketV1(createdTicket);
        log.debug("POST /api/v1/ticket/by-names: {} successfully finished", createTicketRequestByNamesV1);
        return ticketV1;
    }

    @Operation(summary = "Import objects")
    @PreAuthorize("hasAuthority('ticket:import')")
    @PostMapping(path = "/import", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ImportObjectsResponseV1 importObjects(
        @RequestParam(name = "ticketId", required = false) String ticketIdOrTechnicalTicketId,
        @RequestParam(name = "externalTicketId", required = false) String externalTicketId,
        @Parameter(description = "landscapeItemLabel") @RequestParam(name = "targetSystem", required = false) String landscapeItemLabel) {
        // The current user is fetched before parameter validation, so the lookup runs even for
        // requests that are then rejected.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // At least one identifier must be non-blank; isBlank treats null, empty and
        // whitespace-only as blank. For example, ticketId "  " with no externalTicketId throws,
        // and the handler below answers 400.
        if (StringUtils.isBlank(ticketIdOrTechnicalTicketId) && StringUtils.isBlank(externalTicketId)) {
            // Lists both acceptable parameter names with their types, so the error can tell the
            // caller that either one is required.
            Map<String, String> parameterNameToParameterTypeMap = new HashMap<>();
            parameterNameToParameterTypeMap.put("ticketId", "String");
            parameterNameToParameterTypeMap.put("externalTicketId", "String");
            throw MissingRequestParametersException.createForAtLeastOneRequiredParameter(parameterNameToParameterTypeMap);
        }
        // targetSystem is optional and is passed on as the landscape item label; organization,
        // name and technical id identify the requesting user.
        importMatchingTicketsService.findAndImportTransports(
            ticketIdOrTechnicalTicketId,
            externalTicketId,
            landscapeItemLabel,
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );
        // Returns a fixed message once findAndImportTransports returns; no import result is read
        // here.
        return new ImportObjectsResponseV1("Transport request was sent");
    }

    /**
     * Applies only to exceptions thrown from this controller's endpoints, such as the import
     * parameter check, and maps them to 400 with the exception's simple class name as errorType.
     */
    @ExceptionHandler(MissingRequestParametersException.class)
    @ResponseStatus(HttpStatus.BAD_REQUEST)
    @ResponseBody
    public ResponseDto handleMissingRequestParametersExceptionException(MissingRequestParametersException ex) {
        log.error("MissingRequestParametersException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }

    /**
     * Maps ObjectNotFoundException from this controller's endpoints to 404 with the same errorType
     * and message body shape as the 400 handler.
     */
    @ExceptionHandler(ObjectNotFoundException.class)
    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ResponseBody
    public ResponseDto handleObjectNotFoundException(ObjectNotFoundException ex) {
        log.error("ObjectNotFoundException was caught in the public ticket controller handler: ", ex);
        return ResponseDto.create()
            .errorType(ex.getClass().getSimpleName())
            .message(ex.getMessage());
    }
}
