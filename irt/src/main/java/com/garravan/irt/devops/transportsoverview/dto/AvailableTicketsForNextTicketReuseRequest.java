/*
 * Carries the landscape, current ticket and current transport IDs used to ask which tickets a
 * transport may reuse next.
 */
package com.garravan.irt.devops.transportsoverview.dto;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Builder
@Getter
@Setter
@ToString
public class AvailableTicketsForNextTicketReuseRequest {

    private String landscapeId;
    private String currentTicketId;
    private String currentTransportId;

}
