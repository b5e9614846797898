/*
 * Unchecked exception with a message and an optional cause; callers need neither declare nor catch
 * it.
 */
package com.garravan.irt.service.polling.pi.exception;

public class MessageAlreadyExistsInDatabase extends RuntimeException {

    public MessageAlreadyExistsInDatabase(String message) {
        super(message);
    }

    public MessageAlreadyExistsInDatabase(String message, Throwable cause) {
        super(message, cause);
    }
}
