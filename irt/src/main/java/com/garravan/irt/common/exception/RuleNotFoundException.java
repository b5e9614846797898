package com.garravan.irt.common.exception;

/**
 * Thrown when no alert rule matches the alert metadata.
 */
public class RuleNotFoundException extends ApplicationException {

    public RuleNotFoundException(String message) {
        super(message);
    }
}
