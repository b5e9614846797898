/*
 * Value pair linking a transport id to a ticket id; Lombok equality compares both fields, so it
 * can serve as a map or set key.
 */
package com.garravan.irt.devops.transportsoverview.domain;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class TicketToTransportId {

    private String transportId;
    private String ticketId;

}
