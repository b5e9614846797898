/*
 * Polling result for one integration object monitor that adds the fetched CPI message processing
 * logs to the monitor, agent and new last-polling date kept by PollingMessagesResult.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLog;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;

@Getter
public class CpiPollingMessagesResult extends PollingMessagesResult {

    private List<MessageProcessingLog> messageProcessingLogs;

    public CpiPollingMessagesResult(
        IntegrationObjectMonitor integrationObjectMonitor,
        Agent agent,
        Date newLastPollingDate,
        List<MessageProcessingLog> messageProcessingLogs
    ) {
        super(integrationObjectMonitor, agent, newLastPollingDate);
        this.messageProcessingLogs = messageProcessingLogs;
    }

    /**
     * The log list is summarised by its size rather than printed in full, and CollectionUtils.size
     * reports 0 for a null list; the agent is left out of this output.
     */
    @Override
    public String toString() {
        return "CpiPollingMessagesResult{" +
            "integrationObjectMonitor: " + integrationObjectMonitor +
            ", newLastPollingDate: " + newLastPollingDate +
            ", messageProcessingLogs size: " + CollectionUtils.size(messageProcessingLogs) +
            '}';
    }
}
