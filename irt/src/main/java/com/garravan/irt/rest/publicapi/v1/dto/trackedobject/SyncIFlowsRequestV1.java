/*
 * Carries the list of iflow identifiers for a sync request, with Lombok-made getters, setters and
 * toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.trackedobject;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class SyncIFlowsRequestV1 {

    private List<String> iflowIds;
}
