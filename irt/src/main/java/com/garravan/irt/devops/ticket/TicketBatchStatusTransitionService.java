/*
 * Finds tickets that share a transport batch with a given ticket, and applies transitions to
 * several tickets at once. The batch is taken from the batch ids of the ticket's active
 * transports. The first id drives a transport search, the transport-to-ticket links of the results
 * are followed, and the linked tickets are loaded, always with batchMode false. One method builds
 * a suggested transition per batch ticket. One lists the other tickets in the batch. The third
 * applies each requested transition through TicketStatusTransitionService in one transaction.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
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

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@AllArgsConstructor
public class TicketBatchStatusTransitionService {

    private static final Logger log = LoggerFactory.getLogger(TicketBatchStatusTransitionService.class);

    private final TicketDao ticketDao;

    private final TransportDao transportDao;

    private final TicketStatusTransitionService ticketStatusTransitionService;

    private final TicketSearchService ticketSearchService;

    private final TicketModelInitializationService ticketModelInitializationService;

    /**
     * Requires exactly one batch id among the ticket's active transports. None gives an empty
     * list; more than one throws IllegalStateException. Each ticket in that batch gets a
     * suggestion. Example: the caller asks RESOLVE and a ticket has one transport not in IMPORTED,
     * so its suggestion is TO_DEVELOPMENT and its flag is false.
     */
    public List<TicketDtoForBatchResolution> getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition) {
        log.debug("#getTicketsForBatchResolution(String ticketId, String organizationId, TicketTransition ticketTransition): {}, {}, {}", ticketId, organizationId, ticketTransition);

        boolean batchMode = false;

        Ticket initialTicket = ticketSearchService.getFullyInitializedTicketById(ticketId, organizationId, false, false);
        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }
        // This method is strict, unlike getTicketsRelatedToTheSameBatch, which only logs a warning
        // when several ids occur.
        if (batchIdsOfActiveTransports.size() > 1) {
            throw new IllegalStateException(String.format("%d batchIds are found among active transports of the Ticket '%s': %s",
                batchIdsOfActiveTransports.size(),
                initialTicket.getTechnicalTicketId(),
                batchIdsOfActiveTransports
            ));
        }
        List<Ticket> tickets = getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, batchMode);
        // Transports are initialized on the loaded tickets before the loop, because the loop reads
        // ticket.getTransports() to decide each suggestion.
        ticketModelInitializationService.initActiveTransports(tickets, organizationId);

        List<TicketDtoForBatchResolution> ticketDtoForBatchResolutionList = new ArrayList<>();
        for (Ticket ticket : tickets) {
            boolean ticketHasNotImportedActiveTransports = isTicketHasNotImportedActiveTransports(ticket);
            TicketTransition suggestedTicketTransition = defineSuggestedTicketTransition(ticketTransition, ticketHasNotImportedActiveTransports);
            // The last argument is true only when every transport on the ticket is IMPORTED, and
            // also when the ticket has none.
            ticketDtoForBatchResolutionList.add(
                new TicketDtoForBatchResolution(
                    new TicketShortInfo(ticket),
                    ticket.getTransports(),
                    suggestedTicketTransition,
                    !ticketHasNotImportedActiveTransports
                )
            );
        }
        return ticketDtoForBatchResolutionList;
    }

    /**
     * Uses the transports already on the given ticket and returns the other tickets of its batch,
     * excluding the initial ticket by id. It returns an empty list when no active transport has a
     * batch id. With several batch ids it only warns, and the search still uses a single id.
     */
    public List<TicketShortInfo> getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId) {
        log.debug("#getTicketsRelatedToTheSameBatch(Ticket initialTicket, String organizationId): {}, {}", initialTicket, organizationId);

        boolean batchMode = false;

        Set<String> batchIdsOfActiveTransports = getBatchIdsOfActiveTransports(initialTicket.getTransports());
        if (CollectionUtils.isEmpty(batchIdsOfActiveTransports)) {
            return Collections.emptyList();
        }
        if (batchIdsOfActiveTransports.size() > 1) {
            log.warn("{} batchIds are found among active transports of the Ticket {}: {}",
                batchIdsOfActiveTransports.size(),
                initialTicket.getTechnicalTicketId(),
                batchIdsOfActiveTransports
            );
        }
        return getTicketsByBatchIdsOfActiveTransports(batchIdsOfActiveTransports, organizationId, batchMode)
            .stream()
            .filter(ticket -> !initialTicket.getId().equals(ticket.getId()))
            .map(TicketShortInfo::new)
            .collect(Collectors.toList());
    }

    /**
     * Items are applied in request order within one transaction. A runtime exception from any
     * transition rolls back those already applied. Transitions other than the three handled ones
     * are skipped.
     */
    @Transactional
    public void resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail) {
        log.debug("#resolveTicketsInTheSameBatch(ResolveTicketInBatchModeRequest resolveTicketInBatchModeRequest, String organizationId, String currentUserName, String currentUserEmail): {}, {}, {}, {}",
            resolveTicketInBatchModeRequest, organizationId, currentUserName, currentUserEmail
        );
        for (ResolveTicketInBatchModeRequest.Item item : resolveTicketInBatchModeRequest.getItems()) {
            String ticketId = item.getTicketId();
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
                default:
                    break;
            }
        }
    }

    /**
     * Inactive transports and transports without a batch id are dropped. The set removes
     * duplicates: three active transports, two in batch A and one in batch B, give {A, B}, size 2.
     */
    private Set<String> getBatchIdsOfActiveTransports(List<Transport> transports) {
        return transports.stream()
            .filter(transport -> transport.isActive() && transport.getBatchId() != null)
            .map(Transport::getBatchId)
            .collect(Collectors.toSet());
    }

    // only the first batch id of the set is used for the search
    private List<Ticket> getTicketsByBatchIdsOfActiveTransports(Set<String> batchIdsOfActiveTransports, String organizationId, boolean batchMode) {
        // The set must be non-empty, or iterator().next() throws NoSuchElementException; both
        // callers return early on an empty set. With several ids, Collectors.toSet gives no
        // defined order, so which id is used is not fixed.
        TransportSearchCriteria transportSearchCriteria = new TransportSearchCriteria(organizationId);
        transportSearchCriteria.setBatchId(batchIdsOfActiveTransports.iterator().next());
        List<Transport> transports = transportDao.searchByCriteria(transportSearchCriteria, batchMode);
        List<TransportToTicketLink> transportToTicketLinks = transportDao.selectTransportToTicketLinksByTransportIds(
            Utils.getValuesList(transports, AbstractEntity::getId), batchMode
        );
        // Collecting into a set loads a ticket once, even when it is linked through several
        // transports of the batch.
        Set<String> ticketIds = Utils.getValuesSet(transportToTicketLinks, TransportToTicketLink::getTicketId);
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTicketIds(new ArrayList<>(ticketIds));
        return ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
    }

    /**
     * Stops at the first transport whose status is not IMPORTED and returns true; a ticket with no
     * transports returns false.
     */
    private boolean isTicketHasNotImportedActiveTransports(Ticket ticket) {
        boolean ticketHasNotImportedActiveTransports = false;
        for (Transport activeTransport : ticket.getTransports()) {
            if (!TransportStatus.IMPORTED.equals(activeTransport.getStatus())) {
                ticketHasNotImportedActiveTransports = true;
                break;
            }
        }
        return ticketHasNotImportedActiveTransports;
    }

    /**
     * Only RESOLVE is changed, to TO_DEVELOPMENT, and only when a transport is not yet imported.
     * Example: RESOLVE with all transports imported stays RESOLVE, and CANCEL always stays CANCEL.
     */
    private TicketTransition defineSuggestedTicketTransition(TicketTransition ticketTransition, boolean ticketHasNotImportedActiveTransports) {
        TicketTransition suggestedTicketTransition = ticketTransition;
        if (ticketTransition == TicketTransition.RESOLVE && ticketHasNotImportedActiveTransports) {
            suggestedTicketTransition = TicketTransition.TO_DEVELOPMENT;
        }
        return suggestedTicketTransition;
    }
}
