/*
 * Base type for serializable tokens, where each subclass names its kind through getType and
 * enforces its own field rules in validate.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import java.io.Serializable;

public abstract class TemporaryToken implements Serializable {

    protected static final String PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE = "Token is invalid, %s should not be blank";

    public abstract TemporaryTokenType getType();

    public abstract void validate();
}
