/*
 * Abstract base for per-message metadata, pointing back to its MonitoredMessage both by id and by
 * object and listing payload summaries.
 */
package com.garravan.irt.common.model.monitoring;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.GeneralShortInfo;
import lombok.ToString;

import java.util.List;

/**
 * The back-reference is excluded because MonitoredMessage's toString prints its metadata, so
 * including it would recurse without end.
 */
@ToString(callSuper = true, exclude = "monitoredMessage")
public abstract class MonitoredMessageMetadata extends AbstractEntity {

    protected String monitoredMessageId;
    protected String messageId;

    /**
     * Not kept in step with monitoredMessageId by any code here; both are set separately.
     */
    protected MonitoredMessage monitoredMessage;

    protected List<GeneralShortInfo> payloads;

    /**
     * Kept out of JSON so serialization does not follow this self-reference in a loop.
     */
    @JsonIgnore
    public MonitoredMessageMetadata getSelf() {
        return this;
    }

    public String getMonitoredMessageId() {
        return this.monitoredMessageId;
    }

    public String getMessageId() {
        return this.messageId;
    }

    public MonitoredMessage getMonitoredMessage() {
        return this.monitoredMessage;
    }

    public List<GeneralShortInfo> getPayloads() {
        return this.payloads;
    }

    public void setMonitoredMessageId(final String monitoredMessageId) {
        this.monitoredMessageId = monitoredMessageId;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public void setMonitoredMessage(final MonitoredMessage monitoredMessage) {
        this.monitoredMessage = monitoredMessage;
    }

    public void setPayloads(final List<GeneralShortInfo> payloads) {
        this.payloads = payloads;
    }
}
