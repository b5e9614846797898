/*
 * Applies user edits to an existing ticket and reuses an existing ticket as the next ticket of a
 * transport. updateTicket loads and validates the ticket, then reconciles its DEPENDS_ON relations
 * in both directions against the requested technical ticket ids, adding missing relation rows and
 * deleting dropped ones before saving the ticket. reuseExistingTicketAsNextTicketForTransport
 * refuses to proceed while the next ticket has a history edge with an uncompleted target
 * transport; it then updates the transport history graph and finally attaches the requested
 * tracked objects to that ticket. Both public methods run inside a transaction.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.dto.request.UpdateTicketRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;
import com.garravan.irt.common.model.enumeration.TicketRelationType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.daowrapper.TransportHistoryEdgeDao;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.transport.TransportModelInitializationService;
import com.garravan.irt.devops.transportsoverview.exception.TransportsHistoryOverviewException;
import com.garravan.irt.devops.transportsoverview.service.TransportHistoryEdgeService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TicketUpdateService {

    private static final Logger log = LoggerFactory.getLogger(TicketUpdateService.class);

    private final TicketDao ticketDao;
    private final TransportDao transportDao;
    private final TransportHistoryEdgeDao transportHistoryEdgeDao;
    private final TicketSearchService ticketSearchService;
    private final TicketValidationService ticketValidationService;
    private final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService;
    private final TransportModelInitializationService transportModelInitializationService;
    private final TransportHistoryEdgeService transportHistoryEdgeService;

    @Transactional
    public void updateTicket(UpdateTicketRequest updateTicketRequest, String organizationId) {
        log.debug("updateTicket(UpdateTicketRequest updateTicketRequest, String organizationId): {}, {}", updateTicketRequest, organizationId);
        boolean batchMode = true;

        Ticket ticket = updateTicketRequest.getTicket();
        // The stored ticket is loaded only to prove that the id exists in this organization; the
        // request's ticket object, not this one, is what gets saved.
        Ticket existingTicket = ticketDao.getByIdAndOrganizationId(ticket.getId(), organizationId, true);

        if (existingTicket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with id %s", ticket.getId()));
        }

        ticketValidationService.validateExternalTicketLinkOrThrowException(ticket.getExternalTicketLink(), "Cannot update ticket. External ticket link must be a valid URI");
        // The organization id always comes from the caller, replacing whatever the request
        // carried, before validation runs.
        ticket.setOrganizationId(organizationId);

        // Additional data is serialized twice: here, before validation, and again just before the
        // final update.
        ticket.serializeAdditionalData();

        ticketValidationService.validateTicketBeforeCreationOrUpdate(ticket, false, organizationId, true);

        // All relations touching this ticket are loaded once and shared by both reconcile steps
        // below.
        List<TicketRelation> ticketRelations = ticketDao.getTicketRelationsByTicketId(ticket.getId(), true);
        Map<String, Ticket> ticketsMap = ticketSearchService.getTicketsMapByTicketRelations(ticketRelations, organizationId, true);

        // Relations whose other ticket is missing from the map returned for this organization are
        // removed from the shared list, so the reconcile steps neither count them as existing nor
        // delete them.
        CollectionUtils.filter(ticketRelations, ticketRelation ->
            ticketsMap.containsKey(ticketRelation.getFirstTicketId()) && ticketsMap.containsKey(ticketRelation.getSecondTicketId())
        );

        // Requested ids are technical ticket ids; they are resolved to tickets, failing on any
        // unknown one, and the reconcile steps then compare the tickets' internal ids.
        List<Ticket> dependentTickets = findAndCheckExistenceTickets(new HashSet<>(updateTicketRequest.getDependentTechnicalTicketIds()), organizationId, true);
        // A ticket D depending on this one is stored as relation (first D, second this ticket).
        updateDependentTickets(ticket, Utils.getValuesSet(dependentTickets, AbstractEntity::getId), ticketRelations, true);

        List<Ticket> dependsOnTickets = findAndCheckExistenceTickets(new HashSet<>(updateTicketRequest.getDependsOnTechnicalTicketIds()), organizationId, true);
        // The reverse direction: this ticket depending on T is stored as relation (first this
        // ticket, second T).
        updateDependsOnTickets(ticket, Utils.getValuesSet(dependsOnTickets, AbstractEntity::getId), ticketRelations, true);

        ticket.serializeAdditionalData();
        ticketDao.update(ticket, true);
    }

    @Transactional
    public AttachTrackedObjectsResult reuseExistingTicketAsNextTicketForTransport(
        String existingNextTicketId,
        List<String> trackedObjectIdsToAttachToNextTicket,
        String currentTicketId,
        String currentTransportId,
        String targetLandscapeId,
        boolean validateTicketStatus,
        boolean validateObjectLicense,
        String organizationId,
        boolean batchMode
    ) {
        // Reuse is refused while any edge targeting this ticket still has an uncompleted target
        // transport; the ticket is loaded only to put its technical id into the error message.
        List<TransportHistoryEdge> edgesWithUnCompletedTargetTransport = transportHistoryEdgeDao.getExistingEdgeWithNotCompletedTargetTransportByTargetTicketId(existingNextTicketId, batchMode);
        if (!edgesWithUnCompletedTargetTransport.isEmpty()) {
            Ticket existingTicketWithUncompletedTargetTransport = ticketDao.getByIdAndOrganizationId(existingNextTicketId, organizationId, batchMode);
            String errorMessage = String.format(
                "There is a pending transition with empty target transport for ticket %s",
                existingTicketWithUncompletedTargetTransport.getTechnicalTicketId()
            );
            log.error(errorMessage);
            throw new TransportsHistoryOverviewException(errorMessage);
        }

        Transport transport = transportDao.getByIdAndOrganizationId(currentTransportId, organizationId);
        // The transport's tickets are initialized before the graph update, which receives this
        // transport object.
        transportModelInitializationService.initTickets(transport);
        transportHistoryEdgeService.updateGraphDuringNextTicketReuse(
            existingNextTicketId,
            currentTicketId,
            transport,
            targetLandscapeId,
            organizationId,
            batchMode
        );
        // Attaching runs last, after the graph update, and its result is returned as is; both
        // validation flags are forwarded unchanged.
        return ticketTrackedObjectsLinkingService.attachTrackedObjects(
            existingNextTicketId,
            trackedObjectIdsToAttachToNextTicket,
            currentTicketId,
            validateTicketStatus,
            validateObjectLicense,
            organizationId,
            batchMode
        );
    }

    /**
     * Example: requesting {A, B, C} when only A and C exist throws "Cannot find tickets with
     * ticket IDs B"; with B and D missing the list reads "B, D" in set iteration order. An empty
     * request has no missing ids and never throws.
     */
    private List<Ticket> findAndCheckExistenceTickets(Set<String> technicalTicketIds, String organizationId, boolean batchMode) {
        TicketSearchCriteria ticketSearchCriteria = new TicketSearchCriteria(organizationId);
        ticketSearchCriteria.setTechnicalTicketIds(new ArrayList<>(technicalTicketIds));

        List<Ticket> tickets = ticketDao.searchByCriteria(ticketSearchCriteria, batchMode);
        Set<String> existentTechnicalTicketIds = Utils.getValuesSet(tickets, Ticket::getTechnicalTicketId);
        Set<String> notFoundTechnicalTicketIds = SetUtils.difference(technicalTicketIds, existentTechnicalTicketIds);

        if (CollectionUtils.isNotEmpty(notFoundTechnicalTicketIds)) {
            StringBuilder notFoundTechnicalTicketIdsList = new StringBuilder();
            for (String technicalTicketId : notFoundTechnicalTicketIds) {
                notFoundTechnicalTicketIdsList.append(technicalTicketId).append(", ");
            }
            // At least one id was appended in this branch, so the last two characters are always
            // the trailing ", " being removed.
            notFoundTechnicalTicketIdsList.delete(notFoundTechnicalTicketIdsList.length() - 2, notFoundTechnicalTicketIdsList.length());

            throw new ApplicationException(String.format("Cannot find tickets with ticket IDs %s", notFoundTechnicalTicketIdsList.toString()));
        }
        return tickets;
    }

    /**
     * Current dependents are taken from relations whose second ticket is this one; their first
     * ticket ids form the existing set.
     */
    private void updateDependentTickets(Ticket ticket, Set<String> dependentTicketIds, List<TicketRelation> existentTicketRelations, boolean batchMode) {
        Set<String> existentDependentTicketIds = new HashSet<>();
        List<TicketRelation> ticketRelations = new ArrayList<>();

        for (TicketRelation ticketRelation : existentTicketRelations) {
            if (ticketRelation.getSecondTicketId().equals(ticket.getId())) {
                existentDependentTicketIds.add(ticketRelation.getFirstTicketId());
                ticketRelations.add(ticketRelation);
            }
        }

        // Example: existing {A, B}, requested {B, C} gives new {C} and deleted {A}: relation (C,
        // this ticket) is added and the (A, this ticket) relation is deleted by id, while B is
        // left alone.
        Set<String> newDependentTicketIds = SetUtils.difference(dependentTicketIds, existentDependentTicketIds);
        Set<String> deletedDependentTicketIds = SetUtils.difference(existentDependentTicketIds, dependentTicketIds);

        for (String newDependentTicketId : newDependentTicketIds) {
            TicketRelation newTicketRelation = new TicketRelation();
            newTicketRelation.setFirstTicketId(newDependentTicketId);
            newTicketRelation.setSecondTicketId(ticket.getId());
            newTicketRelation.setRelationType(TicketRelationType.DEPENDS_ON);

            ticketDao.addTicketRelation(newTicketRelation, batchMode);
        }

        // Narrows the local copy to the relations being removed; the shared relation list passed
        // in is not changed here.
        CollectionUtils.filter(ticketRelations, ticketRelation -> deletedDependentTicketIds.contains(ticketRelation.getFirstTicketId()));
        ticketDao.deleteTicketRelationsByIds(Utils.getValuesList(ticketRelations, AbstractEntity::getId), batchMode);
    }

    /**
     * Mirrors updateDependentTickets with the roles swapped: this ticket is the first id and the
     * ticket it depends on is the second.
     */
    private void updateDependsOnTickets(Ticket ticket, Set<String> dependsOnTicketIds, List<TicketRelation> existentTicketRelations, boolean batchMode) {
        Set<String> existentDependsOnTicketIds = new HashSet<>();
        List<TicketRelation> ticketRelations = new ArrayList<>();

        for (TicketRelation ticketRelation : existentTicketRelations) {
            if (ticketRelation.getFirstTicketId().equals(ticket.getId())) {
                existentDependsOnTicketIds.add(ticketRelation.getSecondTicketId());
                ticketRelations.add(ticketRelation);
            }
        }

        Set<String> newDependsOnTicketIds = SetUtils.difference(dependsOnTicketIds, existentDependsOnTicketIds);
        Set<String> deletedDependsOnTicketIds = SetUtils.difference(existentDependsOnTicketIds, dependsOnTicketIds);

        for (String newDependsOnTicketId : newDependsOnTicketIds) {
            TicketRelation newTicketRelation = new TicketRelation();
            newTicketRelation.setFirstTicketId(ticket.getId());
            newTicketRelation.setSecondTicketId(newDependsOnTicketId);
            newTicketRelation.setRelationType(TicketRelationType.DEPENDS_ON);

            ticketDao.addTicketRelation(newTicketRelation, batchMode);
        }

        // Only relations to targets no longer requested are deleted; relations to targets that are
        // still requested stay as they are.
        CollectionUtils.filter(ticketRelations, ticketRelation -> deletedDependsOnTicketIds.contains(ticketRelation.getSecondTicketId()));
        ticketDao.deleteTicketRelationsByIds(Utils.getValuesList(ticketRelations, AbstractEntity::getId), batchMode);
    }


    public TicketUpdateService(
        final TicketDao ticketDao,
        final TransportDao transportDao,
        final TransportHistoryEdgeDao transportHistoryEdgeDao,
        final TicketSearchService ticketSearchService,
        final TicketValidationService ticketValidationService,
        final TicketTrackedObjectsLinkingService ticketTrackedObjectsLinkingService,
        final TransportModelInitializationService transportModelInitializationService,
        final TransportHistoryEdgeService transportHistoryEdgeService
    ) {
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.transportHistoryEdgeDao = transportHistoryEdgeDao;
        this.ticketSearchService = ticketSearchService;
        this.ticketValidationService = ticketValidationService;
        this.ticketTrackedObjectsLinkingService = ticketTrackedObjectsLinkingService;
        this.transportModelInitializationService = transportModelInitializationService;
        this.transportHistoryEdgeService = transportHistoryEdgeService;
    }
}
