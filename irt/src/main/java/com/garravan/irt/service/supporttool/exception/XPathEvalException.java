package com.garravan.irt.service.supporttool.exception;

/**
 * Thrown when an XPath expression of a rule can't be evaluated against an alert payload.
 */
public class XPathEvalException extends Exception {

    public XPathEvalException(String message) {
        super(message);
    }

    public XPathEvalException(String message, Throwable cause) {
        super(message, cause);
    }
}
