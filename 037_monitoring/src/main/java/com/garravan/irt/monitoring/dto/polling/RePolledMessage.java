/*
 * Pairs a message that is already stored with the adapter framework data fetched for it on a later
 * poll, so the stored copy can be updated from that data.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

public class RePolledMessage {

    private MonitoredMessage monitoredMessage;
    private AdapterFrameworkData adapterFrameworkData;

    @Override
    public String toString() {
        // Prints only the message ID of the adapter data, so adapterFrameworkData and its
        // MessageID must both be set before toString is called.
        return "RePolledMessage{" +
            "monitoredMessage=" + monitoredMessage +
            ", adapterFrameworkData messageId=" + adapterFrameworkData.getMessageID().getValue() +
            '}';
    }

    public RePolledMessage(final MonitoredMessage monitoredMessage, final AdapterFrameworkData adapterFrameworkData) {
        this.monitoredMessage = monitoredMessage;
        this.adapterFrameworkData = adapterFrameworkData;
    }

    public MonitoredMessage getMonitoredMessage() {
        return monitoredMessage;
    }

    public AdapterFrameworkData getAdapterFrameworkData() {
        return adapterFrameworkData;
    }
}
