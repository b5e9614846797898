package com.garravan.irt.util;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.irt.common.model.Agent;

/**
 * Builds the connection properties of the integration clients from an agent, with the stored
 * password decrypted.
 */
public final class ConnectionPropertiesUtils {

    private ConnectionPropertiesUtils() {
    }

    /**
     * The agent's host, port, protocol and user with its password.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgent(Agent agent) {
        return new ConnectionProperties(
            agent.getUsername(),
            IrtCipher.decrypt(agent.getPassword()),
            agent.getHost(),
            agent.getPort() != null ? String.valueOf(agent.getPort()) : null,
            agent.getProtocol() != null ? agent.getProtocol().name() : null
        );
    }

    /**
     * On Cloud Foundry the runtime is reached with the OAuth client of the agent (client id and
     * secret in place of user and password); on Neo with the agent's user.
     */
    public static ConnectionProperties extractConnectionPropertiesFromAgentUsingPlatformType(Agent agent) {
        ConnectionProperties connectionProperties = extractConnectionPropertiesFromAgent(agent);
        Agent.AdditionalData additionalData = agent.getDeserializedAdditionalData();
        if (Agent.CloudPlatformType.CLOUD_FOUNDRY.equals(additionalData.getCloudPlatformType())) {
            connectionProperties.setUsername(additionalData.getClientId());
            connectionProperties.setPassword(IrtCipher.decrypt(additionalData.getClientSecret()));
        }
        return connectionProperties;
    }
}
