/*
 * ApplicationException subtype with pass-through constructors for a message, a possible solution,
 * additional data and a cause.
 */
package com.garravan.irt.common.exception;

public class WsPollingGettingPayloadException extends ApplicationException {

    public WsPollingGettingPayloadException() {
    }

    public WsPollingGettingPayloadException(String message) {
        super(message);
    }

    /**
     * A String second argument binds here; a Throwable binds to the cause constructor, and any
     * other object goes to the additional data overload.
     */
    public WsPollingGettingPayloadException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public WsPollingGettingPayloadException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public WsPollingGettingPayloadException(Throwable cause) {
        super(cause);
    }

    public WsPollingGettingPayloadException(String message, Throwable cause) {
        super(message, cause);
    }

}
