/*
 * Lists pairs of a ticket id and a requested transition; Lombok generates only getters and
 * toString, with no setters or constructor arguments.
 */
package com.garravan.irt.devops.ticket.dto.request;

import com.garravan.irt.devops.ticket.dto.TicketTransition;

import java.util.List;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class ResolveTicketInBatchModeRequest {

    private List<Item> items;

    @Getter
    @ToString
    public static class Item {

        private String ticketId;
        private TicketTransition ticketTransition;
    }
}
