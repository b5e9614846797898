/*
 * Request for the migratePreparedArchive step of an operation-mapping migration: the CPI agent, a
 * tracked iFlow object id and an archive name. validate requires all three to be non-blank and
 * then adds the inherited common checks.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

public class OperationMappingMigrationRequest extends AbstractProcessRequest {

    private String cpiAgentId;
    /**
     * Refers to the iFlow by a tracked object id, not by the technical and displayed names that
     * MigrationRequest uses.
     */
    private String iflowTrackedObjectId;
    private String archiveName;

    /**
     * Same pattern as the other requests: every check registers on one Validator, and the single
     * throw call comes last, raising an IllegalArgumentException with this class's prefix.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationRequest is not valid: ");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(iflowTrackedObjectId, "iflowTrackedObjectId must be defined");
        validator.requireStringIsNotBlank(archiveName, "archiveName must be defined");

        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public String getCpiAgentId() {
        return cpiAgentId;
    }

    public String getIflowTrackedObjectId() {
        return iflowTrackedObjectId;
    }

    public String getArchiveName() {
        return archiveName;
    }

    public void setCpiAgentId(String cpiAgentId) {
        this.cpiAgentId = cpiAgentId;
    }

    public void setIflowTrackedObjectId(String iflowTrackedObjectId) {
        this.iflowTrackedObjectId = iflowTrackedObjectId;
    }

    public void setArchiveName(String archiveName) {
        this.archiveName = archiveName;
    }

    @Override
    public String toString() {
        return "OperationMappingMigrationRequest(" +
                "cpiAgentId=" + getCpiAgentId() +
                ", iflowTrackedObjectId=" + getIflowTrackedObjectId() +
                ", archiveName=" + getArchiveName() +
                ')';
    }
}
