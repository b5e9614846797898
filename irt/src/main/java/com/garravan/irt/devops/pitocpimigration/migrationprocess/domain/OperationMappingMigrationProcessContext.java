/*
 * Holds the state of an operation mapping migration run: the request, plus working data made up of
 * the tracked iflow object, bundled model bytes, target agent and resource list. Each piece of
 * working data is set separately through its setter and stays null until then. Stages come from
 * the migration stage enum, stored by name in the shared field.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.OperationMappingMigrationRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString(callSuper = true)
@Getter
public class OperationMappingMigrationProcessContext extends MigrationProcessAbstractContext {
    private final OperationMappingMigrationRequest operationMappingMigrationRequest;

    /**
     * Jackson leaves this and the other working-data fields out of JSON. The serialized context
     * therefore shows the request and stage but not the bytes, agent or resources.
     */
    @JsonIgnore
    @Setter
    private TrackedObject iflowTrackedObject;
    @JsonIgnore
    @Setter
    private byte[] bundledModel;
    @JsonIgnore
    @Setter
    private Agent targetAgent;
    @JsonIgnore
    @Setter
    private List<CpiResource> cpiResources;

    public OperationMappingMigrationProcessContext(String id, String organizationId, OperationMappingMigrationRequest operationMappingMigrationRequest) {
        super(id, organizationId);
        this.operationMappingMigrationRequest = operationMappingMigrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Operation mapping migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return operationMappingMigrationRequest;
    }

    /**
     * Stores the constant's name, e.g. UPLOAD_IFLOW, in the shared stage field that isFailed and
     * isCompleted read.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }
}
