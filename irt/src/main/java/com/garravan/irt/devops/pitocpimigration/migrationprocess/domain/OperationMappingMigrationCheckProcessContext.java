/*
 * Holds the state of an operation mapping migration check: the request it began with, the preview
 * it produces, and its stage. It takes the same check stage enum as the plain migration check
 * context, so both record identical stage strings.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.response.MigrationPreview;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationCheckRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@ToString(callSuper = true)
@Getter
public class OperationMappingMigrationCheckProcessContext extends MigrationProcessAbstractContext {
    private final OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest;

    @Setter
    private MigrationPreview migrationPreview;

    public OperationMappingMigrationCheckProcessContext(String id, String organizationId, OperationMappingMigrationCheckRequest operationMappingMigrationCheckRequest) {
        super(id, organizationId);
        this.operationMappingMigrationCheckRequest = operationMappingMigrationCheckRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration check process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationCheckRequest;
    }

    /**
     * Writes the constant's name into the shared stage field. This replaces any earlier value,
     * including FAILED or COMPLETED if either was already set, so a finished process reads as
     * unfinished again.
     */
    public void setStage(MigrationCheckProcessStage migrationCheckProcessStage) {
        this.stage = migrationCheckProcessStage.name();
    }
}
