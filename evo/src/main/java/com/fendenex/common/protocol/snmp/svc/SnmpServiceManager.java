/*
 * Opens SNMP sessions only for configurations that pass validation: make checks the configuration,
 * then the address, before building a Snmp4jSnmpService, and validateSnmpConfig can also be called
 * on its own to check input early. Every refusal is an InvalidParameterException carrying a
 * message key, and only the first missing item found is reported.
 */
package com.fendenex.common.protocol.snmp.svc;

import com.fendenex.common.protocol.snmp.SnmpV3Authentication;
import com.fendenex.common.protocol.snmp.SnmpV3Privacy;
import com.fendenex.common.protocol.snmp.SnmpV3SecurityLevel;
import com.fendenex.common.protocol.snmp.SnmpVersion;
import com.fendenex.common.util.StringUtils;
import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.io.IOException;

/**
 * Creates SNMP sessions and checks SNMP configurations.
 */
public final class SnmpServiceManager {

    private SnmpServiceManager() {
    }

    /** A session to the agent at the address, with the configuration. */
    public static SnmpService make(String ipAddress, SnmpConfig snmpConfig) throws IOException {
        // The configuration is checked first, so a null configuration with a blank address reports
        // the missing configuration, not the address.
        validateSnmpConfig(snmpConfig);
        if (StringUtils.isNullOrBlank(ipAddress)) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_IP_ADDRESS);
        }
        return new Snmp4jSnmpService(ipAddress, snmpConfig);
    }

    /** Refuses a configuration that lacks what its SNMP version needs. */
    public static void validateSnmpConfig(SnmpConfig snmpConfig) {
        if (snmpConfig == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_CONFIG);
        }
        if (snmpConfig.getSnmpVersion() == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_VERSION);
        }
        if (snmpConfig.getTransport() == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_MISSING_TRANSPORT);
        }
        // Version and transport are needed by every version; SNMPv1 and v2c then need only a
        // non-blank read community, and the user checks below apply to V3 alone.
        if (snmpConfig.getSnmpVersion() != SnmpVersion.V3) {
            if (StringUtils.isNullOrBlank(snmpConfig.getReadCommunity())) {
                throw new InvalidParameterException(MessageKeys.SNMP_MISSING_COMMUNITY);
            }
            return;
        }
        SnmpV3Config v3 = snmpConfig.getSnmpV3Parameters();
        if (v3 == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PARAMETERS);
        }
        if (StringUtils.isNullOrBlank(v3.getUserName())) {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_USERNAME);
        }
        if (v3.getSecurityLevel() == null) {
            throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_SECURITY_LEVEL);
        }
        // The declared security level, not the protocols present, chooses the checks:
        // NO_AUTH_NO_PRIV skips both blocks, AUTH_NO_PRIV needs an authentication protocol and
        // password, and AUTH_PRIV needs those plus a privacy protocol and password. An
        // AUTH_NO_PRIV configuration with SHA1 and a blank password fails at the password check.
        if (v3.getSecurityLevel() != SnmpV3SecurityLevel.NO_AUTH_NO_PRIV) {
            // NONE is refused here just as null is, since it would give no authentication.
            if (v3.getAuthProtocol() == null || v3.getAuthProtocol() == SnmpV3Authentication.NONE) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PROTOCOL);
            }
            if (StringUtils.isNullOrBlank(v3.getAuthPassword())) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_AUTH_PASSWORD);
            }
        }
        if (v3.getSecurityLevel() == SnmpV3SecurityLevel.AUTH_PRIV) {
            if (v3.getPrivacyProtocol() == null || v3.getPrivacyProtocol() == SnmpV3Privacy.NONE) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PROTOCOL);
            }
            if (StringUtils.isNullOrBlank(v3.getPrivacyPassword())) {
                throw new InvalidParameterException(MessageKeys.SNMP_V3_MISSING_PRIVACY_PASSWORD);
            }
        }
    }
}
