/*
 * SNMPv3 user settings checked by SnmpServiceManager.validateSnmpConfig; which protocol and
 * password fields must be filled depends on securityLevel, and NONE counts as an unset protocol.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;

import lombok.Data;

/**
 * SNMPv3 user security parameters.
 */
@Data
public class SnmpV3Config {
    private String userName;
    private SnmpV3SecurityLevel securityLevel;
    private SnmpV3Authentication authProtocol;
    private String authPassword;
    private SnmpV3Privacy privacyProtocol;
    private String privacyPassword;
}
