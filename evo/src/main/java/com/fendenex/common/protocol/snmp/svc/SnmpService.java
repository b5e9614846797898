/*
 * The operations one SNMP session supports: gets, get-next, sets, table retrieval and sending
 * notifications. It extends AutoCloseable, so callers such as SnmpClient open it in
 * try-with-resources and the session is released even when a request throws.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.exception.SnmpGetException;
import com.fendenex.common.protocol.snmp.exception.SnmpRequestException;
import com.fendenex.common.protocol.snmp.exception.SnmpSetException;

import java.io.IOException;

public interface SnmpService extends AutoCloseable {

    /**
     * SnmpClient calls this before a request only when its timeout is positive.
     */
    public void setSocketTimeout(int timeout);

    public void closeConnection() throws IOException;

    public SnmpVarBindList getMIBEntry(String oid) throws IOException, SnmpGetException;

    /**
     * Reads several OIDs in one request; getOidMap turns each returned binding into a map entry.
     */
    public SnmpVarBindList getMIBEntry(String[] oid) throws IOException, SnmpGetException;

    public SnmpVarBindList getNextMIBEntry(String oid) throws IOException, SnmpGetException;

    public SnmpVarBindList setMIBEntry(String oid, SnmpObject value) throws IOException, SnmpSetException;

    public SnmpVarBindList setMIBEntry(String[] oid, SnmpObject[] value) throws IOException, SnmpSetException;

    /**
     * getOidMap uses this with the base OID to collect the whole tree when no OID list is given.
     */
    public SnmpVarBindList retrieveMIBTable(String oid) throws IOException, SnmpGetException;

    public void sendV1Trap(SnmpV1TrapParameters trapParameters, SnmpVarBindList varBindList) throws IOException;

    public void sendTrap(SnmpVarBindList varBinds, long milis) throws IOException;

    /**
     * Unlike the trap methods, it returns bindings and may throw SnmpRequestException, whose
     * no-response status is checked with iSnmpErrorNoResponse.
     */
    public SnmpVarBindList sendInform(SnmpVarBindList varBinds, long milis) throws IOException, IllegalArgumentException, SnmpRequestException;
}
