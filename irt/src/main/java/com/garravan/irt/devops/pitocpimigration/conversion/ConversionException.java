package com.garravan.irt.devops.pitocpimigration.conversion;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A PI object could not be converted into its Cloud Integration counterpart.
 */
public class ConversionException extends ApplicationException {

    public ConversionException(String message) {
        super(message);
    }

    public ConversionException(String message, Throwable cause) {
        super(message, cause);
    }
}
