/*
 * Maintains a history graph of how transports move between tickets, stored as edges that share a
 * correlation id and carry an increasing relId. The ticket-side entry points, for creating or
 * reusing a next ticket, either complete an open edge's target ticket or insert a new edge that
 * has a source node and a target ticket but no target transport.
 * addEdgesToGraphBasedOnTriggeredTransport later fills in that target transport, or chains a new
 * edge, when a transport is triggered. Each edge also holds serialized additional data: a map from
 * transport id to technical ticket id, technical transport id and landscape name, built with the
 * transport, ticket and landscape DAOs. Both ticket-side paths do nothing unless
 * validateIfGraphCanBeUpdated accepts the transport, and the reuse path first checks the chosen
 * ticket against getAvailableTicketsForNextTicketReuse.
 */
package com.garravan.irt.devops.transportsoverview.service;

import com.garravan.irt.common.dto.request.CreateTicketRequest;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;
import com.garravan.irt.common.model.devops.transportsoverview.TransportWithTicketAndLandscapeInformation;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TransportDao;
import com.garravan.irt.dao.daowrapper.TransportHistoryEdgeDao;
import com.garravan.irt.devops.transportsoverview.constants.TransportsOverviewConstants;
import com.garravan.irt.devops.transportsoverview.domain.ForEachImplementationWithBreakFeature;
import com.garravan.irt.devops.transportsoverview.dto.AvailableTicketsForNextTicketReuseResponse;
import com.garravan.irt.devops.transportsoverview.exception.TransportsHistoryOverviewException;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Holds no state besides the four DAOs, and every DAO call below receives the caller's batchMode
 * flag unchanged.
 */
@Service
@Slf4j
public class TransportHistoryEdgeService {

    /**
     * The only DAO written to; the ticket, transport and landscape DAOs are used here for lookups
     * only.
     */
    private final TransportHistoryEdgeDao transportHistoryEdgeDao;

    private final TicketDao ticketDao;

    private final TransportDao transportDao;

    private final LandscapeDao landscapeDao;

    /**
     * Returns the candidate tickets in the next landscape together with a flag that enables
     * attaching the transport to an existing ticket. The flag starts true and is cleared when two
     * edges leaving the current transport/ticket node point to the same target ticket.
     */
    public AvailableTicketsForNextTicketReuseResponse getAvailableTicketsForNextTicketReuse(String nextLandscapeId,
                                                                                            String currentTicketId,
                                                                                            String currentTransportId,
                                                                                            boolean batchMode) {
        log.debug("start getAvailableTicketsForNextTicketReuse -- ");

        // AtomicBoolean serves as a mutable holder because the lambda below cannot assign to a
        // local variable.
        AtomicBoolean nodeEligibleForNextTicketReuse = new AtomicBoolean(true);

        // Candidates are kept only if their status is in
        // TRANSPORT_STATUSES_ALLOWED_FOR_NEXT_TICKET_REUSING.
        List<Ticket> tickets = ticketDao
            .getAvailableTicketsForNextTicketReuseByTargetTicketIdAndTargetLandscapeId(currentTicketId, nextLandscapeId, batchMode)
            .stream().filter(ticket -> TransportsOverviewConstants.TRANSPORT_STATUSES_ALLOWED_FOR_NEXT_TICKET_REUSING.contains(ticket.getStatus()))
            .collect(Collectors.toList());

        // With no candidates the flag is reported false whatever the edges are, and the edge query
        // is skipped.
        if (tickets.isEmpty()) {
            return createAvailableTicketsForNextTicketReuseResponse(tickets, false);
        }

        List<TransportHistoryEdge> transportHistoryEdges = transportHistoryEdgeDao.getTransportHistoryEdgesBySourceTransportIdAndSourceTicketId(currentTransportId, currentTicketId, batchMode);

        // the node is no longer eligible once two edges share the same source node and target ticket
        ForEachImplementationWithBreakFeature.forEach(transportHistoryEdges, (transportHistoryEdge, breaker) -> {
            // The flag is tested at the start of each iteration, so the iteration that finds a
            // duplicate runs to its end and the stop happens on the next element.
            if (!nodeEligibleForNextTicketReuse.get()){
                breaker.stop();
                return;
            }
            // Pairwise scan, so the work grows with the square of the edge count. Example: edges A
            // and B, both from T1/K1 to K2, clear the flag, while A to K2 and C to K3 leave it
            // true.
            Optional<TransportHistoryEdge> nextTicketReuseEdge = transportHistoryEdges.stream()
                .filter(transportHistoryEdgeInner -> !transportHistoryEdgeInner.equals(transportHistoryEdge))
                .filter(transportHistoryEdgeInner ->  transportHistoryEdgeInner.getSourceTransportId().equals(transportHistoryEdge.getSourceTransportId())
                    && transportHistoryEdgeInner.getSourceTicketId().equals(transportHistoryEdge.getSourceTicketId())
                    && transportHistoryEdgeInner.getTargetTicketId().equals(transportHistoryEdge.getTargetTicketId())).findFirst();

            if (nextTicketReuseEdge.isPresent()){
                nodeEligibleForNextTicketReuse.set(false);
            }
        });

        return createAvailableTicketsForNextTicketReuseResponse(tickets, nodeEligibleForNextTicketReuse.get());
    }

    private AvailableTicketsForNextTicketReuseResponse createAvailableTicketsForNextTicketReuseResponse(List<Ticket> tickets,
                                                                                                        boolean nodeEligibleForNextTicketReuse) {
        return AvailableTicketsForNextTicketReuseResponse.builder()
            .availableTicketsForReuse(tickets)
            .attachTransportToExistingTicketEnabled(nodeEligibleForNextTicketReuse).build();
    }

    /**
     * Used when a brand-new next ticket is created. The source node of the recorded transition is
     * read from createTicketRequest (previous ticket id and transport id); the transport parameter
     * is used only for validation.
     */
    public void updateGraphDuringNextTicketCreation(String nextTicketId,
                                                    CreateTicketRequest createTicketRequest,
                                                    Transport transport,
                                                    String organizationId,
                                                    boolean batchMode) {
        log.debug("start updateGraphDuringNextTicketCreation -- ");
        if (!validateIfGraphCanBeUpdated(transport)) {
            log.debug("skipping graph update");
            return;
        }
        TransportHistoryEdge transportHistoryEdge = transportHistoryEdgeDao.getLatestEdgeByTicketIdAndTransportId(createTicketRequest.getPreviousTicketId(), createTicketRequest.getTransportId(), batchMode);

        // A missing history, or an open edge that the check fills with nextTicketId, needs no new
        // edge.
        if (isMissingOrCompletedInPlace(transportHistoryEdge, nextTicketId, organizationId, batchMode)) {
            return;
        }

        // The new edge leaves its target transport empty; addEdgesToGraphBasedOnTriggeredTransport
        // fills it in once a transport is triggered on the next ticket.
        createEdgeWithSourceNodeAndTargetTicketId(transportHistoryEdge,
            nextTicketId,
            createTicketRequest.getTransportId(),
            createTicketRequest.getPreviousTicketId(),
            organizationId, batchMode);

        log.debug("finish updateGraphDuringNextTicketCreation -- ");
    }

    /**
     * Used when the transport is attached to an existing ticket. Unlike the creation path, it
     * rejects an ineligible ticket or a pending transition with TransportsHistoryOverviewException
     * instead of returning quietly.
     */
    public void updateGraphDuringNextTicketReuse(String nextTicketId,
                                                 String previousTicketId,
                                                 Transport currentTransport,
                                                 String targetLandscapeId,
                                                 String organizationId,
                                                 boolean batchMode) {
        log.debug("start updateGraphDuringNextTicketReuse -- ");
        if (!validateIfGraphCanBeUpdated(currentTransport)) {
            log.debug("skipping graph update");
            return;
        }
        // Recomputes the candidate list, and nextTicketId must appear among
        // getAvailableTicketsForReuse to proceed.
        AvailableTicketsForNextTicketReuseResponse availableTicketsForNextTicketReuseResponse = this.getAvailableTicketsForNextTicketReuse(targetLandscapeId,
            previousTicketId,
            currentTransport.getId(),
            batchMode);
        boolean noNextTicketAvailableForReuse = availableTicketsForNextTicketReuseResponse.getAvailableTicketsForReuse()
            .stream().noneMatch(ticket -> ticket.getId().equals(nextTicketId));

        if (noNextTicketAvailableForReuse) {
            // The ticket is loaded only for its technical id in the message; the exception is
            // thrown before anything is written.
            Ticket ticket = ticketDao.getByIdAndOrganizationId(nextTicketId, organizationId, batchMode);
            String errorMessage = String
                .format("next ticket %s is not available for reuse, please use an other one",
                    ticket.getTechnicalTicketId());
            log.error(errorMessage);
            throw new TransportsHistoryOverviewException(errorMessage);
        }

        // Latest edge for the previous ticket and current transport; the two checks below decide
        // whether a new edge may be added.
        TransportHistoryEdge transportHistoryEdge = transportHistoryEdgeDao.getLatestEdgeByTicketIdAndTransportId(previousTicketId, currentTransport.getId(), batchMode);

        if (isMissingOrCompletedInPlace(transportHistoryEdge, nextTicketId, organizationId, batchMode)) {
            return;
        }

        // The open case is already handled, so this edge has a target ticket; an empty target
        // transport means a transition to another ticket is still waiting for its transport, and a
        // second one is refused.
        if (StringUtils.isEmpty(transportHistoryEdge.getTargetTransportId())) {
            Ticket ticket = ticketDao
                .getByIdAndOrganizationId(transportHistoryEdge.getTargetTicketId(), organizationId, batchMode);
            String errorMessage = String
                .format("there is a pending transition for current transport  %s to an other ticket  %s",
                    currentTransport.getName(),
                    ticket.getTechnicalTicketId());
            log.error(errorMessage);
            throw new TransportsHistoryOverviewException(errorMessage);
        }

        // Same shape as in the creation path: source node plus target ticket, relId one above the
        // correlation's current maximum.
        createEdgeWithSourceNodeAndTargetTicketId(transportHistoryEdge,
            nextTicketId,
            currentTransport.getId(),
            previousTicketId,
            organizationId, batchMode);

        log.debug("finish updateGraphDuringNextTicketReuse -- ");
    }

    /**
     * Returns false and logs instead of throwing, so both callers skip the update quietly. A
     * transport passes only if its landscape is binary with a non-empty composite landscape id,
     * its ticket list is non-null, and it holds exactly one ticket.
     */
    private boolean validateIfGraphCanBeUpdated(Transport transport) {
        if (!(transport.getLandscape().isBinary() && !StringUtils.isEmpty(transport.getLandscape().getCompositeLandscapeId()))) {
            // The message names the first ticket when tickets exist, otherwise the technical
            // transport id.
            String errorMessage = String.format("Landscape %s of %s ticket is not CPI/API-mgmt binary landscape", transport.getLandscape().getName(),
                (transport.getTickets() == null || transport.getTickets().isEmpty()) ? transport.getTechnicalTransportId() : transport.getTickets().get(0).getName());
            log.error(errorMessage);
            return false;
        }
        if (!Optional.ofNullable(transport.getTickets()).isPresent()) {
            String errorMessage = String.format("Transport %s is not related with tickets", transport.getTechnicalTransportId());
            log.error(errorMessage);
            return false;
        }
        // Both zero tickets and more than one ticket fail here, even though the message only
        // mentions the case of more than one.
        if (transport.getTickets().size() != 1) {
            String errorMessage = String.format("Transport %s is related with more than one ticket", transport.getTechnicalTransportId());
            log.error(errorMessage);
            return false;
        }

        return true;
    }

    /**
     * Records a triggered transport. Depending on the latest edge found for the ticket, it starts
     * a new graph, completes an open root edge, fills in a pending target transport, or inserts an
     * edge that either chains from an existing target node or shares a source node. Exactly one
     * branch runs, and each one writes a single edge through transportHistoryEdgeDao.
     */
    public void addEdgesToGraphBasedOnTriggeredTransport(String triggeredTransportId, String ticketIdOfTriggeredTransport, String organizationId, boolean batchMode) {
        log.debug("start addEdgesToGraphBasedOnTriggeredTransport -- ");
        TransportHistoryEdge latestTransportHistoryEdge = transportHistoryEdgeDao.getLatestEdgeOfGraphByTicketId(ticketIdOfTriggeredTransport, batchMode);

        // No edge for this ticket yet, so a new correlation is started with a root edge holding
        // only the source node.
        if (!Optional.ofNullable(latestTransportHistoryEdge).isPresent()) {
            this.initializeGraph(triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
            return;
        }
        // An open root edge gets the triggered transport and ticket as its target, so the first
        // link reuses the root row instead of adding one.
        if (checkIfNodesLinkForTheFirstTime(latestTransportHistoryEdge)) {
            this.updateTargetNode(latestTransportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
            return;
        }
        // The latest edge points to a different ticket, so the triggered ticket is reached through
        // some other transition.
        if (!latestTransportHistoryEdge.getTargetTicketId().equals(ticketIdOfTriggeredTransport)) {
            // When the latest edge is the root (relId 1), the new edge shares its source node as a
            // sibling branch.
            if (latestTransportHistoryEdge.getRelId() == 1) {
                this.createEdgeWithFullyInitializedNodesWithSameSourceNode(latestTransportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
                return;
            }
            final TransportHistoryEdge transportHistoryEdgeLatestTicketTransition = transportHistoryEdgeDao.getLatestEdgeByTargetTicketId(ticketIdOfTriggeredTransport, batchMode);
            // No edge targets this ticket, so the new edge branches from the source node of the
            // root edge.
            if (!Optional.ofNullable(transportHistoryEdgeLatestTicketTransition).isPresent()) {
                final TransportHistoryEdge transportHistoryEdgeRootEdge = transportHistoryEdgeDao.getRootEdge(ticketIdOfTriggeredTransport, batchMode);
                this.createEdgeWithFullyInitializedNodesWithSameSourceNode(transportHistoryEdgeRootEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
                return;
            }
            // An edge targets this ticket but has no transport yet, such as one left by the
            // next-ticket creation or reuse paths; it is completed in place and its linkedAt is
            // reset.
            if (StringUtils.isEmpty(transportHistoryEdgeLatestTicketTransition.getTargetTransportId())) {
                this.updateTargetNodeAndLinkedAt(transportHistoryEdgeLatestTicketTransition, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
                return;
            }
            // That transition is already complete, so a new edge chains from its target node.
            this.createEdgeWithFullyInitializedNodes(transportHistoryEdgeLatestTicketTransition, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
            return;
        }
        // Same ticket but no target transport yet: only the transport is filled in, and the target
        // ticket stays as it is.
        if (StringUtils.isEmpty(latestTransportHistoryEdge.getTargetTransportId())) {
            this.updateTargetTransportId(latestTransportHistoryEdge, triggeredTransportId, organizationId, batchMode);
            return;
        }
        // The latest edge is complete and targets this ticket, so the new edge continues the chain
        // from that edge's target node.
        this.createEdgeWithFullyInitializedNodes(latestTransportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode);
    }


    /**
     * Unlike updateTargetNode, this also sets linkedAt to now and persists through
     * updateTargetNodeAndLinkedAtDate.
     */
    private void updateTargetNodeAndLinkedAt(TransportHistoryEdge transportHistoryEdge,
                                             String triggeredTransportId,
                                             String ticketIdOfTriggeredTransport,
                                             String organizationId,
                                             boolean batchMode) {
        transportHistoryEdge.setLinkedAt(new Date());
        transportHistoryEdge.setTargetTransportId(triggeredTransportId);
        transportHistoryEdge.setTargetTicketId(ticketIdOfTriggeredTransport);
        transportHistoryEdge.setAdditionalData(createAdditionalDataForTargetNode(transportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode));
        transportHistoryEdgeDao.updateTargetNodeAndLinkedAtDate(transportHistoryEdge, batchMode);
    }

    /**
     * Fills both target fields of an open edge and extends its additional data with the target
     * transport's entry.
     */
    private void updateTargetNode(TransportHistoryEdge transportHistoryEdge,
                                  String triggeredTransportId,
                                  String ticketIdOfTriggeredTransport,
                                  String organizationId,
                                  boolean batchMode) {
        transportHistoryEdge.setTargetTransportId(triggeredTransportId);
        transportHistoryEdge.setTargetTicketId(ticketIdOfTriggeredTransport);
        transportHistoryEdge.setAdditionalData(createAdditionalDataForTargetNode(transportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode));
        transportHistoryEdgeDao.updateTargetNode(transportHistoryEdge, batchMode);
    }

    /**
     * Sets only the target ticket; the transport is not known yet, so the additional data gets a
     * placeholder entry.
     */
    private void updateTargetTicketId(TransportHistoryEdge transportHistoryEdge,
                                      String nextTicketId,
                                      String organizationId,
                                      boolean batchMode) {
        transportHistoryEdge.setTargetTicketId(nextTicketId);
        transportHistoryEdge.setAdditionalData(createAdditionalDataWithNextTicket(transportHistoryEdge, nextTicketId, organizationId, batchMode));
        transportHistoryEdgeDao.updateTargetNode(transportHistoryEdge, batchMode);
    }

    /**
     * Keeps the existing target ticket and adds the triggered transport's entry; a placeholder
     * entry added by updateTargetTicketId stays in the map, because nothing removes it.
     */
    private void updateTargetTransportId(TransportHistoryEdge transportHistoryEdge,
                                         String triggeredTransportId,
                                         String organizationId,
                                         boolean batchMode) {
        transportHistoryEdge.setTargetTransportId(triggeredTransportId);
        transportHistoryEdge.setAdditionalData(createAdditionalDataForTargetNode(transportHistoryEdge, triggeredTransportId, transportHistoryEdge.getTargetTicketId(), organizationId, batchMode));
        transportHistoryEdgeDao.updateTargetNode(transportHistoryEdge, batchMode);
    }

    /**
     * The root edge gets a random correlation id and relId 1, has no target fields, and its
     * additional data contains only the source node.
     */
    private void initializeGraph(String triggeredTransportId, String ticketIdOfTriggeredTransport, String organizationId, boolean batchMode) {
        TransportHistoryEdge transportHistoryEdge = TransportHistoryEdge
            .builder()
            .correlationId(UUID.randomUUID().toString())
            .relId(1)
            .sourceTicketId(ticketIdOfTriggeredTransport)
            .sourceTransportId(triggeredTransportId)
            .additionalData(createAdditionalDataForSourceNode(triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode))
            .linkedAt(new Date())
            .build();

        transportHistoryEdgeDao.insert(transportHistoryEdge, batchMode);
    }

    /**
     * Builds a one-entry map keyed by the transport's id and returns it serialized.
     */
    private String createAdditionalDataForSourceNode(String sourceTransportId, String sourceTicketId, String organizationId, boolean batchMode) {
        Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation = new HashMap<>();
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = this.getTransportWithTicketAndLandscapeInformation(sourceTransportId, sourceTicketId, organizationId, batchMode);
        transportIdToTransportWithTicketAndLandscapeInformation.put(transportWithTicketAndLandscapeInformation.getId(), transportWithTicketAndLandscapeInformation);
        TransportHistoryEdge.AdditionalData additionalData = new TransportHistoryEdge.AdditionalData();
        additionalData.setTransportIdToTransportWithTicketAndLandscapeInformation(transportIdToTransportWithTicketAndLandscapeInformation);
        return TransportHistoryEdge.serializeAdditionalData(additionalData);
    }

    /**
     * Adds the target transport's entry to the edge's existing map, so {T1} becomes {T1, T2}.
     * Returns an empty string when the edge has no additional data or it deserializes to null,
     * which overwrites the stored data with an empty value.
     */
    private String createAdditionalDataForTargetNode(TransportHistoryEdge transportHistoryEdge, String targetTransportId, String targetTicketId, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(transportHistoryEdge.getAdditionalData())) {
            log.info("additional data for source node are empty ,transportHistoryEdge {}", transportHistoryEdge.getId());
            return "";
        }
        TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(transportHistoryEdge.getAdditionalData());
        if (!this.validateExistingAdditionalData(additionalData, transportHistoryEdge)) {
            return "";
        }

        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformationTarget = this.getTransportWithTicketAndLandscapeInformation(targetTransportId, targetTicketId, organizationId, batchMode);
        additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().put(targetTransportId, transportWithTicketAndLandscapeInformationTarget);

        return TransportHistoryEdge.serializeAdditionalData(additionalData);
    }

    /**
     * Combines the three lookups; the landscape name comes from the ticket's target landscape, not
     * from the transport.
     */
    private TransportWithTicketAndLandscapeInformation getTransportWithTicketAndLandscapeInformation(String transportId,
                                                                                                     String ticketId,
                                                                                                     String organizationId,
                                                                                                     boolean batchMode) {
        Transport transport = transportDao.getByIdAndOrganizationId(transportId, organizationId, batchMode);
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        Landscape landscape = landscapeDao.getByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode);

        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = TransportWithTicketAndLandscapeInformation.builder()
            .technicalTicketId(ticket.getTechnicalTicketId())
            .technicalTransportId(transport.getTechnicalTransportId())
            .landscapeName(landscape.getName())
            .build();
        // The id is set after the builder, and it is the key used in
        // createAdditionalDataForSourceNode.
        transportWithTicketAndLandscapeInformation.setId(transport.getId());
        return transportWithTicketAndLandscapeInformation;
    }

    /**
     * Chains a new edge whose source is the given edge's target node, in the same correlation.
     */
    private void createEdgeWithFullyInitializedNodes(TransportHistoryEdge transportHistoryEdge,
                                                     String triggeredTransportId,
                                                     String ticketIdOfTriggeredTransport,
                                                     String organizationId,
                                                     boolean batchMode) {
        // Takes the next relId from the stored maximum: if the correlation's edges have relIds 1
        // to 3, the new edge gets 4.
        int relId = transportHistoryEdgeDao.getMaxRelIdByCorrelationId(transportHistoryEdge.getCorrelationId(), batchMode) + 1;
        TransportHistoryEdge transportHistoryEdgeToPersist = TransportHistoryEdge.builder()
            .sourceTransportId(transportHistoryEdge.getTargetTransportId())
            .correlationId(transportHistoryEdge.getCorrelationId())
            .relId(relId)
            .sourceTicketId(transportHistoryEdge.getTargetTicketId())
            .targetTicketId(ticketIdOfTriggeredTransport)
            .targetTransportId(triggeredTransportId)
            .additionalData(createAdditionalDataForSourceAndTargetNode(transportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode))
            .linkedAt(new Date())
            .build();

        transportHistoryEdgeDao.insert(transportHistoryEdgeToPersist, batchMode);
        log.debug("Edge created with fully initialized nodes, transport history edge {}", transportHistoryEdgeToPersist);
    }

    /**
     * Copies the existing map and adds an entry carrying only the next ticket's technical id,
     * because no transport exists for that ticket yet.
     */
    private String createAdditionalDataWithNextTicket(TransportHistoryEdge transportHistoryEdge, String nextTicketId, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(transportHistoryEdge.getAdditionalData())) {
            log.info("additional data for source node are empty ,transportHistoryEdge {}", transportHistoryEdge.getId());
            return "";
        }
        TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(transportHistoryEdge.getAdditionalData());
        if (!this.validateExistingAdditionalData(additionalData, transportHistoryEdge)) {
            return "";
        }
        Ticket ticket = ticketDao.getByIdAndOrganizationId(nextTicketId, organizationId, batchMode);
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = new TransportWithTicketAndLandscapeInformation();
        transportWithTicketAndLandscapeInformation.setTechnicalTicketId(ticket.getTechnicalTicketId());
        // Uses a fixed key instead of a transport id, so a later target transport gets an entry of
        // its own beside this one.
        additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().put("notCreatedTransport", transportWithTicketAndLandscapeInformation);
        return TransportHistoryEdge.serializeAdditionalData(additionalData);
    }

    /**
     * Builds a fresh two-entry map for a chained edge: the given edge's target entry becomes the
     * source entry, plus the new target's entry. Entries for older nodes are not carried over.
     */
    private String createAdditionalDataForSourceAndTargetNode(TransportHistoryEdge transportHistoryEdge, String targetTransportId, String targetTicketId, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(transportHistoryEdge.getAdditionalData())) {
            log.info("additional data for source node are empty ,transportHistoryEdge {}", transportHistoryEdge.getId());
            return "";
        }
        Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation = new HashMap<>();

        TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(transportHistoryEdge.getAdditionalData());
        if (!this.validateExistingAdditionalData(additionalData, transportHistoryEdge)) {
            return "";
        }

        // Reads the entry for the old edge's target transport out of the deserialized map, keyed
        // by that transport id.
        transportIdToTransportWithTicketAndLandscapeInformation.put(transportHistoryEdge.getTargetTransportId(), additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(transportHistoryEdge.getTargetTransportId()));
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformationTarget = this.getTransportWithTicketAndLandscapeInformation(targetTransportId, targetTicketId, organizationId, batchMode);
        transportIdToTransportWithTicketAndLandscapeInformation.put(targetTransportId, transportWithTicketAndLandscapeInformationTarget);

        TransportHistoryEdge.AdditionalData additionalDataNewEdge = new TransportHistoryEdge.AdditionalData();
        additionalDataNewEdge.setTransportIdToTransportWithTicketAndLandscapeInformation(transportIdToTransportWithTicketAndLandscapeInformation);
        return TransportHistoryEdge.serializeAdditionalData(additionalDataNewEdge);
    }

    /**
     * Only a null deserialization result fails; an empty map passes.
     */
    private boolean validateExistingAdditionalData(TransportHistoryEdge.AdditionalData additionalData, TransportHistoryEdge transportHistoryEdge) {
        if (!Optional.ofNullable(additionalData).isPresent()) {
            log.info("TransportHistoryEdge {} has empty transportWithTicketAndLandscapeInformation", transportHistoryEdge.getId());
            return false;
        }
        return true;
    }

    /**
     * Inserts a sibling edge that shares the given edge's source node, with a new target and the
     * next relId in the correlation.
     */
    private void createEdgeWithFullyInitializedNodesWithSameSourceNode(TransportHistoryEdge transportHistoryEdge,
                                                                       String triggeredTransportId, String ticketIdOfTriggeredTransport,
                                                                       String organizationId, boolean batchMode) {
        int relId = transportHistoryEdgeDao.getMaxRelIdByCorrelationId(transportHistoryEdge.getCorrelationId(), batchMode) + 1;
        TransportHistoryEdge transportHistoryEdgeToPersist = TransportHistoryEdge.builder()
            .sourceTransportId(transportHistoryEdge.getSourceTransportId())
            .correlationId(transportHistoryEdge.getCorrelationId())
            .relId(relId)
            .sourceTicketId(transportHistoryEdge.getSourceTicketId())
            .targetTicketId(ticketIdOfTriggeredTransport)
            .targetTransportId(triggeredTransportId)
            .additionalData(createAdditionalDataForSourceAndTargetNodeDuringEdgeInitializationWithSameSourceNode(transportHistoryEdge, triggeredTransportId, ticketIdOfTriggeredTransport, organizationId, batchMode))
            .linkedAt(new Date())
            .build();

        transportHistoryEdgeDao.insert(transportHistoryEdgeToPersist, batchMode);
        log.debug("Edge created with fully initialized nodes, transport history edge {}", transportHistoryEdgeToPersist);
    }

    /**
     * Like createAdditionalDataForSourceAndTargetNode, but it keeps the source node's entry and
     * also returns an empty string when that entry is absent from the map.
     */
    private String createAdditionalDataForSourceAndTargetNodeDuringEdgeInitializationWithSameSourceNode(TransportHistoryEdge transportHistoryEdge, String targetTransportId, String targetTicketId, String organizationId, boolean batchMode) {
        if (StringUtils.isEmpty(transportHistoryEdge.getAdditionalData())) {
            log.info("additional data for source node are empty ,transportHistoryEdge {}", transportHistoryEdge.getId());
            return "";
        }
        Map<String, TransportWithTicketAndLandscapeInformation> transportIdToTransportWithTicketAndLandscapeInformation = new HashMap<>();

        TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(transportHistoryEdge.getAdditionalData());
        if (!Optional.ofNullable(additionalData).isPresent() || !Optional.ofNullable(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(transportHistoryEdge.getSourceTransportId())).isPresent()) {
            return "";
        }
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformationTarget = this.getTransportWithTicketAndLandscapeInformation(targetTransportId, targetTicketId, organizationId, batchMode);
        transportIdToTransportWithTicketAndLandscapeInformation.put(transportHistoryEdge.getSourceTransportId(), additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(transportHistoryEdge.getSourceTransportId()));
        transportIdToTransportWithTicketAndLandscapeInformation.put(targetTransportId, transportWithTicketAndLandscapeInformationTarget);

        TransportHistoryEdge.AdditionalData additionalDataNewEdge = new TransportHistoryEdge.AdditionalData();
        additionalDataNewEdge.setTransportIdToTransportWithTicketAndLandscapeInformation(transportIdToTransportWithTicketAndLandscapeInformation);
        return TransportHistoryEdge.serializeAdditionalData(additionalDataNewEdge);
    }

    /**
     * The additional data is rebuilt from the source node only and is not copied from the given
     * edge, which contributes only its correlation id.
     */
    private void createEdgeWithSourceNodeAndTargetTicketId(TransportHistoryEdge transportHistoryEdge,
                                                           String nextTicketId,
                                                           String currentTransportId,
                                                           String currentTicketId,
                                                           String organizationId,
                                                           boolean batchMode) {
        int relId = transportHistoryEdgeDao.getMaxRelIdByCorrelationId(transportHistoryEdge.getCorrelationId(), batchMode) + 1;
        TransportHistoryEdge transportHistoryEdgeToPersist = TransportHistoryEdge.builder()
            .sourceTransportId(currentTransportId)
            .correlationId(transportHistoryEdge.getCorrelationId())
            .relId(relId)
            .sourceTicketId(currentTicketId)
            .targetTicketId(nextTicketId)
            .additionalData(createAdditionalDataForSourceNode(currentTransportId, currentTicketId, organizationId, batchMode))
            .linkedAt(new Date())
            .build();

        transportHistoryEdgeDao.insert(transportHistoryEdgeToPersist, batchMode);
    }

    /**
     * True when the next ticket needs no new edge: there is no history yet, or the latest edge has
     * neither a target ticket nor a target transport and that open edge is completed in place.
     */
    private boolean isMissingOrCompletedInPlace(TransportHistoryEdge transportHistoryEdge, String nextTicketId,
                                                String organizationId, boolean batchMode) {
        if (!Optional.ofNullable(transportHistoryEdge).isPresent()) {
            log.debug("there is no transports overview history -- ");
            return true;
        }
        // Besides answering, this check writes: an open edge is completed with nextTicketId before
        // it returns true.
        if (checkIfNodesLinkForTheFirstTime(transportHistoryEdge)) {
            this.updateTargetTicketId(transportHistoryEdge, nextTicketId, organizationId, batchMode);
            return true;
        }
        return false;
    }

    /**
     * Open means both target fields are empty; among the edges inserted here, only initializeGraph
     * creates them in that state.
     */
    private boolean checkIfNodesLinkForTheFirstTime(TransportHistoryEdge transportHistoryEdge) {
        return StringUtils.isEmpty(transportHistoryEdge.getTargetTicketId())
            && StringUtils.isEmpty(transportHistoryEdge.getTargetTransportId());
    }

    /**
     * Spring uses this sole constructor to inject the four DAOs.
     */
    public TransportHistoryEdgeService(final TransportHistoryEdgeDao transportHistoryEdgeDao, final TicketDao ticketDao,
        final TransportDao transportDao, final LandscapeDao landscapeDao) {
        this.transportHistoryEdgeDao = transportHistoryEdgeDao;
        this.ticketDao = ticketDao;
        this.transportDao = transportDao;
        this.landscapeDao = landscapeDao;
    }
}
