/*
 * Builds the rest template wrapper key for integration suite requests by appending a fixed suffix
 * to the agent id, keeping it distinct from the plain id key.
 */
package com.garravan.irt.common.integration;

public class RequestContextCreationUtils {

    private static final String INTEGRATION_SUITE_URL_KEY_POSTFIX = "_INTEGRATION_SUITE_URL_KEY_POSTFIX";

    public static String buildKeyForWebApiRequestsWithIntegrationSuiteUrl(String agentId) {
        return agentId + INTEGRATION_SUITE_URL_KEY_POSTFIX;
    }

}
