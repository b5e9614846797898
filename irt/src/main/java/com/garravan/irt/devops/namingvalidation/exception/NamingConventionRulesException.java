/*
 * Distinct ApplicationException subtype built from a message alone, which it passes unchanged to
 * the base constructor.
 */
package com.garravan.irt.devops.namingvalidation.exception;

import com.garravan.irt.common.exception.ApplicationException;

public class NamingConventionRulesException extends ApplicationException {

    public NamingConventionRulesException(String message) {
        super(message);
    }
}
