package com.fendenex.common.protocol.snmp;

/** SNMP transports; the lower-case name is the SNMP4J address scheme. */
public enum SnmpTransport {
    UDP, TCP, TLS
}
