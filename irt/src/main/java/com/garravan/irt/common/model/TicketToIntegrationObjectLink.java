/*
 * Lombok entity pairing a ticket id with an integration object id; equality compares both ids.
 */
package com.garravan.irt.common.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public class TicketToIntegrationObjectLink extends AbstractEntity {

    private String ticketId;

    private String intObjectId;
}
