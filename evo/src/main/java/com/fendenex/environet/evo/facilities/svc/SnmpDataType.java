package com.fendenex.environet.evo.facilities.svc;

/** SNMP value types of a point. */
public enum SnmpDataType {
    INTEGER, UNSIGNED_INTEGER, COUNTER32, COUNTER64, GAUGE32, TIMETICKS, OCTET_STRING, OBJECT_IDENTIFIER, IP_ADDRESS
}
