/*
 * Finds the tickets a caller names, checks landscape access and import readiness, and starts an
 * import process for the active transports on those tickets. findAndImportTransports builds the
 * ticket list from either one ticket id or an external ticket id. It can narrow that list by a
 * landscape item label, then walks each ticket's transports, using a transport's CTS child
 * transports in its place when it has any. startImportObjects resolves each transport's target
 * landscape item through the ticket's own maps and applies the label and reviewer checks before
 * handing an ImportRequest to StartTransportProcessApi.
 */
package com.garravan.irt.devops.transport;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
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

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@AllArgsConstructor
public class ImportMatchingTicketsService {

    private final TicketSearchService ticketSearchService;

    private final StartTransportProcessApi startTransportProcessApi;

    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * The ticket id takes precedence over the external id; when both are given, the external id
     * only has to match the ticket found by id. Every check on the ticket list runs before the
     * first import starts, so a failure at that stage starts nothing.
     */
    public void findAndImportTransports(String ticketIdOrTechnicalTicketId,
                                        String externalTicketId,
                                        String landscapeItemLabel,
                                        String organizationId,
                                        String currentUserName,
                                        String currentUserTechnicalId) {

        log.debug("findAndImportTransports: ticketIdOrTechnicalTicketId={}, externalTicketId={}, " +
                "landscapeItemLabel={}, organizationId={}, currentUserName={}, currentUserTechnicalId={}",
            ticketIdOrTechnicalTicketId, externalTicketId, landscapeItemLabel, organizationId, currentUserName, currentUserTechnicalId
        );

        boolean batchMode = false;

        List<Ticket> tickets = new ArrayList<>();

        // On this path the external id is a cross-check only, never a second lookup: id "A" with
        // external id "X" fails with not-found unless ticket "A" carries external id "X".
        if (StringUtils.isNotBlank(ticketIdOrTechnicalTicketId)) {
            Ticket ticket = ticketSearchService.getFullyInitializedTicketById(
                ticketIdOrTechnicalTicketId,
                organizationId,
                true,
                false
            );
            if (ticket == null) {
                throw new ObjectNotFoundException(
                    String.format("Ticket with id %s not found", ticketIdOrTechnicalTicketId)
                );
            }
            landscapeAccessValidator.validateByTicketId(ticket.getId());
            if (StringUtils.isNotBlank(externalTicketId)) {
                if (!externalTicketId.equals(ticket.getExternalTicketId())) {
                    throw new ObjectNotFoundException(
                        String.format(
                            "Ticket with id %s and external id %s not found",
                            ticketIdOrTechnicalTicketId, externalTicketId
                        )
                    );
                }
            }
            tickets.add(ticket);
        } else if (StringUtils.isNotBlank(externalTicketId)) {
            TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
            ticketSearchCriteria.setExternalTicketIds(Collections.singletonList(externalTicketId));
            ticketSearchCriteria.setInitActiveTransportsInfo(true);

            List<Ticket> foundTickets = ticketSearchService.searchByCriteria(ticketSearchCriteria, batchMode);

            // Access is validated for every ticket found before the emptiness check below, so the
            // validator is also called when the search returned nothing.
            landscapeAccessValidator.validateByTicketIds(
                foundTickets.stream().map(Ticket::getId).collect(Collectors.toList())
            );
            tickets.addAll(foundTickets);
            if (CollectionUtils.isEmpty(tickets)) {
                throw new ObjectNotFoundException(
                    String.format("Tickets with external id %s not found", externalTicketId)
                );
            }
        } else {
            throw new ApplicationException("Ticket id or external ticket id must be not blank or both of them");
        }

        // The &= accumulation makes one not-ready ticket fail the whole call; with three tickets
        // of which one is not ready, no transport of any of them is imported.
        boolean allTicketsAreReadyToImport = true;
        for (Ticket ticket: tickets) {
            allTicketsAreReadyToImport &= ticket.isReadyForImport();
        }
        if (!allTicketsAreReadyToImport) {
            throw new ApplicationException("One or some tickets are not ready for import");
        }

        // The filter removes tickets from the list in place and runs after the readiness check, so
        // a not-ready ticket fails the call even if this filter would have dropped it.
        if (StringUtils.isNotBlank(landscapeItemLabel)) {
            CollectionUtils.filter(
                tickets, ticket -> ticket.getTargetSystemsToApplyImport().contains(landscapeItemLabel)
            );
            if (CollectionUtils.isEmpty(tickets)) {
                throw new ApplicationException(
                    String.format(
                        "No tickets with target system to apply import %s were found",
                        landscapeItemLabel
                    )
                );
            }
        }

        for (Ticket ticket: tickets) {
            // The id-to-item map is rebuilt per ticket because each transport's target is resolved
            // only against the landscape items of its own ticket.
            Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap = Utils.buildIdToObjectMap(
                ticket.getLandscapeItems(), LandscapeItem::getId
            );
            // A transport with CTS children is not imported itself; only its children are, each
            // going through the same checks.
            for (Transport transport: ticket.getTransports()) {
                if (CollectionUtils.isNotEmpty(transport.getCtsChildTransports())) {
                    for (Transport ctsChildTransport: transport.getCtsChildTransports()) {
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
     * Inactive transports are skipped without error, so a ticket whose transports are all inactive
     * imports nothing.
     */
    private void startImportObjects(Ticket ticket, Transport transport, String organizationId, String currentUserName, String currentUserTechnicalId, String landscapeItemLabel, Map<String, LandscapeItem> landscapeItemIdToLandscapeItemMap) {
        if (transport.isActive()) {
            String targetLandscapeItemId = ticket.getTransportIdToLandscapeItemIdMap().get(transport.getId());
            LandscapeItem targetLandscapeItem = landscapeItemIdToLandscapeItemMap.get(targetLandscapeItemId);
            // A missing mapping or landscape item aborts the call, but imports already started for
            // earlier transports in the loop stay started.
            if (targetLandscapeItem == null) {
                throw new ApplicationException(String.format("Cannot find target Landscape Item with id = %s", targetLandscapeItemId));
            }

            // This per-transport check compares the label with the target item's system
            // description exactly; a mismatch skips only this transport, while the earlier filter
            // worked on whole tickets.
            if (StringUtils.isNotBlank(landscapeItemLabel) && !targetLandscapeItem.getSystemDescription().equals(landscapeItemLabel)) {
                return;
            }

            // For items that require approval, the current user's technical id must be contained
            // in the item's reviewer email list, otherwise the whole call fails at this transport.
            if (targetLandscapeItem.isRequireApproval() && !targetLandscapeItem.getDeserializedAdditionalData().getReviewerEmails().contains(currentUserTechnicalId)) {
                throw new ApplicationException(String.format("User %s is not allowed to start import to %s system", currentUserTechnicalId, targetLandscapeItem.getSystemDescription()));
            }

            startTransportProcessApi.importTransport(
                ImportRequest.create(
                    transport.getId(),
                    false,
                    currentUserName,
                    currentUserTechnicalId,
                    organizationId,
                    false
                )
            );
        }
    }
}
