/*
 * Carries the state of one migration run: the request fixed at construction, plus intermediate
 * results that processing steps fill in through setters. These include the source object id,
 * converted resources, the receiver-to-element mapping, target agent, package, description and
 * timestamp. Every one of these working fields is marked to be skipped by Jackson, so of this
 * class's own fields only the request is serialized.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;
import java.util.Map;

@ToString(callSuper = true)
@Getter
@Setter
public class MigrationProcessContext extends MigrationProcessAbstractContext {
    private final MigrationRequest migrationRequest;

    /**
     * Excluded from Jackson serialization, like each field below, so none of these working values
     * appear in the serialized progress result.
     */
    @JsonIgnore
    private String piIntegrationObjectId;
    @JsonIgnore
    private List<CpiResource> cpiResources;
    @JsonIgnore
    private Map<String, String> piReceiverInfoToIFlowElementId;
    @JsonIgnore
    private Date migratedAt;
    @JsonIgnore
    private Agent targetAgent;
    @JsonIgnore
    private IntegrationPackage integrationPackage;
    @JsonIgnore
    private MigrationCheckRequest migrationCheckRequest;
    @JsonIgnore
    private String iflowDescription;

    public MigrationProcessContext(String id, String organizationId, MigrationRequest migrationRequest) {
        super(id, organizationId);
        this.migrationRequest = migrationRequest;
    }

    @Override
    public String getProcessTitle() {
        return "Migration process";
    }

    @Override
    public AbstractProcessRequest getProcessRequest() {
        return migrationRequest;
    }

    /**
     * Overload taking the migration-run enum; it writes the constant's name into the inherited
     * string stage.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        this.stage = migrationProcessStage.name();
    }
}
