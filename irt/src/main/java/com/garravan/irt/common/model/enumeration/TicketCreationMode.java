/*
 * Chooses between one ticket per scenario and one for all.
 */
package com.garravan.irt.common.model.enumeration;

public enum TicketCreationMode {
    TICKET_PER_SCENARIO,
    ALL_SCENARIOS_IN_ONE_TICKET
}
