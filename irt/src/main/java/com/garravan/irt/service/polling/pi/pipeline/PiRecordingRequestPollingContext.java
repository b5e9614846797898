/*
 * Indexes recording-request polling requests by every root message id they carry, so a poller that
 * meets a root message can find the request it belongs to. The map is filled once in the
 * constructor and returned live by its getter, while the agent, the integration object request and
 * the HTTP client go to the shared messages polling context.
 */
package com.garravan.irt.service.polling.pi.pipeline;

import com.garravan.irt.common.dto.wspolling.IntegrationObjectPollingRequest;
import com.garravan.irt.common.dto.wspolling.RecordingRequestPollingRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.pro.integration.util.PollingHttpClient;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class PiRecordingRequestPollingContext extends PiMessagesPollingContext {

    private final Map<String, RecordingRequestPollingRequest> rootMessageIdToRecordingRequestPollingRequest = new HashMap<>();

    public PiRecordingRequestPollingContext(
        Agent agent,
        IntegrationObjectPollingRequest integrationObjectPollingRequest,
        List<RecordingRequestPollingRequest> recordingRequestPollingRequests,
        PollingHttpClient pollingHttpClient
    ) {
        super(agent, integrationObjectPollingRequest, pollingHttpClient);

        // Each root message id maps to one request; when two requests list the same id,
        // HashMap.put keeps the one that comes later in the list.
        for (RecordingRequestPollingRequest recordingRequestPollingRequest : recordingRequestPollingRequests) {
            for (String rootMessageId : recordingRequestPollingRequest.getRecordingRequest().getDeserializedAdditionalData().getRootMessageIds()) {
                rootMessageIdToRecordingRequestPollingRequest.put(rootMessageId, recordingRequestPollingRequest);
            }
        }
    }

    public Map<String, RecordingRequestPollingRequest> getRootMessageIdToRecordingRequestPollingRequest() {
        return rootMessageIdToRecordingRequestPollingRequest;
    }
}
