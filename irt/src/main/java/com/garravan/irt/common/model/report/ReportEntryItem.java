/*
 * Shared base for report items, holding the status and message metadata common to received and
 * not-received results, while subclasses answer isReceived. The two static fill methods copy
 * run-result data onto an existing item. The first resolves the message and partner from the
 * origin inbound message and then delegates to the second.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;

import java.io.Serializable;

public abstract class ReportEntryItem implements Serializable {

    protected static final long serialVersionUID = 1L;

    /**
     * Neither fill method sets this; subclasses or callers set it, as NotReceivedReportEntryItem
     * does in its constructor.
     */
    protected ResultStatus status;
    protected String messageTitle;
    protected String message;
    protected String partner;
    protected ProcessingType processingType;
    protected MessageProcessingStage stage;
    protected FileType messageType;
    /**
     * Also left untouched by fill; only setOriginMessageId writes it.
     */
    protected String originMessageId;
    protected String testRunResultId;
    protected String externalMessageId;

    /**
     * runResult must be non-null because the delegate dereferences it. A null originInboundMessage
     * is allowed and leads to a null message and partner, which leaves those fields as they were.
     */
    public static void fill(ReportEntryItem reportEntryItem, TestRunResult runResult, Message originInboundMessage) {
        if (originInboundMessage != null) {
            fill(
                reportEntryItem, runResult, originInboundMessage.getDeserializedAdditionalData().getMessage(),
                originInboundMessage.getDeserializedAdditionalData().getPartner()
            );
        } else {
            fill(reportEntryItem, runResult, null, null);
        }
    }

    /**
     * Overwrites the id, title, processing type, stage, message type and external id every time.
     * The message and partner are overwritten only when non-null, so calling fill with nulls keeps
     * the values already on the item.
     */
    public static void fill(ReportEntryItem reportEntryItem, TestRunResult runResult, String messageProperty, String partnerProperty) {
        reportEntryItem.setTestRunResultId(runResult.getId());
        // The title comes from the run result's own additional data, not from the origin inbound
        // message.
        reportEntryItem.setMessageTitle(Message.buildTitleFromAdditionalData(runResult.getDeserializedAdditionalData()));
        reportEntryItem.setProcessingType(runResult.getProcessingType());
        reportEntryItem.setStage(runResult.getStage());
        reportEntryItem.setMessageType(runResult.getMessageType());
        reportEntryItem.setExternalMessageId(runResult.getExternalMessageId());
        // Example: fill(item, run, null, "P") keeps the item's current message and sets the
        // partner to "P".
        if (messageProperty != null) {
            reportEntryItem.setMessage(messageProperty);
        }
        if (partnerProperty != null) {
            reportEntryItem.setPartner(partnerProperty);
        }
    }

    /**
     * True for ReceivedReportEntryItem and its lazy subclass, false for
     * NotReceivedReportEntryItem.
     */
    public abstract boolean isReceived();

    public ResultStatus getStatus() {
        return status;
    }

    public String getMessageTitle() {
        return messageTitle;
    }

    public String getMessage() {
        return message;
    }

    public String getPartner() {
        return partner;
    }

    public ProcessingType getProcessingType() {
        return processingType;
    }

    public MessageProcessingStage getStage() {
        return stage;
    }

    public FileType getMessageType() {
        return messageType;
    }

    public String getOriginMessageId() {
        return originMessageId;
    }

    public String getTestRunResultId() {
        return testRunResultId;
    }

    public String getExternalMessageId() {
        return externalMessageId;
    }

    public void setStatus(final ResultStatus status) {
        this.status = status;
    }

    public void setMessageTitle(final String messageTitle) {
        this.messageTitle = messageTitle;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartner(final String partner) {
        this.partner = partner;
    }

    public void setProcessingType(final ProcessingType processingType) {
        this.processingType = processingType;
    }

    public void setStage(final MessageProcessingStage stage) {
        this.stage = stage;
    }

    public void setMessageType(final FileType messageType) {
        this.messageType = messageType;
    }

    public void setOriginMessageId(final String originMessageId) {
        this.originMessageId = originMessageId;
    }

    public void setTestRunResultId(final String testRunResultId) {
        this.testRunResultId = testRunResultId;
    }

    public void setExternalMessageId(final String externalMessageId) {
        this.externalMessageId = externalMessageId;
    }
}
