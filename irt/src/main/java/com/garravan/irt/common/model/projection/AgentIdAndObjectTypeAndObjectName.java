package com.garravan.irt.common.model.projection;

import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Identifies a tracked object by agent, type and name, e.g. as a key of maps (the agent may be
 * null when the key is used within one agent).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AgentIdAndObjectTypeAndObjectName {

    private String agentId;

    private TrackedObjectType objectType;

    private String objectName;
}
