/*
 * ApplicationException subtype that also carries a message processing log id. Every constructor
 * that takes a message also takes that id and stores it next to the superclass data. The
 * no-argument and cause-only constructors leave the id null.
 */
package com.garravan.irt.common.exception;

public class CpiMessageProcessingException extends ApplicationException {

    /**
     * Null unless a message constructor set it; getMessageProcessingLogId returns it unchanged.
     */
    private String messageProcessingLogId;

    public CpiMessageProcessingException() {
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId) {
        super(message);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    /**
     * Overload choice depends on the third argument's static type: a String binds here, a
     * Throwable binds to the cause constructor, and any other type goes to the Object overload.
     */
    public CpiMessageProcessingException(String message, String messageProcessingLogId, String possibleSolution) {
        super(message, possibleSolution);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId, Object additionalData) {
        super(message, additionalData);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    /**
     * Leaves messageProcessingLogId null.
     */
    public CpiMessageProcessingException(Throwable cause) {
        super(cause);
    }

    public CpiMessageProcessingException(String message, String messageProcessingLogId, Throwable cause) {
        super(message, cause);
        this.messageProcessingLogId = messageProcessingLogId;
    }

    public String getMessageProcessingLogId() {
        return messageProcessingLogId;
    }
}
