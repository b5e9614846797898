package com.fendenex.common.protocol.snmp.svc;

import lombok.Data;

/**
 * The header fields of an SNMPv1 trap.
 */
@Data
public class SnmpV1TrapParameters {
    private String agentAddress;
    private String enterpriseOID;
    private int genericTrapId;
    private int specificTrapId;
    private long timestamp;
}
