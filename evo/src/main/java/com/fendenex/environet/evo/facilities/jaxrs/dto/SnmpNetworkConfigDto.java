/*
 * SNMP settings of a device: version, transport, community string, ping OIDs, MIB file, trap
 * handling with its alarm class, and the SNMPv3 user, authentication and privacy settings. Each v3
 * password has a primitive flag beside it saying whether one is set; the flag defaults to false.
 */
package com.fendenex.environet.evo.facilities.jaxrs.dto;

import lombok.Data;

@Data
public class SnmpNetworkConfigDto {

    private java.lang.String communityString;
    private java.lang.Boolean forcePollOnTrap;
    private java.lang.String mibFile;
    private java.lang.String pingOids;
    private com.fendenex.common.protocol.snmp.SnmpTransport transport;
    private com.fendenex.environet.evo.facilities.jaxrs.dto.AlarmClassDto trapAlarmClass;
    private java.lang.Boolean trapsEnabled;
    private java.lang.String v3AuthPassword;
    private boolean v3AuthPasswordSet;
    private com.fendenex.common.protocol.snmp.SnmpV3Authentication v3AuthProtocol;
    private java.lang.String v3PrivacyPassword;
    private boolean v3PrivacyPasswordSet;
    private com.fendenex.common.protocol.snmp.SnmpV3Privacy v3PrivacyProtocol;
    private java.lang.String v3UserName;
    private com.fendenex.common.protocol.snmp.SnmpVersion version;
}
