/*
 * Turns an agent into connection properties by delegating directly to ConnectionPropertiesUtils,
 * with no further logic.
 */
package com.garravan.irt.common.integration;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.util.ConnectionPropertiesUtils;

public class CommonClientHelper {

    public static ConnectionProperties transformToConnectionProperties(Agent agent) {
        return ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
    }

}
