/*
 * ApplicationException subtype taking nothing, a message, or a message with a cause.
 */
package com.garravan.irt.common.exception;

public class PollingHttpClientException extends ApplicationException {

    public PollingHttpClientException() {
    }

    public PollingHttpClientException(String message) {
        super(message);
    }

    public PollingHttpClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
