/*
 * Asks for scenario mappings to be applied, with the strategy choosing all integration objects of
 * the agent or only the listed ids.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApplyScenarioMappingRequest {
    private Strategy strategy;
    private String agentId;
    private List<String> agentObjectIds;

    public enum Strategy {
        ALL_INTEGRATION_OBJECTS_OF_CHOSEN_AGENT,
        CHOSEN_INTEGRATION_OBJECTS
    }
}
