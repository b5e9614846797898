// Stand-in for the maker's client library, written from its callers in the irt code.
package com.garravan.integration.common.exception;

/**
 * Raised by the clients when a call to the remote system fails or its answer cannot be read.
 */
public class ClientIntegrationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ClientIntegrationException(String message) {
        super(message);
    }

    public ClientIntegrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
