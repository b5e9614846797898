/*
 * Builds the transports history overview for a ticket and checks whether a ticket qualifies for
 * one. createOverview fetches the history edges for the ticket and loads, in one batch, the
 * transports found at either end of those edges. It separately loads the tickets for edges whose
 * target has no transport, and hands all three to TicketToTransportNodeCreator, whose node list
 * becomes the response. The eligibility check reads the ticket's target landscape. Every ticket
 * and landscape lookup is scoped by the organization id from UserServiceFacade, and batchMode is
 * passed unchanged to each DAO call.
 */
package com.garravan.irt.devops.transportsoverview.service;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;
import com.garravan.irt.common.model.devops.transportsoverview.TransportWithTicketAndLandscapeInformation;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportHistoryEdgeDao;
import com.garravan.irt.dao.daowrapper.TransportsOverviewDao;
import com.garravan.irt.devops.transportsoverview.domain.TicketToTransportNodeCreator;
import com.garravan.irt.devops.transportsoverview.dto.TicketToTransportNode;
import com.garravan.irt.devops.transportsoverview.dto.TransportsOverviewResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TransportsOverviewService {

    private static final Logger log = LoggerFactory.getLogger(TransportsOverviewService.class);

    private final TransportHistoryEdgeDao transportHistoryEdgeDao;
    private final TransportsOverviewDao transportsOverviewDao;
    private final TicketDao ticketDao;
    private final UserServiceFacade userServiceFacade;
    private final LandscapeDao landscapeDao;

    public TransportsOverviewResponse createOverview(String ticketId, boolean batchMode) {
        log.debug("start createOverview ticketId {} --", ticketId);
        Map<String, Ticket> ticketIdToTicketObj = new HashMap<>();

        List<TransportHistoryEdge> transportHistoryEdges = transportHistoryEdgeDao.getTransportHistoryEdgesForOverviewByTicketId(ticketId, batchMode);
        // No edges means there is nothing to show, but the response still carries an empty,
        // non-null node list, so callers never need a null check on it.
        if (transportHistoryEdges.isEmpty()) {
            log.debug("there is no transports history available for ticket {}", ticketId);
            return TransportsOverviewResponse.builder()
                .ticketToTransportNodesWithSuccessorLinks(new ArrayList<>())
                .build();
        }
        // Transport ids from both ends of every edge are fetched in a single DAO call rather than
        // one call per edge.
        List<TransportWithTicketAndLandscapeInformation> transportsWithTicketAndLandscapeInformation =
            transportsOverviewDao.getTransportsWithTicketAndLandscapeInformationByTransportIds(
                this.getTransportIds(transportHistoryEdges),
                batchMode);
        // Indexes transports by entity id so the node creator can resolve edge ends;
        // Collectors.toMap throws IllegalStateException if the DAO returns two entries with the
        // same id.
        Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation
            .stream()
            .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
        transportHistoryEdges.forEach(
            (transportHistoryEdge) -> {
                // An edge with a null or empty target transport id ends at a ticket only, so that
                // ticket is fetched here and keyed by its id for the creator. The lookup runs once
                // per such edge, and a repeated target ticket id overwrites the same map entry.
                if (StringUtils.isEmpty(transportHistoryEdge.getTargetTransportId())) {
                    Ticket ticket = this.ticketDao.getByIdAndOrganizationId(
                        transportHistoryEdge.getTargetTicketId(),
                        this.userServiceFacade.retrieveOrganizationId(),
                        batchMode);
                    ticketIdToTicketObj.put(transportHistoryEdge.getTargetTicketId(), ticket);
                }
            }
        );
        // The creator receives the raw edges plus both lookup maps; everything it needs must be
        // loaded before this point.
        TicketToTransportNodeCreator ticketToTransportNodeCreator = new TicketToTransportNodeCreator(
            transportHistoryEdges,
            transportIdToTransportWithTicketAndLandscapeInformation,
            ticketIdToTicketObj
        );

        List<TicketToTransportNode> ticketToTransportNodesForDisplay = ticketToTransportNodeCreator.createTicketToTransportNodeWithSuccessorsLinks();
        return TransportsOverviewResponse.builder()
            .ticketToTransportNodesWithSuccessorLinks(ticketToTransportNodesForDisplay)
            .build();
    }

    public boolean validateIfTicketIsAvailableForTransportsOverview(Ticket ticket, boolean batchMode) {
        log.debug("start validateIfTicketIsAvailableForTransportsOverview ticket {} --", ticket.getTechnicalTicketId());
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(
            ticket.getTargetLandscapeId(),
            userServiceFacade.retrieveOrganizationId(),
            batchMode
        );

        // True only when all three hold: the landscape is binary, it has no composite landscape id
        // (null or empty), and the ticket type is DEVELOPMENT. For example, a binary landscape
        // that belongs to a composite gives false whatever the ticket type.
        return landscape.isBinary() &&
            StringUtils.isEmpty(landscape.getCompositeLandscapeId()) &&
            ticket.getTicketType().equals(TicketType.DEVELOPMENT);
    }

    /**
     * This is the same organization-scoped ticket lookup that createOverview uses for edges that
     * end at a ticket.
     */
    public Ticket retrieveTicketFromId(String ticketId, boolean batchMode) {
        log.debug("start retrieveTicketFromId ticketId {} --", ticketId);
        return ticketDao.getByIdAndOrganizationId(ticketId, userServiceFacade.retrieveOrganizationId(), batchMode);
    }

    /**
     * Merges the source and target transport ids of every edge into one set, so each transport is
     * requested once; edges A→B and B→C give {A, B, C}.
     */
    private Set<String> getTransportIds(List<TransportHistoryEdge> transportHistoryEdges) {
        Set<String> transportIds = new HashSet<>();
        transportIds.addAll(transportHistoryEdges.stream()
            .map(TransportHistoryEdge::getTargetTransportId)
            .collect(Collectors.toSet()));
        transportIds.addAll(transportHistoryEdges.stream()
            .map(TransportHistoryEdge::getSourceTransportId)
            .collect(Collectors.toSet()));
        return transportIds;
    }

    public TransportsOverviewService(
        final TransportHistoryEdgeDao transportHistoryEdgeDao,
        final TransportsOverviewDao transportsOverviewDao,
        final TicketDao ticketDao,
        final UserServiceFacade userServiceFacade,
        final LandscapeDao landscapeDao
    ) {
        this.transportHistoryEdgeDao = transportHistoryEdgeDao;
        this.transportsOverviewDao = transportsOverviewDao;
        this.ticketDao = ticketDao;
        this.userServiceFacade = userServiceFacade;
        this.landscapeDao = landscapeDao;
    }
}
