/*
 * Unchecked exception that carries the underlying cause of an agent global configuration failure.
 */
package com.garravan.irt.exceptions;

public class AgentGlobalConfigurationException extends RuntimeException {

    public AgentGlobalConfigurationException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
