/*
 * Holds the settings for talking to one SNMP agent; Lombok generates accessors, equality and
 * toString, and the field initializers supply the defaults for a new instance.
 */
package com.fendenex.common.protocol.snmp.svc;

import static org.apache.commons.lang3.StringUtils.EMPTY;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

import com.fendenex.common.protocol.snmp.SnmpTransport;
import com.fendenex.common.protocol.snmp.SnmpVersion;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * A data object for SNMP configuration information.
 */

@Data
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class SnmpConfig {

    public static final int SNMP_DEFAULT_PORT = 161;

    public static final int SNMP_DEFAULT_TRAP_PORT = 162;

    /**
     * Used as the default for timeout when no positive value is supplied.
     */
    public static final long DEFAULT_TIME_OUT = 15000;

    public static final int DEFAULT_RETRY_COUNT = 1;

    // SNMP common props

    private Integer port = SNMP_DEFAULT_PORT;

    private SnmpTransport transport = SnmpTransport.UDP;

    private String readCommunity;

    private String writeCommunity;

    private SnmpVersion snmpVersion;

    /**
     * Set only when a version 3 user is configured, and otherwise null.
     */
    private SnmpV3Config snmpV3Parameters;

    private Long timeout = DEFAULT_TIME_OUT;

    private Integer retryCount = DEFAULT_RETRY_COUNT;

    /**
     * The write community is preferred over the read community; if both are null or empty, the
     * result is the empty string and never null.
     */
    public String getCommunity() {

        String communityStr = EMPTY;

        if (isNotEmpty(getWriteCommunity())) {
            communityStr = getWriteCommunity();
        } else if (isNotEmpty(getReadCommunity())) {
            communityStr = getReadCommunity();
        }

        return communityStr;
    }
}
