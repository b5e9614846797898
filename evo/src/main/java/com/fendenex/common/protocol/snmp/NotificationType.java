/*
 * The three kinds of SNMP notification that can be sent: a version-1 trap, a trap and an inform.
 */
package com.fendenex.common.protocol.snmp;

public enum NotificationType {
    V1_TRAP,
    TRAP,
    INFORM
}
