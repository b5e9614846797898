/*
 * Checked exception for SNMP failures, with the message and cause constructors of Exception.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * Base of the SNMP request failures.
 */
public class SnmpException extends Exception {

    private static final long serialVersionUID = 1L;

    public SnmpException() {
        super();
    }

    public SnmpException(String message) {
        super(message);
    }

    public SnmpException(String message, Throwable cause) {
        super(message, cause);
    }
}
