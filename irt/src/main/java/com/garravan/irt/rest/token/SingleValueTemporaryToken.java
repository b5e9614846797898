/*
 * Wraps one string as a SINGLE_VALUE_TOKEN. No check happens at construction; validate throws
 * ApplicationException with "Token is invalid, value should not be blank" when the value is null,
 * empty or only whitespace.
 */
package com.garravan.irt.rest.token;

import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;

import org.apache.commons.lang3.StringUtils;

public class SingleValueTemporaryToken extends TemporaryToken {

    private String value;

    @Override
    public TemporaryTokenType getType() {
        return TemporaryTokenType.SINGLE_VALUE_TOKEN;
    }

    @Override
    public void validate() {
        if (StringUtils.isBlank(value)) {
            throw new ApplicationException(String.format(PARAMETER_SHOULD_NOT_BE_BLANK_ERROR_MESSAGE, "value"));
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(final String value) {
        this.value = value;
    }

    public SingleValueTemporaryToken(final String value) {
        this.value = value;
    }
}
