/*
 * Unchecked exception carrying a message and, optionally, its cause; callers need not declare it.
 */
package com.fendenex.environet.evo.hardware.svc;

/**
 * Hardware discovery on the network failed.
 */
public class HardwareException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public HardwareException(String message) {
        super(message);
    }

    public HardwareException(String message, Throwable cause) {
        super(message, cause);
    }
}
