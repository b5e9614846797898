/*
 * Carries the outcome of one polling pass in adapter-framework form. The base class keeps the
 * monitor, agent and new last polling date, and this subclass adds two lists: newly found adapter
 * framework data and messages polled again. The constructor stores both lists as given, and the
 * getters return those same references.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class ProPollingMessagesResult extends PollingMessagesResult {

    private List<AdapterFrameworkData> newAdapterFrameworkDataList;
    private List<RePolledMessage> rePolledMessages;

    public ProPollingMessagesResult(IntegrationObjectMonitor integrationObjectMonitor, Agent agent, Date newLastPollingDate, List<AdapterFrameworkData> newAdapterFrameworkDataList, List<RePolledMessage> rePolledMessages) {
        super(integrationObjectMonitor, agent, newLastPollingDate);
        this.newAdapterFrameworkDataList = newAdapterFrameworkDataList;
        this.rePolledMessages = rePolledMessages;
    }

    @Override
    public String toString() {
        // Only the two list sizes are printed, each through CollectionUtils.size, which yields 0
        // for null, so either list may be null without failing.
        return "PollAdapterFrameworkDataListResult{" +
            "integrationObjectMonitor: " + integrationObjectMonitor +
            ", newLastPollingDate: " + newLastPollingDate +
            ", newAdapterFrameworkDataList size: " + CollectionUtils.size(newAdapterFrameworkDataList) +
            ", rePolledMessages size: " + CollectionUtils.size(rePolledMessages) +
            '}';
    }

    public List<AdapterFrameworkData> getNewAdapterFrameworkDataList() {
        return newAdapterFrameworkDataList;
    }

    public List<RePolledMessage> getRePolledMessages() {
        return rePolledMessages;
    }
}
