/*
 * Holds the data of one message as a plain mutable bean with a getter and setter for each field
 * and a toString that lists them all. Nothing checks or converts the values; every field starts
 * out null, 0 or false until a setter assigns it.
 */
package com.garravan.irt.monitoring.alert.response;

import java.io.Serializable;
import java.util.Date;

/**
 * Serializable as a whole, since every field is a String, Date, int or boolean.
 */
public class PiMessageData implements Serializable {

    private String messageId;

    private String referenceId;

    private String parentId;

    private String messageKey;

    private String direction;

    private String qualityOfService;

    /**
     * The setter stores the caller's Date object itself, so later changes to that Date show
     * through here and in toString.
     */
    private Date startTime;

    private String status;

    private String scenarioId;

    /**
     * Stays 0 when never set, which can't be told apart from a message that never failed.
     */
    private int timesFailed;

    private String senderParty;

    private String senderService;

    private String interfaceName;

    private String interfaceNamespace;

    private String receiverParty;

    private String receiverService;

    /**
     * Defaults to false, like cancelable, when the source never sets it.
     */
    private boolean restartable;

    private boolean cancelable;

    public String getMessageId() {
        return messageId;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public String getDirection() {
        return direction;
    }

    public String getQualityOfService() {
        return qualityOfService;
    }

    public Date getStartTime() {
        return startTime;
    }

    public String getStatus() {
        return status;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    /**
     * Returns the primitive count, so a missing value comes back as 0, never null.
     */
    public int getTimesFailed() {
        return timesFailed;
    }

    public String getSenderParty() {
        return senderParty;
    }

    public String getSenderService() {
        return senderService;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getInterfaceNamespace() {
        return interfaceNamespace;
    }

    public String getReceiverParty() {
        return receiverParty;
    }

    public String getReceiverService() {
        return receiverService;
    }

    /**
     * False both when the message can't be restarted and when the flag was never set.
     */
    public boolean isRestartable() {
        return restartable;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public void setMessageId(final String messageId) {
        this.messageId = messageId;
    }

    public void setReferenceId(final String referenceId) {
        this.referenceId = referenceId;
    }

    public void setParentId(final String parentId) {
        this.parentId = parentId;
    }

    public void setMessageKey(final String messageKey) {
        this.messageKey = messageKey;
    }

    public void setDirection(final String direction) {
        this.direction = direction;
    }

    public void setQualityOfService(final String qualityOfService) {
        this.qualityOfService = qualityOfService;
    }

    public void setStartTime(final Date startTime) {
        this.startTime = startTime;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setScenarioId(final String scenarioId) {
        this.scenarioId = scenarioId;
    }

    /**
     * No range check is made, so negative counts are stored as given.
     */
    public void setTimesFailed(final int timesFailed) {
        this.timesFailed = timesFailed;
    }

    public void setSenderParty(final String senderParty) {
        this.senderParty = senderParty;
    }

    public void setSenderService(final String senderService) {
        this.senderService = senderService;
    }

    public void setInterfaceName(final String interfaceName) {
        this.interfaceName = interfaceName;
    }

    public void setInterfaceNamespace(final String interfaceNamespace) {
        this.interfaceNamespace = interfaceNamespace;
    }

    public void setReceiverParty(final String receiverParty) {
        this.receiverParty = receiverParty;
    }

    public void setReceiverService(final String receiverService) {
        this.receiverService = receiverService;
    }

    public void setRestartable(final boolean restartable) {
        this.restartable = restartable;
    }

    public void setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Builds the text through the getters, so unset fields print as "null", 0 or false, and
     * startTime uses Date's default text form.
     */
    public String toString() {
        return "PiMessageData(messageId=" + this.getMessageId() + ", referenceId=" + this.getReferenceId() + ", parentId=" + this.getParentId() + ", messageKey=" + this.getMessageKey() + ", direction=" + this.getDirection() + ", qualityOfService=" + this.getQualityOfService() + ", startTime=" + this.getStartTime() + ", status=" + this.getStatus() + ", scenarioId=" + this.getScenarioId() + ", timesFailed=" + this.getTimesFailed() + ", senderParty=" + this.getSenderParty() + ", senderService=" + this.getSenderService() + ", interfaceName=" + this.getInterfaceName() + ", interfaceNamespace=" + this.getInterfaceNamespace() + ", receiverParty=" + this.getReceiverParty() + ", receiverService=" + this.getReceiverService() + ", restartable=" + this.isRestartable() + ", cancelable=" + this.isCancelable() + ")";
    }
}
