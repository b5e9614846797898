/*
 * A relation between two tickets, stored as both their ids and optional loaded Ticket objects,
 * with a relation type.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.TicketRelationType;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
public class TicketRelation extends AbstractEntity {
    private String firstTicketId;
    private String secondTicketId;
    private TicketRelationType relationType;

    /**
     * The loaded tickets are left out of toString.
     */
    @ToString.Exclude
    private Ticket firstTicket;
    @ToString.Exclude
    private Ticket secondTicket;
}
