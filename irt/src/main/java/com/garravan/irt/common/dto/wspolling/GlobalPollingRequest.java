/*
 * Top-level polling request for an organization and user, holding one request per agent. The start
 * time is fixed when the object is created, while the end time, duration and time passed are left
 * to setters. buildOverview reduces the agent requests to a one-line summary.
 */
package com.garravan.irt.common.dto.wspolling;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class GlobalPollingRequest extends AbstractPollingRequest implements Serializable {

    private final String pollingRequestId;
    private final String organizationId;
    private final String username;
    private final List<AgentPollingRequest> agentPollingRequests = new ArrayList<>();
    /**
     * Captured once at construction, not when polling actually begins.
     */
    private final Date startTime = new Date();
    private Date endTime;
    private long duration;
    private long timePassed;
    private Set<String> coveringGlobalPollingRequestIds = new HashSet<>();

    /**
     * Agent system ids are deduplicated, but integration object ids are summed across every agent
     * request. Example: two agents with system id A holding 2 and 1 ids give "Agent: A, 3
     * integration objects". The plural applies only above 1, so with no agent requests the text
     * reads "Agent: , 0 integration object".
     */
    public String buildOverview() {
        int integrationObjectsPollingRequestsCount = agentPollingRequests.stream()
            .map(agentPollingRequest -> agentPollingRequest.getIntegrationObjectPollingRequestIds().size())
            .mapToInt(Integer::intValue)
            .sum();

        List<String> agentSystemIds = agentPollingRequests.stream()
            .map(agentPollingRequest -> agentPollingRequest.getAgent().getSystemId())
            .distinct()
            .collect(Collectors.toList());

        return String.format(
            "Agent%s: %s, %d integration object%s",
            agentSystemIds.size() > 1 ? "s" : "",
            String.join(", ", agentSystemIds),
            integrationObjectsPollingRequestsCount,
            integrationObjectsPollingRequestsCount > 1 ? "s" : ""
        );
    }

    public GlobalPollingRequest(String pollingRequestId, String organizationId, String username) {
        this.pollingRequestId = pollingRequestId;
        this.organizationId = organizationId;
        this.username = username;
    }
}
