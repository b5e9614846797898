/*
 * Unchecked exception with a message only; the polling service catches it and records a FAILED
 * entry.
 */
package com.garravan.irt.service.polling.pi.exception;

public class AfdNotFoundException extends RuntimeException {

    public AfdNotFoundException(String message) {
        super(message);
    }
}
