/*
 * Adds DEPENDS_ON relations from a ticket to the tickets whose transports delivered the current
 * state of given tracked objects. Transport items for the objects are filtered to non-source items
 * and mapped to their transports, and the tickets linked to those transports are collected. One
 * relation is stored for each collected ticket that is neither already a DEPENDS_ON target of the
 * current ticket nor the ticket itself.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.irt.common.model.TicketRelation;
import com.garravan.irt.common.model.enumeration.TicketRelationType;
import com.garravan.irt.common.model.transport.TransportItem;
import com.garravan.irt.common.model.transport.TransportToTicketLink;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.SetUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
@RequiredArgsConstructor
public class TicketLinkingService {

    private final TransportDao transportDao;

    private final TicketDao ticketDao;

    public void lookupAndLinkTicketsThatDeliveredCurrentSourceState(String currentTicketId, List<String> sourceTrackedObjectIds, boolean batchMode) {
        List<String> transportIdsThatDeliveredStatesOfCurrentObjects = transportDao
            .getTransportItemsByTrackedObjectIds(sourceTrackedObjectIds, batchMode)
            .stream()
            .filter(transportItem -> !transportItem.isSourceTransportItem())
            .map(TransportItem::getTransportId)
            .collect(Collectors.toList());

        // Without any delivering transport there is nothing to link, so the link and relation
        // lookups are skipped.
        if (CollectionUtils.isEmpty(transportIdsThatDeliveredStatesOfCurrentObjects)) {
            return;
        }

        Set<String> ticketIds = transportDao
            .selectTransportToTicketLinksByTransportIds(transportIdsThatDeliveredStatesOfCurrentObjects, batchMode)
            .stream()
            .map(TransportToTicketLink::getTicketId)
            .collect(Collectors.toSet());

        // Only DEPENDS_ON relations where the current ticket is the first side count, so a
        // relation in the other direction does not stop a new one from being added.
        Set<String> alreadyLinkedDependsOnTicketIds = ticketDao.getTicketRelationsByTicketId(currentTicketId, batchMode)
                .stream()
                .filter(ticketRelation -> TicketRelationType.DEPENDS_ON.equals(ticketRelation.getRelationType()) && currentTicketId.equals(ticketRelation.getFirstTicketId()))
                .map(TicketRelation::getSecondTicketId)
                .collect(Collectors.toSet());

        ticketIds = SetUtils.difference(ticketIds, alreadyLinkedDependsOnTicketIds);

        for (String ticketId : ticketIds) {
            // The current ticket is among the found tickets when it is itself linked to one of the
            // delivering transports; it is skipped so that no ticket depends on itself.
            if (!currentTicketId.equals(ticketId)) {
                TicketRelation ticketRelation = new TicketRelation();
                ticketRelation.setFirstTicketId(currentTicketId);
                ticketRelation.setSecondTicketId(ticketId);
                ticketRelation.setRelationType(TicketRelationType.DEPENDS_ON);
                ticketDao.addTicketRelation(ticketRelation, batchMode);
            }
        }
    }
}
