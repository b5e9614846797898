package com.garravan.irt.common.exception;

/**
 * Instances of DatabaseTransactionException will be thrown if any exceptions are thrown
 * during the processing of database transaction.
 * For example, it can be thrown if any issues occurred during saving or updating entities
 * in the relational database.
 */
public class DatabaseTransactionException extends ApplicationException {

    /**
     * Carries no message or cause. Use the other constructors when the failing operation can be
     * described.
     */
    public DatabaseTransactionException() {
        super();
    }

    public DatabaseTransactionException(String message) {
        super(message);
    }

    /**
     * The second argument goes to the parent as a possible solution, kept apart from the message.
     */
    public DatabaseTransactionException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    /**
     * The extra object goes to the parent with the message.
     */
    public DatabaseTransactionException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public DatabaseTransactionException(Throwable cause) {
        super(cause);
    }

    public DatabaseTransactionException(String message, Throwable cause) {
        super(message, cause);
    }
}
