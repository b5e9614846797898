/*
 * Supports resolving, sending back to development or cancelling several tickets together when
 * their active transports share a batch id. The tickets of a batch are found in four steps: take
 * the batch id of the starting ticket's active transports, search the transports with that id,
 * follow their transport-to-ticket links, and load the linked tickets. One public method builds a
 * suggestion for each ticket and another lists the batch's other tickets. A third method applies
 * the chosen transitions through the status transition service and is the only one marked
 * transactional.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.criteria.TransportSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.enumeration.TransportStatus;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.devops.ticket.dto.TicketTransition;
import com.garravan.irt.devops.ticket.dto.request.ResolveTicketInBatchModeRequest;
import com.garravan.irt.devops.ticket.dto.response.TicketDtoForBatchResolution;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

import static com.garravan.commons.Utils.getValuesList;
import static com.garravan.commons.Utils.getValuesSet;

@Service
@Slf4j
@RequiredArgsConstructor
public class TicketBatchStatusTransitionService {

    private final TicketDao ticketDao;

    private final TransportDao transportDao;

    private final TicketStatusTransitionService ticketStatusTransitionService;

    private final TicketSearchService ticketSearchService;

    private final TicketModelInitializationService ticketModelInitializationService;

    public List<TicketDtoForBatchResolution> getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition) {
        log.debug(
                "#getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition): {}, {}, {}",
                ticketId, organizationId, ticketTransition
        );
        boolean batchMode = false;
        Ticket initialTicket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        // Collects the distinct batch ids of active transports; an empty result means the ticket
        // is in no batch, so an empty list is returned.
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());

        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }

        // Unlike getTicketsRelatedToTheSameBatch, which only logs a warning, this method treats
        // more than one batch id as an inconsistent state and aborts the call.
        if (batchIdsOfActiveTransports.size() > 1) {
            throw new IllegalStateException(
                    String.format(
                            "%d batchIds are found among active transports of the Ticket '%s': %s",
                            batchIdsOfActiveTransports.size(), initialTicket.getTechnicalTicketId(), batchIdsOfActiveTransports
                    )
            );
        }

        List<Ticket> tickets = getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, false);
        // Fills the tickets' transports through the initialization service before the loop below
        // reads ticket.getTransports().
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);

        List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList = new ArrayList<>();
        for (Ticket ticket : tickets) {
            boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(ticket);
            TicketTransition suggestedTicketTransition = defineSuggestedTicketTransition(ticketTransition, ticketHasNotImportedActiveTransports);
            // The last argument is true only when every transport read from the ticket is
            // IMPORTED, or when it has none; in the opposite case a RESOLVE suggestion is lowered
            // to TO_DEVELOPMENT.
            ticketDtoForBatchResolutionList.add(
                    new TicketDtoForBatchResolution(new TicketShortInfo(ticket), ticket.getTransports(), suggestedTicketTransition, !ticketHasNotImportedActiveTransports)
            );
        }
        return ticketDtoForBatchResolutionList;

    }

    public List<TicketShortInfo> getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId) {
        log.debug(
                "#getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId): {}, {}",
                initialTicket, organizationId
        );
        boolean batchMode = false;
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());

        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }

        // With several batch ids, only the first one the set's iterator yields is searched, and a
        // set built by Collectors.toSet has no defined order, so this warning is the only trace of
        // the other ids.
        if (batchIdsOfActiveTransports.size() > 1) {
            log.warn("{} batchIds are found among active transports of the Ticket {}: {}", batchIdsOfActiveTransports.size(), initialTicket.getTechnicalTicketId(), batchIdsOfActiveTransports);
        }

        // The starting ticket is itself linked to a transport of the batch, so it is filtered out
        // by id, leaving only the other tickets.
        List<TicketShortInfo> ticketsRelatedToTheSameBatch = getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, false).stream()
                .filter(ticket -> !initialTicket.getId().equals(ticket.getId()))
                .map(TicketShortInfo::new)
                .collect(Collectors.toList());

        return ticketsRelatedToTheSameBatch;
    }

    /**
     * Items are applied in turn inside one transaction; a runtime exception on any item rolls back
     * the transitions already made for earlier items.
     */
    @Transactional
    public void resolveTicketsInTheSameBatch(
            ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest,
            String organizationId,
            String currentUserName,
            String currentUserEmail
    ) {
        log.debug(
                "#resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}",
                resolveTicketInBatchModeRequest, organizationId, currentUserName, currentUserEmail
        );
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            String ticketId = item.getTicketId();
            // RESOLVE advances a ticket, TO_DEVELOPMENT moves it back a stage and CANCEL cancels
            // it. Any other transition value passes through the switch with no effect, and a null
            // transition throws a NullPointerException.
            switch (item.getTicketTransition()) {
                case RESOLVE:
                    ticketStatusTransitionService.moveTicketToNextStage(ticketId, organizationId, currentUserName);
                    break;
                case TO_DEVELOPMENT:
                    ticketStatusTransitionService.moveTicketToPrevStage(ticketId, organizationId, currentUserName, currentUserEmail);
                    break;
                case CANCEL:
                    ticketStatusTransitionService.cancelTicket(ticketId, organizationId, currentUserName, currentUserEmail);
                    break;
            }
        }
    }

    /**
     * Transports without a batch id are skipped even when they are active, and duplicates collapse
     * in the set, so three active transports of batch B give just {B}.
     */
    private Set<String> getBatchIdsOfActiveTransports(List<Transport> transports) {
        return transports.stream()
                .filter(transport -> transport.isActive() && transport.getBatchId() != null)
                .map(Transport::getBatchId)
                .collect(Collectors.toSet());
    }

    private List<Ticket> getTicketsByBatchIdsOfActiveTransports(Set<String> batchIdsOfActiveTransports, String organizationId, boolean batchMode) {
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        // Only one batch id is used, whichever the iterator returns first; both callers return
        // early on an empty set, so next() always finds an element.
        transportSearchCriteria.setBatchId(batchIdsOfActiveTransports.iterator().next());
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        // The links of all transports found for the batch are read, and the ticket ids are
        // collected into a set, so a ticket linked to two transports of the batch is loaded once.
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(
                getValuesList(transports, AbstractEntity::getId),
                batchMode
        );

        Set<String> ticketIds = getValuesSet(transportToTicketLinks, TransportToTicketLink::getTicketId);

        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        return ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
    }

    /**
     * Returns true as soon as it meets a transport whose status is not IMPORTED and stops
     * scanning; it returns false for a ticket with no transports or with only IMPORTED ones.
     */
    private boolean isTicketHasNotImportedActiveTransports(Ticket ticket) {
        boolean ticketHasNotImportedActiveTransports = false;
        for (Transport activeTransport : ticket.getTransports()) {
            if (!TransportStatus.IMPORTED.equals(activeTransport.getStatus())) {
                ticketHasNotImportedActiveTransports = true;
            } else {
                continue;
            }
            break;
        }
        return ticketHasNotImportedActiveTransports;
    }

    /**
     * Only RESOLVE is ever changed: RESOLVE with a non-imported transport becomes TO_DEVELOPMENT,
     * while RESOLVE with all transports imported is returned unchanged, and so is CANCEL in any
     * case.
     */
    private TicketTransition defineSuggestedTicketTransition(TicketTransition ticketTransition, boolean ticketHasNotImportedActiveTransports) {
        TicketTransition suggestedTicketTransition = ticketTransition;
        if (ticketTransition == TicketTransition.RESOLVE && ticketHasNotImportedActiveTransports) {
            suggestedTicketTransition = TicketTransition.TO_DEVELOPMENT;
        }
        return suggestedTicketTransition;
    }

}
