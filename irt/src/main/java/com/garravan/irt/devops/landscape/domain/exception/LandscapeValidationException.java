package com.garravan.irt.devops.landscape.domain.exception;

import com.garravan.irt.common.exception.ApplicationException;

/**
 * A landscape or composite landscape change is not valid; the message tells why, and the
 * additional data, when given, lists the objects concerned.
 */
public class LandscapeValidationException extends ApplicationException {

    public LandscapeValidationException(String message) {
        super(message);
    }

    public LandscapeValidationException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
