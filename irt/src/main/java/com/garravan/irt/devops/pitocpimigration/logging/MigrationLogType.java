/*
 * Severity levels for migration log entries, each paired with a display title that valueOfTitle
 * maps back to its constant.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public enum MigrationLogType {

    ERROR("Error"),
    MANUAL_ACTION_REQUIRED("ManualActionRequired"),
    WARNING("Warning"),
    ADVICE("Advice"),
    INFO("Information");

    private String title;

    MigrationLogType(String title) {
        this.title = title;
    }

    /**
     * Matching is exact and case-sensitive on the title, not the constant name: "Information"
     * gives INFO, "INFO" throws IllegalArgumentException, null returns null.
     */
    public static MigrationLogType valueOfTitle(String title) {
        if (title == null) {
            return null;
        }
        for (MigrationLogType migrationLogType : values()) {
            if (migrationLogType.title.equals(title)) {
                return migrationLogType;
            }
        }

        throw new IllegalArgumentException(String.format("Migration log type with title '%s' wasn't found", title));
    }
}
