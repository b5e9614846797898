/*
 * License validation modes; only development and migration tickets map to a mode, and the mapping
 * never yields PI_TO_CPI_MIGRATION.
 */
package com.garravan.irt.common.model.enumeration;

public enum LicenseValidationType {
    STANDARD_DEVELOPMENT,
    STANDARD_MIGRATION,
    PI_TO_CPI_MIGRATION;

    public static LicenseValidationType fromTicketType(TicketType ticketType) {
        if (ticketType == TicketType.DEVELOPMENT) {
            return STANDARD_DEVELOPMENT;
        } else if (ticketType == TicketType.MIGRATION) {
            return STANDARD_MIGRATION;
        }
        return null;
    }
}
