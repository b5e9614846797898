/*
 * Lists the three transitions that an item of a batch resolve request can name.
 */
package com.garravan.irt.devops.ticket.dto;

public enum TicketTransition {
    RESOLVE, TO_DEVELOPMENT, CANCEL
}
