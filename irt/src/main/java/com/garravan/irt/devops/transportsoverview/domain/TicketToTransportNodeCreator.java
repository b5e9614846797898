/*
 * Turns a flat list of transport history edges, each linking a source ticket and transport to a
 * target ticket and transport, into a forest of TicketToTransportNode objects with successor links
 * and display paths. getRootEdges first picks the edges that leave the ticket of the first edge,
 * and groups the edges that open new tickets from one source. Each root edge then becomes a top
 * node, and initializeBranch, createNextLevelOfNodes and traverseChildrenNodes walk the rest
 * recursively. The walk consumes the shared edge list, removing each edge as it is expanded so
 * that later lookups no longer find it. Node details come from the transport map first, then the
 * ticket map, then the edge's serialized additional data; in that last case the node is marked
 * REMOVED.
 */
package com.garravan.irt.devops.transportsoverview.domain;

import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.devops.transportsoverview.TransportHistoryEdge;
import com.garravan.irt.common.model.devops.transportsoverview.TransportWithTicketAndLandscapeInformation;
import com.garravan.irt.devops.transportsoverview.dto.TicketToTransportNode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A second call of createTicketToTransportNodeWithSuccessorsLinks works only on the edges the
 * first call left behind, since that call removes edges from the list and writes next-ticket
 * groups into the edges.
 */
public class TicketToTransportNodeCreator {

    private static final Logger log = LoggerFactory.getLogger(TicketToTransportNodeCreator.class);

    /**
     * Edge list taken from the constructor as the same object, not a copy. The traversal removes
     * each edge it expands, so the caller's list shrinks and must be modifiable. Its first edge
     * decides the root ticket.
     */
    private List<TransportHistoryEdge> transportHistoryEdges;
    /**
     * Transport details keyed by transport id. A hit here supplies a node's fields, imported date
     * and path segment.
     */
    private Map<String, TransportWithTicketAndLandscapeInformation> transportsWithTicketAndLandscapeInformation;
    /**
     * Ticket objects keyed by ticket id, consulted for target nodes whose transport has no entry
     * in the transport map.
     */
    private Map<String, Ticket> ticketIdToTicketObj;
    /**
     * Created with default settings in the constructor and used to copy the matching properties of
     * a transport entry onto a node.
     */
    private ModelMapper transportsWithTicketAndLandscapeInformationMapper;

    /**
     * Stores the given references as they are; none of the inputs are copied or checked for null.
     */
    public TicketToTransportNodeCreator(List<TransportHistoryEdge> transportHistoryEdges,
                                        Map<String, TransportWithTicketAndLandscapeInformation> transportsWithTicketAndLandscapeInformation,
                                        Map<String, Ticket> ticketIdToTicketObj) {
        this.transportHistoryEdges = transportHistoryEdges;
        this.transportsWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation;
        this.transportsWithTicketAndLandscapeInformationMapper = new ModelMapper();
        this.ticketIdToTicketObj = ticketIdToTicketObj;
    }

    /**
     * Builds one top-level node per root edge, in getRootEdges order, and hangs every reachable
     * successor under them. Example: edges (t1,k1)->(t1,k2) and (t1,k2)->(t2,k3) give roots for
     * (t1,k1) and (t1,k2); only the second opens ticket t2, so (t2,k3) ends up in the successor
     * list of the (t1,k2) node.
     */
    public List<TicketToTransportNode> createTicketToTransportNodeWithSuccessorsLinks() {
        List<TicketToTransportNode> ticketToTransportNodesWithSuccessorsLinks = new ArrayList<>();
        // The root ticket is the source ticket of the first edge, so input order matters; an empty
        // edge list throws IndexOutOfBoundsException here.
        String rootTicket = transportHistoryEdges.get(0).getSourceTicketId();
        List<TransportHistoryEdge> rootEdges = getRootEdges();
        log.debug("root edges : {}", rootEdges);
        rootEdges.forEach(rootEdge -> {
            TicketToTransportNode ticketToTransportNodeSource = createSourceNode(rootEdge);
            ticketToTransportNodesWithSuccessorsLinks.add(ticketToTransportNodeSource);
            // initializeBranch runs right after each root node is created, so the edges it
            // consumes are gone before the next root edge is handled.
            initializeBranch(rootEdge, ticketToTransportNodeSource, rootTicket); });
        return ticketToTransportNodesWithSuccessorsLinks;
    }

    /**
     * Expands one root edge. The edge and any next-ticket edges grouped onto it by getRootEdges
     * each give a target node under the same source node, and all their subtrees collect into one
     * shared successor list.
     */
    private void initializeBranch(TransportHistoryEdge transportHistoryEdge,
                                  TicketToTransportNode ticketToTransportNodeSource,
                                  String rootTicket) {
        // Source-only edges, such as those made by createEdgeWithOnlySourceNode, stop here and
        // leave the root node without successors.
        if (checkIfTargetNodeIsEmpty(transportHistoryEdge)) {
            return;
        }
        List<TicketToTransportNode> nextTicketAndVerticalSuccessorNodes = new ArrayList<>();
        List<TransportHistoryEdge> edgesFromRoot = new ArrayList<>();
        edgesFromRoot.add(transportHistoryEdge);
        if (Optional.ofNullable(transportHistoryEdge.getNextTicketCreationEdges()).isPresent()) {
            edgesFromRoot.addAll(transportHistoryEdge.getNextTicketCreationEdges());
        }
        // The group is taken out of the shared list first so that createNextLevelOfNodes and
        // traverseChildrenNodes cannot find and expand these edges a second time.
        transportHistoryEdges.removeAll(edgesFromRoot);
        edgesFromRoot.forEach(rootEdge -> {
            TicketToTransportNode ticketToTransportNodeTarget = createTargetNode(rootEdge, ticketToTransportNodeSource);
            // The test reads the target ticket of the branch edge passed in, not of the edge in
            // this iteration, so the whole group either descends or none of it does.
            if (!rootTicket.equals(transportHistoryEdge.getTargetTicketId())) {
                createNextLevelOfNodes(ticketToTransportNodeSource, ticketToTransportNodeTarget, nextTicketAndVerticalSuccessorNodes); }
        }); }

    /**
     * True only when both target ids are null or empty; an edge with just one of them still gets a
     * target node.
     */
    private boolean checkIfTargetNodeIsEmpty(TransportHistoryEdge transportHistoryEdge) {
        return StringUtils.isEmpty(transportHistoryEdge.getTargetTicketId()) && StringUtils.isEmpty(transportHistoryEdge.getTargetTransportId()); }

    /**
     * Fills a root node from the transport map when its source transport is there, otherwise from
     * the edge's serialized additional data. With neither, the node carries only its ids and no
     * full path.
     */
    private TicketToTransportNode createSourceNode(TransportHistoryEdge rootEdge) {
        TicketToTransportId ticketToTransportIdSource = TicketToTransportId.builder()
            .transportId(rootEdge.getSourceTransportId())
            .ticketId(rootEdge.getSourceTicketId())
            .build();
        TicketToTransportNode ticketToTransportNodeSource = TicketToTransportNode.builder()
            .ticketToTransportId(ticketToTransportIdSource)
            .build();
        // The imported date is taken from the entry's additional data, and then ModelMapper copies
        // the other matching fields onto the node.
        if (Optional.ofNullable(transportsWithTicketAndLandscapeInformation.get(ticketToTransportNodeSource.getTicketToTransportId().getTransportId())).isPresent()) {
            TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation.get(ticketToTransportNodeSource.getTicketToTransportId().getTransportId());
            ticketToTransportNodeSource.setImportedDate(transportWithTicketAndLandscapeInformation.getAdditionalData());
            transportsWithTicketAndLandscapeInformationMapper.map(transportWithTicketAndLandscapeInformation, ticketToTransportNodeSource);
            // A root node's path is one segment, e.g. technical ticket A and technical transport 1
            // give "[A,1]"; descendants append to it.
            ticketToTransportNodeSource.setFullPath(buildFullPathFromSourceNode(ticketToTransportNodeSource).toString());
        } else if (StringUtils.isNotEmpty(rootEdge.getAdditionalData())) {
            // A transport that is absent from the map but recorded in the edge's additional data
            // is shown as REMOVED, using the stored snapshot of its ids and landscape.
            TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(rootEdge.getAdditionalData());
            ticketToTransportNodeSource.setStatus("REMOVED");
            // Without a stored entry for this transport, the node keeps only its ids and the
            // REMOVED status, with no path.
            if (!Optional.ofNullable(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdSource.getTransportId())).isPresent()) {
                return ticketToTransportNodeSource;
            }
            ticketToTransportNodeSource.setTechnicalTransportId(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdSource.getTransportId()).getTechnicalTransportId());
            ticketToTransportNodeSource.setTechnicalTicketId(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdSource.getTransportId()).getTechnicalTicketId());
            ticketToTransportNodeSource.setLandscapeName(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdSource.getTransportId()).getLandscapeName());
            ticketToTransportNodeSource.setFullPath(buildFullPathFromSourceNodeWhenTransportIsMissing(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdSource.getTransportId())).toString());
        }
        return ticketToTransportNodeSource;
    }

    /**
     * Builds the node an edge leads to, with its path extended from the given parent node's path.
     * Lookup order is transport map, then ticket map, then the edge's additional data. The first
     * two branches and the no-data case share the path step at the end, while the additional-data
     * branch returns early with its own path.
     */
    private TicketToTransportNode createTargetNode(TransportHistoryEdge transportHistoryEdge, TicketToTransportNode ticketToTransportNodeSource) {
        // An empty target transport becomes this placeholder, which is then used as the map key
        // and shown as the node's transport id and in its path.
        String targetTransportId = StringUtils.isNotEmpty(transportHistoryEdge.getTargetTransportId()) ? transportHistoryEdge.getTargetTransportId() : "Transport not yet created";
        TicketToTransportId ticketToTransportIdTarget = TicketToTransportId.builder()
            .transportId(targetTransportId)
            .ticketId(transportHistoryEdge.getTargetTicketId())
            .build();
        TicketToTransportNode ticketToTransportNodeTarget = TicketToTransportNode.builder()
            .ticketToTransportId(ticketToTransportIdTarget)
            .build();
        if (Optional.ofNullable(transportsWithTicketAndLandscapeInformation.get(ticketToTransportNodeTarget.getTicketToTransportId().getTransportId())).isPresent()) {
            TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation.get(ticketToTransportNodeTarget.getTicketToTransportId().getTransportId());
            ticketToTransportNodeTarget.setImportedDate(transportWithTicketAndLandscapeInformation.getAdditionalData());
            transportsWithTicketAndLandscapeInformationMapper.map(transportWithTicketAndLandscapeInformation, ticketToTransportNodeTarget);
        } else if (Optional.ofNullable(ticketIdToTicketObj.get(ticketToTransportNodeTarget.getTicketToTransportId().getTicketId())).isPresent()) {
            ticketToTransportNodeTarget.setTechnicalTransportId(targetTransportId);
            ticketToTransportNodeTarget.setTechnicalTicketId(ticketIdToTicketObj.get(ticketToTransportNodeTarget.getTicketToTransportId().getTicketId()).getTechnicalTicketId());
        } else if (StringUtils.isNotEmpty(transportHistoryEdge.getAdditionalData())) {
            TransportHistoryEdge.AdditionalData additionalData = TransportHistoryEdge.deserializeAdditionalData(transportHistoryEdge.getAdditionalData());
            ticketToTransportNodeTarget.setStatus("REMOVED");
            if (!Optional.ofNullable(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdTarget.getTransportId())).isPresent()) {
                // fall back to the entry stored for a transport that was never created
                TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get("notCreatedTransport");
                if (Optional.ofNullable(transportWithTicketAndLandscapeInformation).isPresent()) {
                    ticketToTransportNodeTarget.setTechnicalTransportId(targetTransportId);
                    ticketToTransportNodeTarget.setTechnicalTicketId(transportWithTicketAndLandscapeInformation.getTechnicalTicketId());
                    // The stored entry is given the node's transport id, so the path segment built
                    // from it on the next line shows that id rather than the stored one; this
                    // changes the object inside the deserialized data.
                    transportWithTicketAndLandscapeInformation.setTechnicalTransportId(targetTransportId);
                    ticketToTransportNodeTarget.setFullPath(appendNodeToFullPathWhenTransportIsMissing(ticketToTransportNodeSource.getFullPath(), additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get("notCreatedTransport")).toString());
                }
                // Returns even when no fallback entry exists, leaving the node with its ids and
                // REMOVED status but no path.
                return ticketToTransportNodeTarget;
            }
            ticketToTransportNodeTarget.setTechnicalTransportId(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdTarget.getTransportId()).getTechnicalTransportId());
            ticketToTransportNodeTarget.setTechnicalTicketId(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdTarget.getTransportId()).getTechnicalTicketId());
            ticketToTransportNodeTarget.setLandscapeName(additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdTarget.getTransportId()).getLandscapeName());
            ticketToTransportNodeTarget.setFullPath(appendNodeToFullPathWhenTransportIsMissing(ticketToTransportNodeSource.getFullPath(), additionalData.getTransportIdToTransportWithTicketAndLandscapeInformation().get(ticketToTransportIdTarget.getTransportId())).toString());
            return ticketToTransportNodeTarget;
        }
        // Reached by the transport-map and ticket-map branches and when the edge has no additional
        // data. In that last case appendNodeToFullPath finds neither map entry, and the path
        // becomes empty.
        ticketToTransportNodeTarget.setFullPath(appendNodeToFullPath(ticketToTransportNodeSource.getFullPath(), ticketToTransportNodeTarget).toString());
        return ticketToTransportNodeTarget;
    }

    /**
     * Looks the node's transport up in the map again and renders it as
     * "[technicalTicketId,technicalTransportId]", or returns an empty builder when the transport
     * is unknown.
     */
    private StringBuilder buildFullPathFromSourceNode(TicketToTransportNode ticketToTransportNode) {
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation.get(ticketToTransportNode.getTicketToTransportId().getTransportId());
        StringBuilder fullPathBuilder = new StringBuilder();
        if (!Optional.ofNullable(transportWithTicketAndLandscapeInformation).isPresent()) {
            return fullPathBuilder;
        }
        fullPathBuilder.append("[").append(transportWithTicketAndLandscapeInformation.getTechnicalTicketId()).append(",").append(transportWithTicketAndLandscapeInformation.getTechnicalTransportId()).append("]");
        return fullPathBuilder;
    }

    /**
     * Uses the same segment format as buildFullPathFromSourceNode, but reads an entry from the
     * edge's additional data; null gives an empty builder.
     */
    private StringBuilder buildFullPathFromSourceNodeWhenTransportIsMissing(TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation) {
        StringBuilder fullPathBuilder = new StringBuilder();
        if (!Optional.ofNullable(transportWithTicketAndLandscapeInformation).isPresent()) {
            return fullPathBuilder;
        }
        fullPathBuilder.append("[").append(transportWithTicketAndLandscapeInformation.getTechnicalTicketId()).append(",").append(transportWithTicketAndLandscapeInformation.getTechnicalTransportId()).append("]");
        return fullPathBuilder;
    }

    /**
     * Appends "=>" and a segment from a stored entry to the parent's path, e.g. "[A,1]" and an
     * entry with B and 2 give "[A,1]=>[B,2]". The entry must not be null; both callers check it
     * first.
     */
    private StringBuilder appendNodeToFullPathWhenTransportIsMissing(String previousNodeFullPath, TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation) {
        StringBuilder fullPathBuilder = new StringBuilder();
        fullPathBuilder.append(previousNodeFullPath);
        fullPathBuilder.append("=>");
        fullPathBuilder.append("[").append(transportWithTicketAndLandscapeInformation.getTechnicalTicketId()).append(",").append(transportWithTicketAndLandscapeInformation.getTechnicalTransportId()).append("]");
        return fullPathBuilder;
    }

    /**
     * Appends the target's segment to the parent's path. The segment comes from the transport map
     * when the transport is known, and otherwise from the ticket's technical id plus the node's
     * own transport id, which may be the placeholder. With neither, only a debug line is written
     * and the result is empty, so the node loses the parent's prefix too.
     */
    private StringBuilder appendNodeToFullPath(String previousNodeFullPath, TicketToTransportNode ticketToTransportNode) {
        StringBuilder fullPathBuilder = new StringBuilder();
        TransportWithTicketAndLandscapeInformation transportWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation.get(ticketToTransportNode.getTicketToTransportId().getTransportId());
        if (!Optional.ofNullable(transportWithTicketAndLandscapeInformation).isPresent()) {
            if (Optional.ofNullable(ticketIdToTicketObj.get(ticketToTransportNode.getTicketToTransportId().getTicketId())).isPresent() && !StringUtils.isEmpty(ticketIdToTicketObj.get(ticketToTransportNode.getTicketToTransportId().getTicketId()).getTechnicalTicketId())) {
                fullPathBuilder.append(previousNodeFullPath);
                fullPathBuilder.append("=>");
                fullPathBuilder.append("[").append(ticketIdToTicketObj.get(ticketToTransportNode.getTicketToTransportId().getTicketId()).getTechnicalTicketId()).append(",").append(ticketToTransportNode.getTicketToTransportId().getTransportId()).append("]");
                return fullPathBuilder;
            }
            log.debug("There is no transport or ticket information for the targetNode : {} ", ticketToTransportNode.getTicketToTransportId());
            return fullPathBuilder;
        }
        fullPathBuilder.append(previousNodeFullPath);
        fullPathBuilder.append("=>");
        fullPathBuilder.append("[").append(transportWithTicketAndLandscapeInformation.getTechnicalTicketId()).append(",").append(transportWithTicketAndLandscapeInformation.getTechnicalTransportId()).append("]");
        return fullPathBuilder;
    }

    /**
     * Chooses the edges that start top-level nodes, looking only at edges whose source ticket is
     * the root ticket. An edge moving to another ticket is grouped with the other edges from the
     * same source transport that also leave the root ticket. A same-ticket edge becomes a root
     * once per source transport, and where the root ticket's chain ends, a source-only edge is
     * added so that its last transport appears as a root too.
     */
    private List<TransportHistoryEdge> getRootEdges() {
        String rootTicket = transportHistoryEdges.get(0).getSourceTicketId();
        List<TransportHistoryEdge> rootEdges = new ArrayList<>();
        List<TransportHistoryEdge> edgesWithRootTicket = transportHistoryEdges
            .stream()
            .filter(transportHistoryEdge -> transportHistoryEdge.getSourceTicketId().equals(rootTicket))
            .collect(Collectors.toList());
        List<TransportHistoryEdge> alreadyPlacedEdges = new ArrayList<>();
        // A root ticket with a single edge takes the shorter path in handleSingleRowHistory.
        if (edgesWithRootTicket.size() == 1) {
            return handleSingleRowHistory(edgesWithRootTicket, rootTicket); }
        edgesWithRootTicket
            .forEach(transportHistoryEdge -> {
                // Edges already grouped under an earlier edge are skipped so they are not listed
                // as roots twice.
                if (alreadyPlacedEdges.contains(transportHistoryEdge)) {
                    return; }
                // A null target ticket counts as a transition away from the root ticket.
                if (!rootTicket.equals(transportHistoryEdge.getTargetTicketId())) {
                    handleRootEdgeWithDifferentTicketTransition(edgesWithRootTicket, transportHistoryEdge, rootTicket, alreadyPlacedEdges, rootEdges);
                    return; }
                // For a same-ticket edge, this looks for a sibling from the same source transport
                // that opens another ticket and is not yet placed.
                Optional<TransportHistoryEdge> transportHistoryEdgeWithSameSourceAndDifferentTargetTicket = edgesWithRootTicket
                    .stream()
                    .filter(edgeWithRootTicket -> !edgeWithRootTicket.equals(transportHistoryEdge))
                    .filter(edgeWithRootTicket -> !alreadyPlacedEdges.contains(edgeWithRootTicket))
                    .filter(edgeWithRootTicket -> edgeWithRootTicket.getSourceTransportId().equals(transportHistoryEdge.getSourceTransportId()) && edgeWithRootTicket.getSourceTicketId().equals(transportHistoryEdge.getSourceTicketId()) && !transportHistoryEdge.getTargetTicketId().equals(edgeWithRootTicket.getTargetTicketId()))
                    .findFirst();
                // The sibling stands in for this source transport as the root edge and carries the
                // ticket-opening group. The same-ticket edge itself is not added, and its target
                // gets a source-only root only if no unplaced edge starts there.
                if (transportHistoryEdgeWithSameSourceAndDifferentTargetTicket.isPresent()) {
                    handleRootEdgeWithDifferentTicketTransition(edgesWithRootTicket, transportHistoryEdgeWithSameSourceAndDifferentTargetTicket.get(), rootTicket, alreadyPlacedEdges, rootEdges);
                    Optional<TransportHistoryEdge> transportHistoryEdgeWithSameSourceAsTarget = edgesWithRootTicket
                        .stream()
                        .filter(edgeWithRootTicket -> !edgeWithRootTicket.equals(transportHistoryEdge))
                        .filter(edgeWithRootTicket -> !alreadyPlacedEdges.contains(edgeWithRootTicket))
                        .filter(edgeWithRootTicket -> edgeWithRootTicket.getSourceTransportId().equals(transportHistoryEdge.getTargetTransportId()) && edgeWithRootTicket.getSourceTicketId().equals(transportHistoryEdge.getTargetTicketId()))
                        .findFirst();
                    if (!transportHistoryEdgeWithSameSourceAsTarget.isPresent()) {
                        rootEdges.add(createEdgeWithOnlySourceNode(transportHistoryEdge)); }
                    return; }
                // One root per source transport: a later same-ticket edge from a source that is
                // already listed is not added again.
                if (rootEdges.stream().noneMatch(rootEdge -> rootEdge.getSourceTransportId().equals(transportHistoryEdge.getSourceTransportId()) && rootEdge.getSourceTicketId().equals(transportHistoryEdge.getSourceTicketId()))) {
                    rootEdges.add(transportHistoryEdge); }
                // Searches all edges of the root ticket, placed or not, for one that starts at
                // this edge's target. If none exists, that target ends the chain and becomes its
                // own source-only root.
                Optional<TransportHistoryEdge> rootEdgeWithPreviousTargetAsSource = edgesWithRootTicket
                    .stream()
                    .filter(innerTransportHistoryEdge -> innerTransportHistoryEdge.getSourceTransportId().equals(transportHistoryEdge.getTargetTransportId()) && innerTransportHistoryEdge.getSourceTicketId().equals(transportHistoryEdge.getTargetTicketId()))
                    .findFirst();
                if (!rootEdgeWithPreviousTargetAsSource.isPresent()) {
                    rootEdges.add(createEdgeWithOnlySourceNode(transportHistoryEdge)); }
            });
        return rootEdges;
    }

    /**
     * Groups the given edge with the other root-ticket edges that share its source ticket and
     * transport and whose target ticket differs from the root. It stores them on the edge as its
     * next-ticket edges, marks all of them placed and lists the edge as a root. The edge is
     * changed in place, and an empty group is stored as an empty list.
     */
    private void handleRootEdgeWithDifferentTicketTransition(List<TransportHistoryEdge> edgesWithRootTicket,
                                                             TransportHistoryEdge transportHistoryEdge,
                                                             String rootTicket,
                                                             List<TransportHistoryEdge> alreadyPlacedEdges,
                                                             List<TransportHistoryEdge> rootEdges) {
        List<TransportHistoryEdge> nextLevelEdges = edgesWithRootTicket
            .stream()
            .filter(rootEdge -> !rootEdge.equals(transportHistoryEdge))
            .filter(rootEdge -> rootEdge.getSourceTicketId().equals(transportHistoryEdge.getSourceTicketId()) && rootEdge.getSourceTransportId().equals(transportHistoryEdge.getSourceTransportId()) && !rootTicket.equals(rootEdge.getTargetTicketId()))
            .collect(Collectors.toList());
        transportHistoryEdge.setNextTicketCreationEdges(nextLevelEdges);
        alreadyPlacedEdges.addAll(nextLevelEdges);
        alreadyPlacedEdges.add(transportHistoryEdge);
        rootEdges.add(transportHistoryEdge);
    }

    /**
     * Handles a root ticket with one edge. With no target ticket, or a target in another ticket,
     * the edge is returned alone; with a same-ticket target, a source-only edge for that target is
     * appended, giving two root nodes.
     */
    private List<TransportHistoryEdge> handleSingleRowHistory(List<TransportHistoryEdge> edgesWithRootTicket,
                                                              String rootTicket) {
        if (!Optional.ofNullable(edgesWithRootTicket.get(0).getTargetTicketId()).isPresent()) {
            return edgesWithRootTicket;
        }
        if (edgesWithRootTicket.get(0).getTargetTicketId().equals(rootTicket)) {
            edgesWithRootTicket.add(createEdgeWithOnlySourceNode(edgesWithRootTicket.get(0))); }
        return edgesWithRootTicket;
    }

    /**
     * Builds an edge whose source is the given edge's target and whose target ids are unset, so
     * checkIfTargetNodeIsEmpty ends initializeBranch at once and the node shows only that
     * transport.
     */
    private TransportHistoryEdge createEdgeWithOnlySourceNode(TransportHistoryEdge transportHistoryEdge) {
        return TransportHistoryEdge.builder()
            .sourceTransportId(transportHistoryEdge.getTargetTransportId())
            .sourceTicketId(transportHistoryEdge.getTargetTicketId())
            .build();
    }

    /**
     * Places a target node that starts a new ticket under its parent, then follows the edges
     * leaving it. A following edge in the same ticket yields a node added to the same list, with
     * its path built on the parent's path, and traverseChildrenNodes continues that chain. An edge
     * to yet another ticket starts a nested level whose parent is the target node. Example: parent
     * (A,1) with edges (A,1)->(B,2), (B,2)->(B,3) and (B,3)->(C,4) gives the parent the list
     * (B,2),(B,3), and gives (B,3) the list (C,4).
     */
    private void createNextLevelOfNodes(TicketToTransportNode ticketToTransportNodeSource, TicketToTransportNode ticketToTransportNodeTarget, List<TicketToTransportNode> nextTicketAndVerticalSuccessorNodes) {
        String ticketId = ticketToTransportNodeTarget.getTicketToTransportId().getTicketId();
        log.debug("Horizontal recursion starts with ticket {} and transport {} from parent {} ", ticketToTransportNodeTarget.getTechnicalTicketId(), ticketToTransportNodeTarget.getTechnicalTransportId(), ticketToTransportNodeSource.getTechnicalTransportId());
        nextTicketAndVerticalSuccessorNodes.add(ticketToTransportNodeTarget);
        List<TransportHistoryEdge> transportHistoryEdgesWithPreviousTargetNodeAsSource = transportHistoryEdges.stream()
            .filter(transportHistoryEdge -> transportHistoryEdge.getSourceTicketId().equals(ticketToTransportNodeTarget.getTicketToTransportId().getTicketId()) && transportHistoryEdge.getSourceTransportId().equals(ticketToTransportNodeTarget.getTicketToTransportId().getTransportId()))
            .collect(Collectors.toList());
        transportHistoryEdgesWithPreviousTargetNodeAsSource.forEach(transportHistoryEdgeWithPreviousTargetNodeAsSource -> {
            // Each edge is removed before a node is built from it, so deeper lookups in the shared
            // list no longer see it.
            transportHistoryEdges.remove(transportHistoryEdgeWithPreviousTargetNodeAsSource);
            if (ticketId.equals(transportHistoryEdgeWithPreviousTargetNodeAsSource.getTargetTicketId())) {
                TicketToTransportNode nextTicketToTransportNode = createTargetNode(transportHistoryEdgeWithPreviousTargetNodeAsSource, ticketToTransportNodeSource);
                nextTicketAndVerticalSuccessorNodes.add(nextTicketToTransportNode);
                traverseChildrenNodes(ticketToTransportNodeSource, nextTicketAndVerticalSuccessorNodes, nextTicketToTransportNode);
                return; }
            // The successor list is created lazily; the recursive call fills it and then stores it
            // on the target again.
            if (!Optional.ofNullable(ticketToTransportNodeTarget.getNextTicketAndVerticalSuccessorNodes()).isPresent()) {
                ticketToTransportNodeTarget.setNextTicketAndVerticalSuccessorNodes(new ArrayList<>());
            }
            TicketToTransportNode nextTicketToTransportNode = createTargetNode(transportHistoryEdgeWithPreviousTargetNodeAsSource, ticketToTransportNodeTarget);
            createNextLevelOfNodes(ticketToTransportNodeTarget, nextTicketToTransportNode, ticketToTransportNodeTarget.getNextTicketAndVerticalSuccessorNodes());
        });
        // When initializeBranch passes one list for several grouped edges, each call stores that
        // same list object, so all their nodes end up under the one source node.
        ticketToTransportNodeSource.setNextTicketAndVerticalSuccessorNodes(nextTicketAndVerticalSuccessorNodes);
    }

    /**
     * Follows a same-ticket chain. Each edge that stays in the ticket adds a sibling to the
     * parent's list, with its path built on the parent's path, and recursion goes on from that
     * node. An edge to another ticket starts a nested level under the current chain node through
     * createNextLevelOfNodes.
     */
    private void traverseChildrenNodes(TicketToTransportNode ticketToTransportNodeSource,
                                       List<TicketToTransportNode> nextTicketAndVerticalSuccessorNodes,
                                       TicketToTransportNode previousTargetNode) {
        log.debug("Vertical recursion for parent {} ,ancestors {} and target {}", ticketToTransportNodeSource, nextTicketAndVerticalSuccessorNodes, previousTargetNode);
        List<TransportHistoryEdge> transportHistoryEdgesWithPreviousTargetNodeAsSource = transportHistoryEdges.stream()
            .filter(transportHistoryEdge -> transportHistoryEdge.getSourceTicketId().equals(previousTargetNode.getTicketToTransportId().getTicketId()) && transportHistoryEdge.getSourceTransportId().equals(previousTargetNode.getTicketToTransportId().getTransportId()))
            .collect(Collectors.toList());
        transportHistoryEdgesWithPreviousTargetNodeAsSource.forEach(transportHistoryEdgeWithPreviousTargetNodeAsSource -> {
            // Removed before use, as in createNextLevelOfNodes, so no deeper lookup can pick it up
            // again.
            transportHistoryEdges.remove(transportHistoryEdgeWithPreviousTargetNodeAsSource);
            if (!previousTargetNode.getTicketToTransportId().getTicketId().equals(transportHistoryEdgeWithPreviousTargetNodeAsSource.getTargetTicketId())) {
                TicketToTransportNode nextTicketToTransportNode = createTargetNode(transportHistoryEdgeWithPreviousTargetNodeAsSource, previousTargetNode);
                if (!Optional.ofNullable(previousTargetNode.getNextTicketAndVerticalSuccessorNodes()).isPresent()) {
                    previousTargetNode.setNextTicketAndVerticalSuccessorNodes(new ArrayList<>());
                }
                createNextLevelOfNodes(previousTargetNode, nextTicketToTransportNode, previousTargetNode.getNextTicketAndVerticalSuccessorNodes());
                return; }
            TicketToTransportNode nextTicketToTransportNode = createTargetNode(transportHistoryEdgeWithPreviousTargetNodeAsSource, ticketToTransportNodeSource);
            nextTicketAndVerticalSuccessorNodes.add(nextTicketToTransportNode);
            traverseChildrenNodes(ticketToTransportNodeSource, nextTicketAndVerticalSuccessorNodes, nextTicketToTransportNode);
        });
    }

    /**
     * Returns the live list, which after a build holds only the edges the traversal never reached.
     */
    public List<TransportHistoryEdge> getTransportHistoryEdges() {
        return transportHistoryEdges;
    }

    public Map<String, TransportWithTicketAndLandscapeInformation> getTransportsWithTicketAndLandscapeInformation() {
        return transportsWithTicketAndLandscapeInformation;
    }

    public Map<String, Ticket> getTicketIdToTicketObj() {
        return ticketIdToTicketObj;
    }

    public ModelMapper getTransportsWithTicketAndLandscapeInformationMapper() {
        return transportsWithTicketAndLandscapeInformationMapper;
    }

    /**
     * Replaces the edge list for a later build; the new list is also changed in place, and its
     * first edge sets the root ticket.
     */
    public void setTransportHistoryEdges(final List<TransportHistoryEdge> transportHistoryEdges) {
        this.transportHistoryEdges = transportHistoryEdges;
    }

    public void setTransportsWithTicketAndLandscapeInformation(final Map<String, TransportWithTicketAndLandscapeInformation> transportsWithTicketAndLandscapeInformation) {
        this.transportsWithTicketAndLandscapeInformation = transportsWithTicketAndLandscapeInformation;
    }

    public void setTicketIdToTicketObj(final Map<String, Ticket> ticketIdToTicketObj) {
        this.ticketIdToTicketObj = ticketIdToTicketObj;
    }

    public void setTransportsWithTicketAndLandscapeInformationMapper(final ModelMapper transportsWithTicketAndLandscapeInformationMapper) {
        this.transportsWithTicketAndLandscapeInformationMapper = transportsWithTicketAndLandscapeInformationMapper;
    }
}
