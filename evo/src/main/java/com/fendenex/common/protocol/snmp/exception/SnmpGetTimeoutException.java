package com.fendenex.common.protocol.snmp.exception;

/**
 * An SNMP GET request got no answer in time.
 */
public class SnmpGetTimeoutException extends SnmpGetException {

    private static final long serialVersionUID = 1L;

    public SnmpGetTimeoutException(String message, int errorStatus, int errorIndex) {
        super(message, errorIndex, errorStatus);
    }
}
