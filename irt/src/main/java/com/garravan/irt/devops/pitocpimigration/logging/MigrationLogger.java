/*
 * Static helper that wraps a message in an entry and appends it to the given log data; the private
 * constructor blocks instantiation.
 */
package com.garravan.irt.devops.pitocpimigration.logging;

public class MigrationLogger {

    private MigrationLogger() {}

    public static void addMessage(MigrationLogData migrationLogData, MigrationLogType type, MigrationLogStage stage, String message, String relatedToObjects) {
        // Null log data drops the message silently, so callers may run without collecting logs.
        if (migrationLogData == null) {
            return;
        }

        migrationLogData.getMigrationLogDataEntryList().add(
            new MigrationLogDataEntry(type, stage, message, relatedToObjects)
        );

    }
}
