/*
 * ApplicationException subtype taking nothing, a message, or a message with additional data.
 */
package com.garravan.irt.common.exception;

public class ModuleWithPwdChangeException extends ApplicationException {

    public ModuleWithPwdChangeException() {
    }

    public ModuleWithPwdChangeException(String message) {
        super(message);
    }

    public ModuleWithPwdChangeException(String message, Object additionalData) {
        super(message, additionalData);
    }
}
