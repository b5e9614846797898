/*
 * An SNMP request failure that keeps the agent's error index and error status, with one reserved
 * status value meaning that no reply arrived.
 */
package com.fendenex.common.protocol.snmp.exception;

public class SnmpRequestException extends SnmpException {

    private static final long serialVersionUID = -3743799041815402061L;

    public static final int SNMP_ERROR_NO_RESPONSE = 10000;

    public int errorIndex = 0;

    public int errorStatus = 0;

    public SnmpRequestException(int errorIndex, int errorStatus) {

        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    public SnmpRequestException(String message, int errorIndex, int errorStatus) {

        super(message);

        this.errorIndex = errorIndex;
        this.errorStatus = errorStatus;
    }

    /**
     * True only when errorStatus holds the reserved no-response code, and not for any status the
     * agent itself reported.
     */
    public boolean iSnmpErrorNoResponse() {

        return errorStatus == SNMP_ERROR_NO_RESPONSE;
    }
}
