/*
 * SNMPv3 authentication protocols; NONE counts, like null, as no authentication.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpV3Authentication {
    MD5,
    NONE,
    SHA1;
}
