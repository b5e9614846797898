/*
 * Contract for the two PI polling entry points: one for test message runs and one for the root
 * message ids of recording requests. Both take the agent, the integration object polling request
 * and the HTTP client, plus the owner requests that items are matched against. Nothing is
 * returned; PiMessagesPollingPipeline reports progress by updating the passed request objects.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.dto.wspolling.TestRunPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.pro.integration.util.PollingHttpClient;

import java.util.List;

public interface PiMessagesPollingPipelineApi {

    void pollPiTestMessages(
            List<MessageRun> messageRuns,
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            List<TestRunPollingRequest> testRunPollingRequests,
            PollingHttpClient pollingHttpClient
    );

    void pollPiMessagesForRecordings(
            List<String> rootMessageIds,
            Agent agent,
            IntegrationObjectPollingRequest integrationObjectPollingRequest,
            List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
            PollingHttpClient pollingHttpClient
    );

}
