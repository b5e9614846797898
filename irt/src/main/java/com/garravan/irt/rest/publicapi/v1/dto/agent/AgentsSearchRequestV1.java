/*
 * Request body for searching agents, turned into an AgentSearchCriteria scoped to an organization
 * the caller supplies. Nullable fields drop their filter, while the two primitive flags always
 * take a value.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.enumeration.Platform;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class AgentsSearchRequestV1 {

    @Schema(description = "Platform type", allowableValues = "PRO, CPI", example = "PRO")
    private List<Platform> platforms;

    /**
     * Boolean rather than boolean, so null can mean no filter on virtual, while true or false
     * restricts the result.
     */
    @Schema(description = "Search only virtual agents")
    private Boolean virtual;

    @Schema(description = "List of agent ids")
    private List<String> agentIds;

    @Schema(description = "List of agent system ids")
    private List<String> agentSystemIds;

    @Schema(description = "Agent host")
    private String host;

    @Schema(description = "If true, decentral adapter engines will be included. If false, they will be ignored")
    private boolean includeDecentralAdapterEngines;

    /**
     * Defaults to true, so a request that omits this flag still includes such agents;
     * includeDecentralAdapterEngines defaults to false instead.
     */
    @Schema(description = "If true, agents with a flag securedTestSystem=false will be included. If false, they will be ignored")
    private boolean includeNotSecuredAgents = true;

    public AgentSearchCriteria toAgentSearchCriteria(String organizationId) {
        // Arguments are positional and must stay in the order of the AgentSearchCriteria
        // constructor. organizationId comes from the caller, not from the request body.
        return new AgentSearchCriteria(organizationId, platforms, virtual, agentIds, agentSystemIds, host, includeDecentralAdapterEngines, includeNotSecuredAgents);
    }
}
