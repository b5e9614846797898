/*
 * ApplicationException subtype taking nothing, a message, or a message with additional data of any
 * type.
 */
package com.garravan.irt.common.exception;

public class PollingProcessRegistrationException extends ApplicationException {

    public PollingProcessRegistrationException() {
    }

    public PollingProcessRegistrationException(String message) {
        super(message);
    }

    public PollingProcessRegistrationException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
