/*
 * Serves a read-only transports overview for one ticket over REST. The handler loads the ticket,
 * asks the service whether it is available, and either returns a message or builds the overview,
 * in both cases wrapped in ResponseDto with HTTP 200.
 */
package com.garravan.irt.devops.transportsoverview.controller;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.devops.transportsoverview.service.TransportsOverviewService;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.RequiredArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static com.garravan.irt.devops.transportsoverview.constants.TransportsOverviewConstants.TICKET_IS_NOT_AVAILABLE_FOR_TRANSPORTS_OVERVIEW;

@RestController
@RequestMapping("/api/transports-overview")
@RequiredArgsConstructor
public class TransportsOverviewController {

    private static final Logger log = LoggerFactory.getLogger(TransportsOverviewController.class);

    private final TransportsOverviewService transportsOverviewService;

    @GetMapping("tickets/{ticketId}")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto retrieveOverview(@PathVariable String ticketId) {
        // Every service call from this endpoint runs with batch mode off.
        boolean batchMode = false;
        log.debug("GET /api/transports-overview/tickets/{ticketId} --start");
        Ticket ticket = transportsOverviewService.retrieveTicketFromId(ticketId, batchMode);
        // When this check returns true the request ends here with the formatted message as data,
        // still under status 200, and createOverview is not called.
        if (transportsOverviewService.validateIfTicketIsAvailableForTransportsOverview(ticket, batchMode)) {
            String errorMessage = String.format(TICKET_IS_NOT_AVAILABLE_FOR_TRANSPORTS_OVERVIEW, ticket.getTechnicalTicketId());
            return ResponseDto.create().data(errorMessage);
        }
        // The overview is built from the raw path id, not from the loaded ticket object.
        return ResponseDto.create().data(transportsOverviewService.createOverview(ticketId, batchMode));
    }
}
