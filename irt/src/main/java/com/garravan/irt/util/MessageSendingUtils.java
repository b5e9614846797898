/*
 * Chooses how test messages for an agent are authenticated, based on the agent's deserialized
 * additional data, and builds the per-agent key names that each mode uses; the OAuth mode also
 * passes on the agent's configured OAuth URL.
 */
package com.garravan.irt.util;

import com.garravan.integration.cpi.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.model.Agent;

public class MessageSendingUtils {

    private MessageSendingUtils() {
    }

    public static MessageSendingAdditionalProperties createMessageSendingAdditionalPropertiesByAgent(Agent agent, boolean csrfProtected) {
        // The OAuth flag alone picks the mode, and basic authorization is the fallback;
        // csrfProtected is passed through unchanged in both branches.
        if (agent.getDeserializedAdditionalData().isDoUseOAuthForTesting()) {
            return MessageSendingAdditionalProperties.oauth(
                agent.getDeserializedAdditionalData().getOauthUrl(),
                buildKeyForMessageSendingUsingOAuthAuthentication(agent.getId()),
                csrfProtected
            );
        } else {
            return MessageSendingAdditionalProperties.basicAuthorization(
                buildKeyForMessageSendingUtilsBasicAuthentication(agent.getId()),
                csrfProtected
            );
        }
    }

    /**
     * For agent id "A1" this gives "A1_TESTING_OAUTH", and the basic builder below gives
     * "A1_TESTING_BASIC", so the two modes never share a key.
     */
    public static String buildKeyForMessageSendingUsingOAuthAuthentication(String agentId) {
        return String.format("%s_TESTING_OAUTH", agentId);
    }

    public static String buildKeyForMessageSendingUtilsBasicAuthentication(String agentId) {
        return String.format("%s_TESTING_BASIC", agentId);
    }
}
