/*
 * Holds a mutable pair: a MessageEntryPollingRequestStatus and a free-text message. Both values
 * are given to the constructor and can be replaced later through the setters. toString prints
 * both.
 */
package com.garravan.irt.common.dto.wspolling;

public class MessageEntryPollingRequestStatusAndMessage {

    private MessageEntryPollingRequestStatus messageEntryPollingRequestStatus;
    private String message;

    /**
     * Neither argument is checked, so either may be null. toString then prints null for it.
     */
    public MessageEntryPollingRequestStatusAndMessage(final MessageEntryPollingRequestStatus messageEntryPollingRequestStatus,
                                                       final String message) {
        this.messageEntryPollingRequestStatus = messageEntryPollingRequestStatus;
        this.message = message;
    }

    public MessageEntryPollingRequestStatus getMessageEntryPollingRequestStatus() {
        return this.messageEntryPollingRequestStatus;
    }

    public String getMessage() {
        return this.message;
    }

    public void setMessageEntryPollingRequestStatus(final MessageEntryPollingRequestStatus messageEntryPollingRequestStatus) {
        this.messageEntryPollingRequestStatus = messageEntryPollingRequestStatus;
    }

    public void setMessage(final String message) {
        this.message = message;
    }
    @Override
    public String toString() {
        return "MessageEntryPollingRequestStatusAndMessage(messageEntryPollingRequestStatus=" + this.getMessageEntryPollingRequestStatus() + ", message=" + this.getMessage() + ")";
    }
}
