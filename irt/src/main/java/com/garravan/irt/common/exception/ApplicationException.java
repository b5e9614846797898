package com.garravan.irt.common.exception;

/**
 * Base of the application's unchecked exceptions. Besides the message it may carry a possible
 * solution for the user, or any additional data that the REST handler passes to the client.
 */
public class ApplicationException extends RuntimeException {

    private String possibleSolution;

    private Object additionalData;

    public ApplicationException() {
        super();
    }

    public ApplicationException(String message) {
        super(message);
    }

    public ApplicationException(String message, String possibleSolution) {
        super(message);
        this.possibleSolution = possibleSolution;
    }

    public ApplicationException(String message, Object additionalData) {
        super(message);
        this.additionalData = additionalData;
    }

    public ApplicationException(Throwable cause) {
        super(cause);
    }

    public ApplicationException(String message, Throwable cause) {
        super(message, cause);
    }

    public String getPossibleSolution() {
        return possibleSolution;
    }

    public Object getAdditionalData() {
        return additionalData;
    }
}
