/*
 * Unchecked exception whose four constructors mirror RuntimeException's, passing a message, a
 * cause, both or neither straight through.
 */
package com.garravan.irt.common.exception;

public class GroupNotFoundByRegexException extends RuntimeException {

    public GroupNotFoundByRegexException() {
    }

    public GroupNotFoundByRegexException(String message) {
        super(message);
    }

    public GroupNotFoundByRegexException(String message, Throwable cause) {
        super(message, cause);
    }

    public GroupNotFoundByRegexException(Throwable cause) {
        super(cause);
    }
}
