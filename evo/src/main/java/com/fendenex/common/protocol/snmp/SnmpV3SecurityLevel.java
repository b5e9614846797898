/*
 * SNMPv3 security levels, with a mapping from a network configuration's authentication and privacy
 * protocols in which null and NONE count alike.
 */
package com.fendenex.common.protocol.snmp;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.environet.evo.facilities.jaxrs.dto.SnmpNetworkConfigDto;

/**
 * SNMPv3 security levels.
 */
public enum SnmpV3SecurityLevel {
    NO_AUTH_NO_PRIV, AUTH_NO_PRIV, AUTH_PRIV;

    /** The level the configuration's authentication and privacy protocols give. */
    public static SnmpV3SecurityLevel fromSnmpNetworkConfig(SnmpNetworkConfigDto config) {
        if (config == null) {
            return NO_AUTH_NO_PRIV;
        }
        boolean auth = config.getV3AuthProtocol() != null && config.getV3AuthProtocol() != SnmpV3Authentication.NONE;
        boolean priv = config.getV3PrivacyProtocol() != null && config.getV3PrivacyProtocol() != SnmpV3Privacy.NONE;
        // Privacy counts only with authentication: SHA1 with AES128 gives AUTH_PRIV, NONE with
        // AES128 gives NO_AUTH_NO_PRIV, and SHA1 with no privacy gives AUTH_NO_PRIV.
        if (!auth) {
            return NO_AUTH_NO_PRIV;
        }
        return priv ? AUTH_PRIV : AUTH_NO_PRIV;
    }
}
