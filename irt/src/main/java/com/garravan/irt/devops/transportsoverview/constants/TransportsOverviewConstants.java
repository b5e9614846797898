/*
 * Holds shared values for the transports overview: a list of ticket statuses, an integer starting
 * value, and message templates. Templates with %s are meant for String.format and those with {}
 * are SLF4J log placeholders, so each must be used with the matching formatter and argument count.
 */
package com.garravan.irt.devops.transportsoverview.constants;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.google.common.collect.ImmutableList;

public final class TransportsOverviewConstants {

    /**
     * Guava immutable list holding only IN_DEVELOPMENT, so add or remove calls on it throw.
     */
    public static ImmutableList<TicketStatus> TRANSPORT_STATUSES_ALLOWED_FOR_NEXT_TICKET_REUSING = ImmutableList.of(TicketStatus.IN_DEVELOPMENT);

    public static final int relIdInit = 1;
    /**
     * Each %s template takes as many arguments as it has placeholders:
     * LANDSCAPE_IS_NOT_CPI_API_MANAGEMENT_BINARY_LANDSCAPE and
     * PENDING_TRANSITION_FOR_CURRENT_TRANSPORT take two, the others one.
     */
    public static final String TICKET_IS_RELATED_WITH_MORE_THAN_ONE_TRANSPORT = "Ticket %s is related with more than one transports";
    public static final String NO_TICKETS_RELATED_TO_TRANSPORT = "Transport %s is not related with tickets";
    public static final String INVALID_STATUS_MESSAGE = "Transport %s is currently in progress. Please switch to development.";
    public static final String TRANSPORT_IS_RELATED_WITH_MORE_THAN_ONE_TICKET = "Transport %s is related with more than one ticket";
    public static final String LANDSCAPE_IS_NOT_CPI_API_MANAGEMENT_BINARY_LANDSCAPE = "Landscape %s of %s ticket is not CPI/API-mgmt binary landscape";
    public static final String PENDING_TRANSITION_FOR_CURRENT_TRANSPORT = "there is a pending transition for current transport  %s to an other ticket  %s";
    public static final String NEXT_TICKET_NOT_AVAILABLE_FOR_REUSE = "next ticket %s is not available for reuse, please use an other one";
    public static final String TICKET_IS_NOT_AVAILABLE_FOR_TRANSPORTS_OVERVIEW = "Ticket %s is not available for transports overview";
    /**
     * Plain status text, not a format template.
     */
    public static final String STATUS_REMOVED = "REMOVED";
    public static final String PENDING_TRANSITION_OF_TICKET_WITH_EMPTY_TARGET_TRANSPORT = "There is a pending transition with empty target transport for ticket %s";
    /**
     * Log templates in this group each take one argument, except GRAPH_IS_INITIALIZED and
     * FOUND_EMPTY_SOURCE_NODE_DURING_NEXT_TICKET, which take two; EMPTY_TRANSPORT and
     * NOT_CREATED_TRANSPORT have no placeholders.
     */
    public static final String GRAPH_IS_INITIALIZED = "graph is initialized sourceTransportId {}, sourceTicketId {}";
    public static final String NO_TRANSPORTS_HISTORY_AVAILABLE = "there is no transports history available for ticket {}";
    public static final String EDGE_CREATED_WITH_FULLY_INITIALIZED_NODES = "Edge created with fully initialized nodes, transport history edge {}";
    public static final String NO_TICKET_OR_TRANSPORT_INFORMATION = "There is no transport or ticket information for the targetNode : {} ";
    public static final String EMPTY_TRANSPORT = "Transport not yet created";
    public static final String EMPTY_ADDITIONAL_DATA_OF_SOURCE_NODE = "additional data for source node are empty ,transportHistoryEdge {}";
    public static final String EDGE_UPDATED = "edge updated, transport history edge {}";
    public static final String NOT_CREATED_TRANSPORT = "notCreatedTransport";
    public static final String FOUND_EMPTY_SOURCE_NODE_DURING_NEXT_TICKET = "found empty source node during next ticket creation, previous ticketId {}, transportId {}";

}
