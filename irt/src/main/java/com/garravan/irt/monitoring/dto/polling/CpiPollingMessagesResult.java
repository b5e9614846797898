/*
 * Carries the outcome of one polling pass. The base class keeps the monitor, agent and new last
 * polling date, and this subclass adds the message processing logs fetched in that pass.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class CpiPollingMessagesResult extends PollingMessagesResult {

    private List<MessageProcessingLog> messageProcessingLogs;

    public CpiPollingMessagesResult(IntegrationObjectMonitor integrationObjectMonitor, Agent agent, Date newLastPollingDate, List<MessageProcessingLog> messageProcessingLogs) {
        super(integrationObjectMonitor, agent, newLastPollingDate);
        this.messageProcessingLogs = messageProcessingLogs;
    }

    @Override
    public String toString() {
        // Prints the list size rather than its contents. CollectionUtils.size returns 0 for a null
        // list, so a result built with null logs still prints; the agent is not included.
        return "CpiPollingMessagesResult{" +
            "integrationObjectMonitor: " + integrationObjectMonitor +
            ", newLastPollingDate: " + newLastPollingDate +
            ", messageProcessingLogs size: " + CollectionUtils.size(messageProcessingLogs) +
            '}';
    }

    public List<MessageProcessingLog> getMessageProcessingLogs() {
        return messageProcessingLogs;
    }
}
