/*
 * Two operations, check and migratePreparedArchive, each overloaded for a general request and an
 * operation-mapping request; all four return a String.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

public interface MigrationProcessApi {

    String check(MigrationCheckRequest migrationProcessRequest);

    String migratePreparedArchive(MigrationRequest migrationRequest);

    String check(OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest);

    String migratePreparedArchive(OperationMappingMigrationRequest operationMappingMigrationRequest);

}
