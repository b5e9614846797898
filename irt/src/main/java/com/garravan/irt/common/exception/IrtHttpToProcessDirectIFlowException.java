/*
 * ApplicationException subtype that also publishes default error text for a missing
 * HTTP-to-ProcessDirect relay iFlow; all of its constructors pass straight through to the
 * superclass.
 */
package com.garravan.irt.common.exception;

public class IrtHttpToProcessDirectIFlowException extends ApplicationException {

    /**
     * None of the constructors use this text, the no-argument one included, so a caller has to
     * pass it explicitly; it spans three lines joined by newline characters.
     */
    public static final String DEFAULT_ERROR_MESSAGE = "IRTHTTPtoProcessDirect is not deployed.\n" +
        "If test IFlow has a ProcessDirect inbound channel, a message is sent via IRTHTTPtoProcessDirect.\n" +
        "Download a package containing this IFlow from https://help.vendor.example/portal/en/kb/articles/test-process-direct-messages and deploy IRTHTTPtoProcessDirect.";

    public IrtHttpToProcessDirectIFlowException() {
    }

    public IrtHttpToProcessDirectIFlowException(String message) {
        super(message);
    }

    public IrtHttpToProcessDirectIFlowException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    public IrtHttpToProcessDirectIFlowException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IrtHttpToProcessDirectIFlowException(Throwable cause) {
        super(cause);
    }

    public IrtHttpToProcessDirectIFlowException(String message, Throwable cause) {
        super(message, cause);
    }
}
