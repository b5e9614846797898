/*
 * Lists the stages a migration check can record by name.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

public enum MigrationCheckProcessStage {
    COLLECT_DATA_AND_CONVERT_RESOURCES,
    CONVERT_FROM_PI_OBJECT;
}
