/*
 * Wraps the list of ticket-to-transport nodes, each with its successor links, returned for the
 * transports overview.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Builder
@Getter
@Setter
public class TransportsOverviewResponse {

    private List<TicketToTransportNode> ticketToTransportNodesWithSuccessorLinks;

}
