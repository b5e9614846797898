package com.garravan.irt.util;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.ProIntegrationObjectData;

/**
 * The staging and logging options in force for an integrated configuration: the agent's global
 * configuration when the ICO uses it, otherwise the ICO's own options (null when none are stored).
 */
public final class ProIcoOptionsResolver {

    private ProIcoOptionsResolver() {
    }

    public static String resolveStagingOptions(Agent agent, ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (Boolean.TRUE.equals(additionalData.getUseGlobalStagingConfiguration())) {
            return agent.getDeserializedAdditionalData().getGlobalIcoStagingConfiguration();
        }
        return additionalData.getStagingOptions();
    }

    public static String resolveLoggingOptions(Agent agent, ProIntegrationObjectData proIntegrationObjectData) {
        ProIntegrationObjectData.AdditionalData additionalData = proIntegrationObjectData.getDeserializedAdditionalData();
        if (Boolean.TRUE.equals(additionalData.getUseGlobalLoggingConfiguration())) {
            return agent.getDeserializedAdditionalData().getGlobalIcoLoggingConfiguration();
        }
        return additionalData.getLoggingOptions();
    }
}
