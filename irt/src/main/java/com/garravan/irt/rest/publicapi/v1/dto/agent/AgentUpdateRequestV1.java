/*
 * Update request for an agent: the creation request's fields plus a required id, convertible into
 * an Agent whose additional data is serialized.
 */
package com.garravan.irt.rest.publicapi.v1.dto.agent;

import com.garravan.irt.common.model.Agent;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class AgentUpdateRequestV1 extends AgentCreationRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    /**
     * Maps first, then calls serializeAdditionalData. The order matters because the mapper
     * attaches only the deserialized form.
     */
    @Override
    public Agent convertToAgent() {
        Agent agent = AgentStructMapperV1.INSTANCE.agentUpdateRequestV1ToAgent(this);
        agent.serializeAdditionalData();
        return agent;
    }
}
