/*
 * Maps one message record, received as JSON with uppercase keys, onto a plain Java object through
 * Jackson. It also offers a shared type reference for reading a whole JSON array into a list of
 * these records. Every value, timestamps and counts included, is kept as the raw String from the
 * payload, so callers have to parse numbers or times themselves. Each key is bound on both the
 * field and its setter, and the getters and toString only read back what was set.
 */
package com.garravan.irt.pro.integration.jco.dto;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.List;

public class AbapMessageEntry {

    /**
     * Pass this to ObjectMapper.readValue to get a List of AbapMessageEntry instead of a list of
     * maps. Generic type arguments are erased at runtime, so a plain class literal cannot carry
     * the element type, while the anonymous subclass keeps it in its superclass signature.
     */
    public static final transient TypeReference<List<AbapMessageEntry>> LIST_TYPE_REFERENCE =
        new TypeReference<List<AbapMessageEntry>>(){};

    /**
     * MSGGUID fills messageId and PARENTMSG fills parentId. Both are kept as received, and each
     * stays null when its key is missing from the JSON.
     */
    @JsonProperty("MSGGUID")
    private String messageId;

    @JsonProperty("PARENTMSG")
    private String parentId;

    @JsonProperty("PID")
    private String pid;

    /**
     * No date parsing happens here: the value is the payload's text, or null when EXETIMEST is
     * missing.
     */
    @JsonProperty("EXETIMEST")
    private String executionTime;

    @JsonProperty("MSGSTATE")
    private String messageState;

    /**
     * The QOSMODE key fills processingType, and the value is not checked against any set of modes.
     */
    @JsonProperty("QOSMODE")
    private String processingType;

    /**
     * OB_ keys fill the sender side and IB_ keys fill the receiver side. Each side has a party, a
     * system stored as a service field, an interface name and an interface namespace.
     */
    @JsonProperty("OB_PARTY")
    private String senderParty;

    @JsonProperty("OB_SYSTEM")
    private String senderService;

    @JsonProperty("OB_NAME")
    private String outboundInterfaceName;

    @JsonProperty("OB_NS")
    private String outboundInterfaceNamespace;

    @JsonProperty("IB_NAME")
    private String inboundInterfaceName;

    @JsonProperty("IB_NS")
    private String inboundInterfaceNamespace;

    @JsonProperty("IB_PARTY")
    private String receiverParty;

    @JsonProperty("IB_SYSTEM")
    private String receiverService;

    /**
     * Counts also arrive as text, so childCount and versionsCount need Integer.parseInt or similar
     * before any arithmetic, and they may be null.
     */
    @JsonProperty("CHILDCOUNT")
    private String childCount;

    @JsonProperty("VERS")
    private String versionsCount;

    public String getMessageId() {
        return messageId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getPid() {
        return pid;
    }

    public String getExecutionTime() {
        return executionTime;
    }

    public String getMessageState() {
        return messageState;
    }

    public String getProcessingType() {
        return processingType;
    }

    public String getSenderParty() {
        return senderParty;
    }

    public String getSenderService() {
        return senderService;
    }

    public String getOutboundInterfaceName() {
        return outboundInterfaceName;
    }

    public String getOutboundInterfaceNamespace() {
        return outboundInterfaceNamespace;
    }

    public String getInboundInterfaceName() {
        return inboundInterfaceName;
    }

    public String getInboundInterfaceNamespace() {
        return inboundInterfaceNamespace;
    }

    public String getReceiverParty() {
        return receiverParty;
    }

    public String getReceiverService() {
        return receiverService;
    }

    public String getChildCount() {
        return childCount;
    }

    public String getVersionsCount() {
        return versionsCount;
    }

    /**
     * Each setter carries the same key as its field, so renaming a key means changing both
     * annotations to keep them on one JSON name.
     */
    @JsonProperty("MSGGUID")
    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    @JsonProperty("PARENTMSG")
    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    @JsonProperty("PID")
    public void setPid(final String pid) {
        this.pid = pid;
    }

    @JsonProperty("EXETIMEST")
    public void setExecutionTime(final String executionTime) {
        this.executionTime = executionTime;
    }

    @JsonProperty("MSGSTATE")
    public void setMessageState(final String messageState) {
        this.messageState = messageState;
    }

    @JsonProperty("QOSMODE")
    public void setProcessingType(final String processingType) {
        this.processingType = processingType;
    }

    @JsonProperty("OB_PARTY")
    public void setSenderParty(final String senderParty) {
        this.senderParty = senderParty;
    }

    @JsonProperty("OB_SYSTEM")
    public void setSenderService(final String senderService) {
        this.senderService = senderService;
    }

    @JsonProperty("OB_NAME")
    public void setOutboundInterfaceName(final String outboundInterfaceName) {
        this.outboundInterfaceName = outboundInterfaceName;
    }

    @JsonProperty("OB_NS")
    public void setOutboundInterfaceNamespace(final String outboundInterfaceNamespace) {
        this.outboundInterfaceNamespace = outboundInterfaceNamespace;
    }

    @JsonProperty("IB_NAME")
    public void setInboundInterfaceName(final String inboundInterfaceName) {
        this.inboundInterfaceName = inboundInterfaceName;
    }

    @JsonProperty("IB_NS")
    public void setInboundInterfaceNamespace(final String inboundInterfaceNamespace) {
        this.inboundInterfaceNamespace = inboundInterfaceNamespace;
    }

    @JsonProperty("IB_PARTY")
    public void setReceiverParty(final String receiverParty) {
        this.receiverParty = receiverParty;
    }

    @JsonProperty("IB_SYSTEM")
    public void setReceiverService(final String receiverService) {
        this.receiverService = receiverService;
    }

    @JsonProperty("CHILDCOUNT")
    public void setChildCount(final String childCount) {
        this.childCount = childCount;
    }

    @JsonProperty("VERS")
    public void setVersionsCount(final String versionsCount) {
        this.versionsCount = versionsCount;
    }

    @Override
    public String toString() {
        // Builds the text through the getters; a missing value prints as null, because string
        // concatenation renders null references that way.
        return "AbapMessageEntry(" +
            "messageId=" + getMessageId() +
            ", parentId=" + getParentId() +
            ", pid=" + getPid() +
            ", executionTime=" + getExecutionTime() +
            ", messageState=" + getMessageState() +
            ", processingType=" + getProcessingType() +
            ", senderParty=" + getSenderParty() +
            ", senderService=" + getSenderService() +
            ", outboundInterfaceName=" + getOutboundInterfaceName() +
            ", outboundInterfaceNamespace=" + getOutboundInterfaceNamespace() +
            ", inboundInterfaceName=" + getInboundInterfaceName() +
            ", inboundInterfaceNamespace=" + getInboundInterfaceNamespace() +
            ", receiverParty=" + getReceiverParty() +
            ", receiverService=" + getReceiverService() +
            ", childCount=" + getChildCount() +
            ", versionsCount=" + getVersionsCount() +
            ")";
    }
}
