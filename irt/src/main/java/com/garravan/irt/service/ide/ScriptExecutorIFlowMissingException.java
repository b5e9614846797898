/*
 * A subclass of ApplicationException that adds no state or behavior of its own. Each of its six
 * constructors passes its arguments unchanged to the matching superclass constructor, so callers
 * can catch this condition by its type alone.
 */
package com.garravan.irt.service.ide;

import com.garravan.irt.common.exception.ApplicationException;

public class ScriptExecutorIFlowMissingException extends ApplicationException {

    public ScriptExecutorIFlowMissingException() {
        super();
    }

    public ScriptExecutorIFlowMissingException(String message) {
        super(message);
    }

    public ScriptExecutorIFlowMissingException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    /**
     * A String passed as the second argument binds to the (String, String) constructor instead,
     * because that overload is more specific. Pass the value as an Object to reach this one.
     */
    public ScriptExecutorIFlowMissingException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public ScriptExecutorIFlowMissingException(Throwable cause) {
        super(cause);
    }

    public ScriptExecutorIFlowMissingException(String message, Throwable cause) {
        super(message, cause);
    }

}
