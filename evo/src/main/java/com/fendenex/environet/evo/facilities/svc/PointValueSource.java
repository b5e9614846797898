/*
 * Where a point's value comes from: a protocol, a constant, derivation or proxy.
 */
package com.fendenex.environet.evo.facilities.svc;

public enum PointValueSource {
    BACNET,
    CONSTANT,
    DERIVED,
    MODBUS,
    PROXY,
    SNMP,
    SNMP_GET_TABLE;
}
