/*
 * Declares one lookup of an Agent by organization and id; the connection-check flag is a boxed
 * Boolean, so null can be passed.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.Agent;

public interface AgentServiceFacade {

    Agent getById(String organizationId, String id, Boolean checkConnection);
}
