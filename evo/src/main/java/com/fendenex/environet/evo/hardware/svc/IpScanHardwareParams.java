/*
 * Bundles the settings for an IP hardware scan: the target addresses, protocol, port and timeout,
 * plus SNMP community or v3 user, authentication and privacy credentials. Lombok's @Data generates
 * the accessors, equals, hashCode and toString.
 */
package com.fendenex.environet.evo.hardware.svc;

import com.fendenex.common.NetworkProtocol;
import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import lombok.Data;

@Data
public class IpScanHardwareParams {

    private String targetIps;
    private NetworkProtocol networkProtocol;
    private int port;
    private SnmpVersion snmpVersion;
    private SnmpTransport transport;
    private Long timeout;
    private String readCommunity;
    private String snmpUserName;
    private SnmpV3Authentication authProtocol;
    private String authPassword;
    private SnmpV3Privacy privacyProtocol;
    private String privacyPassword;

}
