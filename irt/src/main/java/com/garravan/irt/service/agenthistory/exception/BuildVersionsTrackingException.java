/*
 * Checked exception that carries only a message string, with no cause attached.
 */
package com.garravan.irt.service.agenthistory.exception;

public class BuildVersionsTrackingException extends Exception {

    public BuildVersionsTrackingException(String message) {
        super(message);
    }

}
