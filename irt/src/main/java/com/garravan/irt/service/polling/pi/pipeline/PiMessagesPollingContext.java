/*
 * Abstract holder for the per-call values both Camel routes share: the agent, the integration
 * object polling request and the HTTP client. The test and recording contexts extend it with their
 * own request lookups. One instance travels as a header with every split item, so items polled in
 * parallel read the same object.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.PollingHttpClient;

/**
 * Fields are final, but the integration object polling request itself is updated by the
 * aggregation counters.
 */
abstract class PiMessagesPollingContext {

    private final Agent agent;
    private final IntegrationObjectPollingRequest integrationObjectPollingRequest;
    private final PollingHttpClient pollingHttpClient;

    public PiMessagesPollingContext(
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            PollingHttpClient pollingHttpClient) {
        this.agent = agent;
        this.integrationObjectPollingRequest = integrationObjectPollingRequest;
        this.pollingHttpClient = pollingHttpClient;
    }

    public Agent getAgent() {
        return agent;
    }

    public IntegrationObjectPollingRequest getIntegrationObjectPollingRequest() {
        return integrationObjectPollingRequest;
    }

    public PollingHttpClient getPollingHttpClient() {
        return pollingHttpClient;
    }
}
