/*
 * Starts imports for the active transports of tickets chosen either by ticket id or by external
 * ticket id. It resolves the tickets, validates landscape access for the import operation,
 * requires every ticket to be ready for import, and can narrow the tickets by a target-system
 * label. It then walks each ticket's transports, using CTS child transports in place of a parent
 * that has them, and sends one import request per active transport whose target landscape item
 * matches the label. Lookup, access, readiness and label failures throw before any import starts;
 * a missing target landscape item throws in the loop, after earlier imports may already have
 * started.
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

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ImportMatchingTicketsService {

    private static final Logger log = LoggerFactory.getLogger(ImportMatchingTicketsService.class);

    private final TicketSearchService ticketSearchService;

    private final StartTransportProcessApi startTransportProcessApi;

    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * The ticket id takes precedence; when it is given, the external id is only used to
     * cross-check it. Blank values for both ids are rejected.
     */
    public void findAndImportTransports(
            String ticketIdOrTechnicalTicketId, String externalTicketId, String landscapeItemLabel,
            String organizationId, String currentUserName, String currentUserTechnicalId
    ) {
        log.debug("findAndImportTransports: ticketIdOrTechnicalTicketId={}, externalTicketId={}, landscapeItemLabel={}, " +
                "organizationId={}, currentUserName={}, currentUserTechnicalId={}", ticketIdOrTechnicalTicketId,
                externalTicketId, landscapeItemLabel, organizationId, currentUserName,
                currentUserTechnicalId);

        boolean batchMode = false;
        List<Ticket> tickets = new ArrayList<>();
        if (StringUtils.isNotBlank(ticketIdOrTechnicalTicketId)) {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(ticketIdOrTechnicalTicketId, organizationId, true, false);
            if (ticket == null) {
                throw new ObjectNotFoundException(String.format("Ticket with id %s not found", ticketIdOrTechnicalTicketId));
            }

            // Access is validated before the external-id cross-check, so an inaccessible ticket
            // fails on access even when the ids would also disagree.
            landscapeAccessValidator.validateByTicketId(LandscapeAccessValidator.Operation.IMPORT_TRANSPORT, ticket.getId());

            // When both ids are given, they must refer to the same ticket, otherwise the ticket is
            // reported as not found.
            if (StringUtils.isNotBlank(externalTicketId) && !externalTicketId.equals(ticket.getExternalTicketId())) {
                throw new ObjectNotFoundException(String.format("Ticket with id %s and external id %s not found", ticketIdOrTechnicalTicketId, externalTicketId));
            }
            tickets.add(ticket);
        } else if (StringUtils.isNotBlank(externalTicketId)) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setExternalTicketIds(Collections.singletonList(externalTicketId));
            ticketSearchCriteria.setInitActiveTransportsInfo(true);
            List<Ticket> foundTickets = ticketSearchService.searchByCriteria(ticketSearchCriteria, false);

            // Access is validated for the found tickets before the empty check, so the validator
            // may receive an empty id list.
            landscapeAccessValidator.validateByTicketIds(
                    LandscapeAccessValidator.Operation.IMPORT_TRANSPORT,
                    foundTickets.stream().map(AbstractEntity::getId).toList()
            );

            tickets.addAll(foundTickets);
            if (CollectionUtils.isEmpty(tickets)) {
                throw new ObjectNotFoundException(String.format("Tickets with external id %s not found", externalTicketId));
            }
        } else {
            throw new ApplicationException("Ticket id or external ticket id must be not blank or both of them");
        }

        // The &= loop checks every ticket; a single ticket that is not ready rejects the whole
        // request and nothing is imported.
        boolean allTicketsAreReadyToImport = true;

        for (Ticket ticket : tickets) {
            allTicketsAreReadyToImport &= ticket.isReadyForImport();
        }
        if (!allTicketsAreReadyToImport) {
            throw new ApplicationException("One or some tickets are not ready for import");
        }

        if (StringUtils.isNotBlank(landscapeItemLabel)) {
            // Removes, in place, tickets whose target systems do not include the label. Transports
            // are matched to the same label again in startImportObjects, against the target
            // landscape item's system description.
            CollectionUtils.filter(tickets, ticket -> ticket.getTargetSystemsToApplyImport().contains(landscapeItemLabel));
            if (CollectionUtils.isEmpty(tickets)) {
                throw new ApplicationException(String.format("No tickets with target system to apply import %s were found", landscapeItemLabel));
            }
        }

        for (Ticket ticket : tickets) {
            // The id-to-item map is built for each ticket, so a transport's target is looked up
            // only among its own ticket's landscape items.
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = Utils.buildIdToObjectMap(
                    ticket.getLandscapeItems(), AbstractEntity::getId
            );

            for (Transport transport : ticket.getTransports()) {
                // A transport with CTS child transports is never imported itself; each of its
                // children is imported instead.
                if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                    for (Transport ctsChildTransport : transport.getCtsChildTransports()) {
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
     * Inactive transports are skipped without error. The target landscape item is found through
     * the ticket's transport-to-item map and then the item map. A missing item throws and stops
     * the remaining imports of the request.
     */
    private void startImportObjects(
            Ticket ticket, Transport transport, String organizationId, String currentUserName, String currentUserTechnicalId, String landscapeItemLabel,
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap
    ) {
        if (transport.isActive()) {
            String targetLandscapeItemId = ticket.getTransportIdToLandscapeItemIdMap().get(transport.getId());
            LandscapeItem targetLandscapeItem = landscapeItemIdToLandscapeItemMap.get(targetLandscapeItemId);

            if (targetLandscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find target Landscape Item with id = %s", targetLandscapeItemId));
            }

            // With a label, only transports whose target item's system description equals it
            // exactly are imported; the rest are skipped without error.
            if (StringUtils.isNotBlank(landscapeItemLabel) &&
                    !targetLandscapeItem.getSystemDescription().equals(landscapeItemLabel)) {
                return;
            }

            startTransportProcessApi.importTransport(
                    ImportRequest.create(transport.getId(), false, currentUserName, currentUserTechnicalId, organizationId, false)
            );
        }
    }

    public ImportMatchingTicketsService(
            TicketSearchService ticketSearchService,
            StartTransportProcessApi startTransportProcessApi,
            LandscapeAccessValidator landscapeAccessValidator
    ) {
        this.ticketSearchService = ticketSearchService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.landscapeAccessValidator = landscapeAccessValidator;
    }
}
