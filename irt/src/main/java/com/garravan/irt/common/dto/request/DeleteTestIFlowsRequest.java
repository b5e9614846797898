/*
 * Names an agent and the integration objects whose test integration flows are to be deleted.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class DeleteTestIFlowsRequest {

    private String agentId;

    private List<String> integrationObjectIds;
}
