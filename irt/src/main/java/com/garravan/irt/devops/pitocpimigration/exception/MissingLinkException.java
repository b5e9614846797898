/*
 * Exception type that passes each constructor's arguments unchanged to ApplicationException and
 * holds no state.
 */
package com.garravan.irt.devops.pitocpimigration.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class MissingLinkException extends ApplicationException {

    public MissingLinkException() {
    }

    public MissingLinkException(String message) {
        super(message);
    }

    public MissingLinkException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    /**
     * Overloads are chosen by static type: a String second argument selects the possibleSolution
     * constructor, and a literal null there is a compile-time ambiguity.
     */
    public MissingLinkException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public MissingLinkException(Throwable cause) {
        super(cause);
    }

    public MissingLinkException(String message, Throwable cause) {
        super(message, cause);
    }
}
