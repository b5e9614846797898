/*
 * Links a transport id to a ticket id. Equality and hash code use only these two fields and ignore
 * inherited AbstractEntity state.
 */
package com.garravan.irt.common.model.transport;

import com.garravan.irt.common.model.AbstractEntity;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@EqualsAndHashCode(callSuper = false)
@ToString
@Getter
@Setter
public class TransportToTicketLink extends AbstractEntity {

    private String transportId;
    private String ticketId;
}
