/*
 * One ticket offered for batch resolution, with its transports, a suggested transition and whether
 * it can be resolved; the constructor takes fields in declaration order.
 */
package com.garravan.irt.devops.ticket.dto.response;

import com.garravan.irt.common.model.TicketShortInfo;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class TicketDtoForBatchResolution {

    private TicketShortInfo ticket;
    private List<Transport> transports;
    private TicketTransition suggestedTicketTransition;
    private boolean canBeResolved;
}
