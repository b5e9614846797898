/*
 * Builds an SnmpConfig from a device's network settings DTO. The version is always copied, and the
 * community string goes into both the read and write slots. Port, transport, timeout and retry
 * count replace the defaults only when they are present and positive or non-null. The version 3
 * user settings are filled in only when a non-blank user name exists.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.environet.evo.facilities.jaxrs.dto.NetworkConfigDto;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

public class SnmpConfigService {
    /**
     * Generate SnmpConfig from Device.networkConfig
     * 
     * @param networkConfigDto
     * @return null if not exist
     */
    public static SnmpConfig convertDeviceSnmpConfigToSnmpConfig(NetworkConfigDto networkConfigDto) {
        SnmpConfig snmpConfig = null;
        // A missing DTO or a missing SNMP section gives null, not a default config.
        if (networkConfigDto == null || networkConfigDto.getSnmpConfig() == null) {
            return snmpConfig;
        }

        snmpConfig = new SnmpConfig();
        SnmpNetworkConfigDto snmpNetworkConfigDto = networkConfigDto.getSnmpConfig();
        snmpConfig.setSnmpVersion(snmpNetworkConfigDto.getVersion());
        snmpConfig.setReadCommunity(snmpNetworkConfigDto.getCommunityString());
        // One community string is used for both reads and writes, so getCommunity returns it in
        // either case.
        snmpConfig.setWriteCommunity(snmpNetworkConfigDto.getCommunityString());

        // Null, zero or negative ports keep SNMP_DEFAULT_PORT (161); for example, port 0 leaves
        // 161.
        if (networkConfigDto.getPort() != null && networkConfigDto.getPort() > 0) {
            snmpConfig.setPort(networkConfigDto.getPort());
        }

        if (snmpNetworkConfigDto.getTransport() != null) {
            snmpConfig.setTransport(snmpNetworkConfigDto.getTransport());
        }

        // Likewise, non-positive timeouts and retry counts keep DEFAULT_TIME_OUT and
        // DEFAULT_RETRY_COUNT.
        if (networkConfigDto.getResponseTimeout() != null && networkConfigDto.getResponseTimeout() > 0) {
            snmpConfig.setTimeout(networkConfigDto.getResponseTimeout());
        }

        if (networkConfigDto.getRetryCount() != null && networkConfigDto.getRetryCount() > 0) {
            snmpConfig.setRetryCount(networkConfigDto.getRetryCount());
        }

        // The version 3 settings are copied only when a user name is set, so auth and privacy
        // settings without a user are dropped.
        if (!snmpV3UserIsSet(snmpNetworkConfigDto)) {
            snmpConfig.setSnmpV3Parameters(null);
        } else {
            if (snmpConfig.getSnmpV3Parameters() == null) {
                snmpConfig.setSnmpV3Parameters(new SnmpV3Config());
            }
            SnmpV3Config snmpV3Config = snmpConfig.getSnmpV3Parameters();
            snmpV3Config.setUserName(snmpNetworkConfigDto.getV3UserName());
            // The security level is worked out from the whole DTO, not taken from a single field.
            snmpV3Config.setSecurityLevel(SnmpV3SecurityLevel.fromSnmpNetworkConfig(snmpNetworkConfigDto));
            snmpV3Config.setAuthProtocol(snmpNetworkConfigDto.getV3AuthProtocol());
            snmpV3Config.setAuthPassword(snmpNetworkConfigDto.getV3AuthPassword());
            snmpV3Config.setPrivacyProtocol(snmpNetworkConfigDto.getV3PrivacyProtocol());
            snmpV3Config.setPrivacyPassword(snmpNetworkConfigDto.getV3PrivacyPassword());
        }
        return snmpConfig;
    }

    private static boolean snmpV3UserIsSet(SnmpNetworkConfigDto snmpNetworkConfigDto) {
        String username = snmpNetworkConfigDto == null ? null : snmpNetworkConfigDto.getV3UserName();
        // A name made only of spaces counts as unset after trimming.
        return username != null && !username.trim().isEmpty();
    }

}
