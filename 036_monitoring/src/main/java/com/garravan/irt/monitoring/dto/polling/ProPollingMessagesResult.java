/*
 * Polling result for one monitor that holds the adapter framework entries found in this run, split
 * into new entries and ones matched to messages that are already monitored, plus the shared
 * monitor, agent and date.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;

import lombok.Getter;
import org.apache.commons.collections4.CollectionUtils;

@Getter
public class ProPollingMessagesResult extends PollingMessagesResult {

    /**
     * These are entries that did not match an existing monitored message.
     */
    private List<AdapterFrameworkData> newAdapterFrameworkDataList;
    /**
     * Each entry pairs an already-stored monitored message with its newly fetched adapter
     * framework data.
     */
    private List<RePolledMessage> rePolledMessages;

    public ProPollingMessagesResult(
        IntegrationObjectMonitor integrationObjectMonitor,
        Agent agent,
        Date newLastPollingDate,
        List<AdapterFrameworkData> newAdapterFrameworkDataList,
        List<RePolledMessage> rePolledMessages
    ) {
        super(integrationObjectMonitor, agent, newLastPollingDate);
        this.newAdapterFrameworkDataList = newAdapterFrameworkDataList;
        this.rePolledMessages = rePolledMessages;
    }

    @Override
    public String toString() {
        // The text starts with PollAdapterFrameworkDataListResult, not the class name, and gives
        // only list sizes, which are 0 when a list is null.
        return "PollAdapterFrameworkDataListResult{" +
            "integrationObjectMonitor: " + integrationObjectMonitor +
            ", newLastPollingDate: " + newLastPollingDate +
            ", newAdapterFrameworkDataList size: " + CollectionUtils.size(newAdapterFrameworkDataList) +
            ", rePolledMessages size: " + CollectionUtils.size(rePolledMessages) +
            '}';
    }
}
