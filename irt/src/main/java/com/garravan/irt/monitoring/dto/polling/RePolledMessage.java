/*
 * Pairs a stored monitored message with the AdapterFrameworkData fetched for it on a later poll.
 * Both values are set only in the constructor and have no setters, so an instance does not change
 * after it is built.
 */
package com.garravan.irt.monitoring.dto.polling;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.pro.adaptermessagemonitor.ws.AdapterFrameworkData;

public class RePolledMessage {
    private MonitoredMessage monitoredMessage;
    private AdapterFrameworkData adapterFrameworkData;

    /**
     * Prints only the message ID from adapterFrameworkData, not the whole object. It requires
     * adapterFrameworkData and its message ID to be non-null, or it throws NullPointerException.
     */
    @Override
    public String toString() {
        return "RePolledMessage{" +
            "monitoredMessage=" + monitoredMessage +
            ", adapterFrameworkData messageId=" + adapterFrameworkData.getMessageID().getValue() +
            '}';
    }

    public RePolledMessage(
        final MonitoredMessage monitoredMessage,
        final AdapterFrameworkData adapterFrameworkData
    ) {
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
