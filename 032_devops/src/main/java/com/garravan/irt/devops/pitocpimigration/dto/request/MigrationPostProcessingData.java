package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds the data that is needed for the post processing stage.
 */
public class MigrationPostProcessingData implements Serializable {

    /**
     * Every field may be null; nothing here validates them before the post processing stage reads
     * them.
     */
    private String processId;
    private String piIntegrationObjectId;
    private String cpiAgentId;
    private String iflowTechnicalName;
    /**
     * Keys and values are taken as given, with no check for duplicates or blanks.
     */
    private Map<String, String> piReceiverInfoToIFlowElementId;
    private List<CpiResource> cpiResources;
    private String migratedBy;
    /**
     * Date is mutable and is stored and returned without a copy, so a caller that changes it also
     * changes this object.
     */
    private Date migratedAt;

    /**
     * Needed alongside the full constructor so that the object can be built empty and filled
     * through setters.
     */
    public MigrationPostProcessingData() {
    }

    public MigrationPostProcessingData(String processId,
                                       String piIntegrationObjectId,
                                       String cpiAgentId,
                                       String iflowTechnicalName,
                                       Map<String, String> piReceiverInfoToIFlowElementId,
                                       List<CpiResource> cpiResources,
                                       String migratedBy,
                                       Date migratedAt) {
        this.processId = processId;
        this.piIntegrationObjectId = piIntegrationObjectId;
        this.cpiAgentId = cpiAgentId;
        this.iflowTechnicalName = iflowTechnicalName;
        this.piReceiverInfoToIFlowElementId = piReceiverInfoToIFlowElementId;
        this.cpiResources = cpiResources;
        this.migratedBy = migratedBy;
        this.migratedAt = migratedAt;
    }

    public String getProcessId() {
        return processId;
    }

    public String getPiIntegrationObjectId() {
        return piIntegrationObjectId;
    }

    public String getCpiAgentId() {
        return cpiAgentId;
    }

    public String getIflowTechnicalName() {
        return iflowTechnicalName;
    }

    public Map<String, String> getPiReceiverInfoToIFlowElementId() {
        return piReceiverInfoToIFlowElementId;
    }

    public List<CpiResource> getCpiResources() {
        return cpiResources;
    }

    public String getMigratedBy() {
        return migratedBy;
    }

    public Date getMigratedAt() {
        return migratedAt;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void setPiIntegrationObjectId(String piIntegrationObjectId) {
        this.piIntegrationObjectId = piIntegrationObjectId;
    }

    public void setCpiAgentId(String cpiAgentId) {
        this.cpiAgentId = cpiAgentId;
    }

    public void setIflowTechnicalName(String iflowTechnicalName) {
        this.iflowTechnicalName = iflowTechnicalName;
    }

    public void setPiReceiverInfoToIFlowElementId(Map<String, String> piReceiverInfoToIFlowElementId) {
        this.piReceiverInfoToIFlowElementId = piReceiverInfoToIFlowElementId;
    }

    public void setCpiResources(List<CpiResource> cpiResources) {
        this.cpiResources = cpiResources;
    }

    public void setMigratedBy(String migratedBy) {
        this.migratedBy = migratedBy;
    }

    public void setMigratedAt(Date migratedAt) {
        this.migratedAt = migratedAt;
    }

    @Override
    public String toString() {
        return "MigrationPostProcessingData(" +
                "processId=" + getProcessId() +
                ", piIntegrationObjectId=" + getPiIntegrationObjectId() +
                ", cpiAgentId=" + getCpiAgentId() +
                ", iflowTechnicalName=" + getIflowTechnicalName() +
                ", piReceiverInfoToIFlowElementId=" + getPiReceiverInfoToIFlowElementId() +
                ", cpiResources=" + getCpiResources() +
                ", migratedBy=" + getMigratedBy() +
                ", migratedAt=" + getMigratedAt() +
                ')';
    }
}
