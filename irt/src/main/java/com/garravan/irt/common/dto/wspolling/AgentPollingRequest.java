/*
 * Holds polling state for one agent within a global request, naming its integration object polling
 * requests by id rather than holding them. The owner id and agent are fixed at construction, and
 * only the strategy flag gets a setter here; status and the other shared fields keep the base
 * class setters.
 */
package com.garravan.irt.common.dto.wspolling;

import com.garravan.irt.common.model.Agent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
public class AgentPollingRequest extends AbstractPollingRequest implements Serializable {

    private final String ownerGlobalPoolingRequestId;

    private final Agent agent;

    /**
     * Final reference but a plain mutable ArrayList, filled through the getter and summed by
     * GlobalPollingRequest.buildOverview.
     */
    private final List<String> integrationObjectPollingRequestIds = new ArrayList<>();

    @Setter
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    /**
     * Narrows the base Object return type to String and always returns the same constant.
     */
    public String getEntityType() {
        return "AGENT";
    }

    public String getEntityId() {
        // Requires a non-null agent, as does toString below.
        return agent.getId();
    }

    @Override
    public String toString() {
        return "AgentPollingRequest{" +
            "ownerGlobalPoolingRequestId='" + ownerGlobalPoolingRequestId + '\'' +
            ", agent.id=" + agent.getId() +
            ", integrationObjectPollingRequestIds=" + integrationObjectPollingRequestIds +
            ", useNewPollingStrategyForProRegressionTestRuns=" + useNewPollingStrategyForProRegressionTestRuns +
            ", ignoreMessagesCache=" + ignoreMessagesCache +
            ", status=" + status +
            ", reason='" + reason + '\'' +
            ", finished=" + finished +
            ", errorMessage='" + errorMessage + '\'' +
            '}';
    }

    public AgentPollingRequest(String ownerGlobalPoolingRequestId, Agent agent) {
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.agent = agent;
    }
}
