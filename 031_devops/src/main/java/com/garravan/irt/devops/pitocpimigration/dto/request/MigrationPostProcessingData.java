/*
 * Holds the PI object id, CPI agent, iFlow name, a map from PI receiver info to iFlow element ids,
 * CPI resources, and who migrated and when. It is Serializable and can be built empty for setters
 * or with every field at once.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

@ToString
@Getter
@Setter
public class MigrationPostProcessingData implements Serializable {

    private String piIntegrationObjectId;
    private String cpiAgentId;
    private String iflowTechnicalName;
    private Map<String, String> piReceiverInfoToIFlowElementId;
    private List<CpiResource> cpiResources;
    private String migratedBy;
    private Date migratedAt;

    public MigrationPostProcessingData() {
    }

    /**
     * Stores each argument as given, so the map and list are shared with the caller rather than
     * copied, and later changes on either side show on both.
     */
    public MigrationPostProcessingData(
            String piIntegrationObjectId,
            String cpiAgentId,
            String iflowTechnicalName,
            Map<String, String> piReceiverInfoToIFlowElementId,
            List<CpiResource> cpiResources,
            String migratedBy,
            Date migratedAt
    ) {
        this.piIntegrationObjectId = piIntegrationObjectId;
        this.cpiAgentId = cpiAgentId;
        this.iflowTechnicalName = iflowTechnicalName;
        this.piReceiverInfoToIFlowElementId = piReceiverInfoToIFlowElementId;
        this.cpiResources = cpiResources;
        this.migratedBy = migratedBy;
        this.migratedAt = migratedAt;
    }

}
