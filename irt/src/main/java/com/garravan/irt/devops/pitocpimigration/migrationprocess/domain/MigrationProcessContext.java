/*
 * Holds the state of one migration run as it moves through its stages: the request that started
 * it, plus working data gathered along the way, such as resources, per-iFlow results, the target
 * agent and the integration package. The request is fixed at construction and is handed to the
 * inherited progress machinery as the process request. Every other field of this class is left out
 * of Jackson JSON output by @JsonIgnore.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.integration.cpi.entity.designtime_artifacts.IntegrationPackage;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationResult;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationRequest;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

@Getter
@Setter
@ToString(callSuper = true)
public class MigrationProcessContext extends MigrationProcessAbstractContext {

    private final MigrationRequest migrationRequest;
    @JsonIgnore
    private String piIntegrationObjectId;
    @JsonIgnore
    private List<CpiResource> cpiResources;
    @JsonIgnore
    private List<MigrationResult.IFlowMigrationResult> iflowMigrationResults;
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
    @JsonIgnore
    private Map<TrackedObjectType, List<String>> typeToPartnerDirectoryObjectsForSynchronization;

    public MigrationProcessContext(String requestId, String organizationId, MigrationRequest migrationRequest) {
        super(requestId, organizationId);
        this.migrationRequest = migrationRequest;
        // Starts empty rather than null, so callers can add entries per type at once; EnumMap
        // keeps its keys in TrackedObjectType declaration order and rejects null keys.
        this.typeToPartnerDirectoryObjectsForSynchronization = new EnumMap<>(TrackedObjectType.class);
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
     * Stores the enum constant's name in the inherited string stage field; a null argument throws
     * NullPointerException.
     */
    public void setStage(MigrationProcessStage migrationProcessStage) {
        stage = migrationProcessStage.name();
    }
}
