/*
 * Lists the ticket ids to start transports for, with a flag that defaults to false when absent.
 */
package com.garravan.irt.devops.transport.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class StartTransportsForTicketsRequest {

    private List<String> ticketIds;
    private boolean importOnlyIFlowConfiguration;

}
