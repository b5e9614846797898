package com.fendenex.common.protocol.snmp;

/**
 * SNMP protocol versions, with their version numbers.
 */
public enum SnmpVersion {
    V1(1),
    V2C(2),
    V3(3);

    private final int version;

    SnmpVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
