/*
 * SNMPv3 privacy protocols; NONE counts, like null, as no privacy.
 */
package com.fendenex.common.protocol.snmp;

public enum SnmpV3Privacy {
    AES128,
    AES192,
    AES256,
    DES,
    NONE,
    TRIPLE_DES;
}
