/*
 * Finds the tickets to import, checks them, and starts an import for each eligible transport on
 * them. Tickets are found either by a single ticket id, optionally cross-checked against an
 * external id, or by searching on the external id. Landscape access is validated for the tickets,
 * and every ticket must be ready for import. An optional landscape item label narrows the tickets
 * and then the transports. findAndImportTransports does the lookup and filtering and hands each
 * transport, or each CTS child transport, to startImportObjects, which sends one ImportRequest to
 * StartTransportProcessApi.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.TicketSearchService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service for import matching tickets
 *
 */
@Service
public class ImportMatchingTicketsService {

    private static final Logger log = LoggerFactory.getLogger(ImportMatchingTicketsService.class);

    private final TicketSearchService ticketSearchService;

    private final StartTransportProcessApi startTransportProcessApi;

    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * The ticket id takes precedence: when both ids are given, the external id only verifies the
     * ticket found by id and is never searched. Throws ObjectNotFoundException when nothing
     * matches. Throws ApplicationException when both ids are blank, when any ticket is not ready,
     * or when the label filter leaves no ticket. Imports start ticket by ticket, so an exception
     * from a later transport leaves earlier imports already started.
     */
    public void findAndImportTransports(
            String ticketIdOrTechnicalTicketId,
            String externalTicketId,
            String landscapeItemLabel,
            String organizationId,
            String currentUserName,
            String currentUserTechnicalId
    ) {
        log.debug("findAndImportTransports: ticketIdOrTechnicalTicketId={}, externalTicketId={}, landscapeItemLabel={}, organizationId={}, currentUserName={}," +
                        " currentUserTechnicalId={}",
                ticketIdOrTechnicalTicketId,
                externalTicketId,
                landscapeItemLabel,
                organizationId,
                currentUserName,
                currentUserTechnicalId
        );

        boolean batchMode = false;

        List<Ticket> tickets = new ArrayList<>();

        if (StringUtils.isNotBlank(ticketIdOrTechnicalTicketId)) {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketIdOrTechnicalTicketId, organizationId, true, false);

            if (ticket == null) {
                throw new ObjectNotFoundException(String.format("Ticket with id %s not found", ticketIdOrTechnicalTicketId));
            }

            // Access validation runs before the external-id comparison, so it applies even when
            // the external id would turn out not to match.
            landscapeAccessValidator.validateByTicketId(ticket.getId());

            // Example: ticket T1 has external id EXT-1 and the caller passes EXT-2, so the call
            // fails as not found even though T1 exists. A blank external id skips this comparison.
            if (StringUtils.isNotBlank(externalTicketId) && !externalTicketId.equals(ticket.getExternalTicketId())) {
                throw new ObjectNotFoundException(String.format("Ticket with id %s and external id %s not found", ticketIdOrTechnicalTicketId, externalTicketId));
            }

            tickets.add(ticket);

        } else if (StringUtils.isNotBlank(externalTicketId)) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setExternalTicketIds(Collections.singletonList(externalTicketId));
            // Asks the search to initialise active-transport information on the returned tickets.
            // The single-id path gets its ticket from getFullyInitializedTicketById instead.
            ticketSearchCriteria.setInitActiveTransportsInfo(true);

            List<Ticket> foundTickets = ticketSearchService.searchByCriteria(ticketSearchCriteria, false);

            // Validation runs on the search result before the emptiness check, so an empty result
            // reaches the validator as an empty id list.
            landscapeAccessValidator.validateByTicketIds(foundTickets.stream().map(AbstractEntity::getId).collect(Collectors.toList()));

            tickets.addAll(foundTickets);

            if (CollectionUtils.isEmpty(tickets)) {
                throw new ObjectNotFoundException(String.format("Tickets with external id %s not found", externalTicketId));
            }
        } else {
            throw new ApplicationException("Ticket id or external ticket id must be not blank or both of them");
        }

        // Readiness is all-or-nothing and is checked before the label filter. One ticket that is
        // not ready fails the whole call before any import starts, even if the label would have
        // excluded that ticket.
        boolean allTicketsAreReadyToImport = true;
        for (Ticket ticket : tickets) {
            allTicketsAreReadyToImport &= ticket.isReadyForImport();
        }

        if (!allTicketsAreReadyToImport) {
            throw new ApplicationException("One or some tickets are not ready for import");
        }

        if (StringUtils.isNotBlank(landscapeItemLabel)) {
            // Removes tickets from the list in place. Example: tickets targeting [DEV, QA] and
            // [PRD] with label QA leave only the first ticket.
            CollectionUtils.filter(tickets, ticket -> ticket.getTargetSystemsToApplyImport().contains(landscapeItemLabel));
            if (CollectionUtils.isEmpty(tickets)) {
                throw new ApplicationException(String.format("No tickets with target system to apply import %s were found", landscapeItemLabel));
            }
        }

        for(Ticket ticket : tickets) {
            // Rebuilt for each ticket, because the target of a transport is resolved through that
            // ticket's own landscape items.
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap =
                    Utils.buildIdToObjectMap(
                            ticket.getLandscapeItems(),
                            AbstractEntity::getId
                    );

            for(Transport transport : ticket.getTransports()) {
                // A transport that has CTS child transports is not imported itself; each of its
                // children is passed on instead.
                if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                    for(Transport ctsChildTransport : transport.getCtsChildTransports()) {
                        startImportObjects(
                                ticket,
                                ctsChildTransport,
                                organizationId,
                                currentUserName,
                                currentUserTechnicalId,
                                landscapeItemLabel,
                                landscapeItemIdToLandscapeItemMap
                        );
                    }
                } else {
                    startImportObjects(
                            ticket,
                            transport,
                            organizationId,
                            currentUserName,
                            currentUserTechnicalId,
                            landscapeItemLabel,
                            landscapeItemIdToLandscapeItemMap
                    );
                }
            }
        }
    }

    /**
     * Inactive transports are skipped without notice. The target landscape item is found through
     * the ticket's transport-to-landscape-item map and then the per-ticket item map. If no item is
     * found, the ApplicationException ends the whole outer loop.
     */
    private void startImportObjects(
            Ticket ticket,
            Transport transport,
            String organizationId,
            String currentUserName,
            String currentUserTechnicalId,
            String landscapeItemLabel,
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap
    ) {
        if (transport.isActive()) {
            String targetLandscapeItemId = ticket.getTransportIdToLandscapeItemIdMap().get(transport.getId());
            LandscapeItem targetLandscapeItem = landscapeItemIdToLandscapeItemMap.get(targetLandscapeItemId);

            if (targetLandscapeItem == null) {
                throw new ApplicationException(
                        String.format(
                                "Cannot find target Landscape Item with id = %s",
                                targetLandscapeItemId
                        )
                );
            }

            // This is a second, finer filter. The ticket-level filter only ensured the label is
            // among the ticket's targets, while here the transport's own target must match.
            // Example: with label QA, a transport whose target system description is PRD is
            // skipped.
            if (StringUtils.isNotBlank(landscapeItemLabel)
                    && !targetLandscapeItem.getSystemDescription().equals(landscapeItemLabel)) {
                return;
            }

            // One request is built and sent for each active transport that passes the label check.
            ImportRequest importRequest = ImportRequest.create(
                    transport.getId(),
                    false,
                    currentUserName,
                    currentUserTechnicalId,
                    organizationId,
                    false
            );

            startTransportProcessApi.importTransport(importRequest);
        }
    }

    public ImportMatchingTicketsService(
            final TicketSearchService ticketSearchService,
            final StartTransportProcessApi startTransportProcessApi,
            final LandscapeAccessValidator landscapeAccessValidator
    ) {
        this.ticketSearchService = ticketSearchService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.landscapeAccessValidator = landscapeAccessValidator;
    }
}
