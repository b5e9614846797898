package com.garravan.irt.rest.publicapi.v1.dto.agent;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Response body of an agent update: the id of the updated agent.
 */
@AllArgsConstructor
@Getter
@ToString
public class AgentUpdateResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Id of the updated agent")
    private String id;

    public static AgentUpdateResponseV1 create(String id) {
        return new AgentUpdateResponseV1(id);
    }
}
