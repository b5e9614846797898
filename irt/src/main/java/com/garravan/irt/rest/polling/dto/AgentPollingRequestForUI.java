/*
 * One agent's part of a global polling request for display, nesting the agent's data and a list of
 * integration object requests beneath the common polling fields.
 */
package com.garravan.irt.rest.polling.dto;

import com.garravan.irt.common.dto.wspolling.WsPollingStatus;
import lombok.Builder;
import lombok.Getter;

import java.util.List;

@Getter
class AgentPollingRequestForUI extends AbstractPollingRequestForUI {

    private String ownerGlobalPoolingRequestId;
    private AgentDataForUI agent;
    private List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests;
    private boolean useNewPollingStrategyForProRegressionTestRuns;

    /**
     * Lombok generates a static builder() from this constructor's parameters, so the builder sets
     * inherited fields too; any value not given to the builder arrives as null or false, and the
     * list is stored by reference, not copied.
     */
    @Builder(builderMethodName = "builder")
    public AgentPollingRequestForUI(
        WsPollingStatus status,
        boolean ignoreMessagesCache,
        String reason,
        boolean finished,
        String errorMessage,
        String entityType,
        String entityId,
        String ownerGlobalPoolingRequestId,
        AgentDataForUI agent,
        List<IntegrationObjectPollingRequestForUI> integrationObjectPollingRequests,
        boolean useNewPollingStrategyForProRegressionTestRuns
    ) {
        super(
            status,
            ignoreMessagesCache,
            reason,
            finished,
            errorMessage,
            entityType,
            entityId
        );
        this.ownerGlobalPoolingRequestId = ownerGlobalPoolingRequestId;
        this.agent = agent;
        this.integrationObjectPollingRequests = integrationObjectPollingRequests;
        this.useNewPollingStrategyForProRegressionTestRuns = useNewPollingStrategyForProRegressionTestRuns;
    }
}
