/*
 * Module-specific application exception that passes only a message to its ApplicationException
 * parent.
 */
package com.garravan.irt.cpimessagestatistics.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class MplException extends ApplicationException {

    public MplException(String message) {
        super(message);
    }
}
