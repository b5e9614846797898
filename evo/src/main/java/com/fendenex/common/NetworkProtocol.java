/*
 * The network protocols as enum constants: BACnet, Modbus and SNMP.
 */
package com.fendenex.common;

public enum NetworkProtocol {
    BACNET,
    MODBUS,
    SNMP;
}
