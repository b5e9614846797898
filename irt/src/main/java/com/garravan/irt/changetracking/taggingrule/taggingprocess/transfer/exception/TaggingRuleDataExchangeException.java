/*
 * Unchecked, so callers need not declare it; the second constructor keeps the underlying cause.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.exception;

public class TaggingRuleDataExchangeException extends RuntimeException {

    public TaggingRuleDataExchangeException(String message) {
        super(message);
    }

    public TaggingRuleDataExchangeException(String message, Throwable exception) {
        super(message, exception);
    }
}
