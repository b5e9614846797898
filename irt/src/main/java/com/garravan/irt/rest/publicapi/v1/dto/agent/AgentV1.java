/*
 * Response view of an agent, built from an Agent by the v1 mapper; it carries all of the update
 * request's fields, id included.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;
import lombok.NoArgsConstructor;
import lombok.ToString;

@NoArgsConstructor
@ToString
public class AgentV1 extends AgentUpdateRequestV1 {

    public static AgentV1 createFromAgent(Agent agent) {
        return AgentStructMapperV1.INSTANCE.agentToAgentV1(agent);
    }

}
