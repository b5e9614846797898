/*
 * One trap receiver: whether it is enabled, its address and port, SNMP version and notification
 * type.
 */
package com.fendenex.environet.evo.admin.jaxrs.dto;

import lombok.Data;

@Data
public class TrapSenderDto {

    private java.lang.Boolean enabled;
    private java.lang.String ipAddress;
    private com.fendenex.common.protocol.snmp.NotificationType notificationType;
    private java.lang.Integer port;
    private com.fendenex.common.protocol.snmp.SnmpVersion version;
}
