/*
 * Failure of a SET request; both constructors pass the error index and error status on to
 * SnmpRequestException unchanged, as GET failures do.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * An SNMP SET request failed.
 */
public class SnmpSetException extends SnmpRequestException {

    private static final long serialVersionUID = 1L;

    public SnmpSetException(int errorIndex, int errorStatus) {
        super(errorIndex, errorStatus);
    }

    public SnmpSetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }
}
