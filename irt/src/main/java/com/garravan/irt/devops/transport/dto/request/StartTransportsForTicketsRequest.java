/*
 * Request naming the tickets whose transports are to be started, plus the
 * importOnlyIFlowConfiguration flag; Lombok supplies accessors, toString, an empty constructor and
 * a full constructor.
 */
package com.garravan.irt.devops.transport.dto.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@ToString
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class StartTransportsForTicketsRequest {
    private List<String> ticketIds;
    private boolean importOnlyIFlowConfiguration;
}
