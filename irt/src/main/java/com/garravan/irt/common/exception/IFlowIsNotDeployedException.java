/*
 * ApplicationException subtype with the full set of pass-through constructors: message, possible
 * solution, additional data and cause.
 */
package com.garravan.irt.common.exception;

public class IFlowIsNotDeployedException extends ApplicationException {

    public IFlowIsNotDeployedException() {
    }

    public IFlowIsNotDeployedException(String message) {
        super(message);
    }

    /**
     * A String second argument binds here, not to the Object overload below.
     */
    public IFlowIsNotDeployedException(String message, String possibleSolution) {
        super(message, possibleSolution);
    }

    /**
     * Receives any second argument that is neither a String nor a Throwable.
     */
    public IFlowIsNotDeployedException(String message, Object additionalData) {
        super(message, additionalData);
    }

    public IFlowIsNotDeployedException(Throwable cause) {
        super(cause);
    }

    public IFlowIsNotDeployedException(String message, Throwable cause) {
        super(message, cause);
    }
}
