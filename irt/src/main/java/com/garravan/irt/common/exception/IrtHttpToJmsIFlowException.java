/*
 * ApplicationException subtype that also publishes default error text for a missing HTTP-to-JMS
 * relay iFlow; all of its constructors pass straight through to the superclass.
 */
package com.garravan.irt.common.exception;

public class IrtHttpToJmsIFlowException extends ApplicationException {

    /**
     * None of the constructors use this text, the no-argument one included, so a caller must pass
     * it explicitly to get it as the message.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "Garravan_HTTP_to_JMS is not deployed.\n" +
        "If test IFlow has a JMS inbound channel, a message is sent via Garravan_HTTP_to_JMS";

    public IrtHttpToJmsIFlowException() {
    }

    public IrtHttpToJmsIFlowException(String message) {
        super(message);
    }

    public IrtHttpToJmsIFlowException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public IrtHttpToJmsIFlowException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IrtHttpToJmsIFlowException(Throwable cause) {
        super(cause);
    }

    public IrtHttpToJmsIFlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
