/*
 * Returns the tickets offered for reuse, along with a flag that says whether attaching a transport
 * to an existing ticket is enabled.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import com.garravan.irt.common.model.Ticket;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;

import java.util.List;

@Builder
@Getter
@Setter
public class AvailableTicketsForNextTicketReuseResponse {

    private List<Ticket> availableTicketsForReuse;
    private boolean attachTransportToExistingTicketEnabled;

}
