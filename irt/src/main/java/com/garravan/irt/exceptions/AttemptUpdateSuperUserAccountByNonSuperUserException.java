/*
 * Access-denied error for a non-superuser updating a superuser account, caught wherever
 * AccessDeniedException is handled.
 */
package com.garravan.irt.exceptions;

import org.springframework.security.access.AccessDeniedException;

public class AttemptUpdateSuperUserAccountByNonSuperUserException extends AccessDeniedException {

    public AttemptUpdateSuperUserAccountByNonSuperUserException(String message) {
        super(message);
    }
}
