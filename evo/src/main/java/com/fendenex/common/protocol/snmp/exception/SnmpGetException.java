/*
 * Failure of a GET, GETNEXT or walk request; both constructors pass the error index and error
 * status on to SnmpRequestException unchanged.
 */
package com.fendenex.common.protocol.snmp.exception;

/**
 * An SNMP GET (or GETNEXT / walk) request failed.
 */
public class SnmpGetException extends SnmpRequestException {

    private static final long serialVersionUID = 1L;

    public SnmpGetException(int errorIndex, int errorStatus) {
        super(errorIndex, errorStatus);
    }

    public SnmpGetException(String message, int errorIndex, int errorStatus) {
        super(message, errorIndex, errorStatus);
    }
}
