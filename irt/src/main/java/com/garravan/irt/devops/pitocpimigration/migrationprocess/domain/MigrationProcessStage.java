/*
 * Lists the stages of a migration run, stored in the context by name.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

public enum MigrationProcessStage {
    CONVERT_FROM_PI_OBJECT,
    UPLOAD_IFLOW,
    POST_SYNCHRONIZATION,
    MIGRATION_POST_PROCESSING;
}
