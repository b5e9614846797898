/*
 * Thrown as an ApplicationException when a test run result cannot yet be compared; it offers
 * empty, message, and message-with-cause constructors.
 */
package com.garravan.irt.common;

import com.garravan.irt.common.exception.ApplicationException;

public class TestRunResultIsNotReadyForComparisonException extends ApplicationException {

    public TestRunResultIsNotReadyForComparisonException() {
    }

    public TestRunResultIsNotReadyForComparisonException(String message) {
        super(message);
    }

    public TestRunResultIsNotReadyForComparisonException(String message, Throwable cause) {
        super(message, cause);
    }

}
