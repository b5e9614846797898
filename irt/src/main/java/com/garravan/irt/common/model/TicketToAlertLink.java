/*
 * An entity that links a ticket to an alert by their two ids.
 */
package com.garravan.irt.common.model;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = false)
@ToString
public class TicketToAlertLink extends AbstractEntity {
    private String ticketId;
    private String alertId;
}
