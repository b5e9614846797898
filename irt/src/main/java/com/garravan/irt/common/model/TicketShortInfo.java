/*
 * A compact view of a ticket with its id, name, type, status and technical ticket id.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@ToString
public class TicketShortInfo extends GeneralShortInfo {
    private TicketType ticketType;
    private TicketStatus status;
    private String technicalTicketId;

    /**
     * Copies from a full Ticket. The ticket must not be null, and the id and name go to the
     * GeneralShortInfo constructor.
     */
    public TicketShortInfo(Ticket ticket) {
        super(ticket.getId(), ticket.getName());
        this.ticketType = ticket.getTicketType();
        this.status = ticket.getStatus();
        this.technicalTicketId = ticket.getTechnicalTicketId();
    }
}
