/*
 * Holds the test-run polling requests of one polling pass keyed by test run id, so the aggregation
 * strategy can pick the request for a message run by its test run id. The rest of the context
 * comes from the shared messages polling context.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.PollingHttpClient;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

class PiTestMessagesPollingContext extends PiMessagesPollingContext {

    private final Map<String, TestRunPollingRequest> testRunPollingRequests;

    public PiTestMessagesPollingContext(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<TestRunPollingRequest> testRunPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        super(agent, integrationObjectPollingRequest, pollingHttpClient);
        // Collectors.toMap throws IllegalStateException if two requests share a test run id.
        this.testRunPollingRequests = testRunPollingRequests.stream().collect(
            Collectors.toMap(
                testRunPollingRequest -> testRunPollingRequest.getTestRun().getId(),
                Function.identity()
            )
        );
    }

    public Map<String, TestRunPollingRequest> getTestRunPollingRequests() {
        return testRunPollingRequests;
    }
}
