/*
 * Carries what the post-processing stage needs after a migration, in one of two shapes. The
 * eight-argument constructor describes a single iFlow through iflowTechnicalName and one
 * receiver-to-element map. The ten-argument constructor describes several iFlows through
 * iflowDataList, where each IFlowData holds its own name, profile type and map, together with name
 * prefixes and options. Fields of the shape not chosen stay null, so readers must check which
 * shape they hold. iflowDataList, both prefixes and migrationOptions have no setters, so the
 * no-argument constructor plus setters can build only the single-iFlow shape.
 */
package com.garravan.irt.devops.pitocpimigration.dto.request;

import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;
import com.garravan.irt.devops.pitocpimigration.dto.ProfileType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Holds the data that is needed for the post processing stage.
 */
public class MigrationPostProcessingData implements Serializable {

    /**
     * Set by both constructors.
     */
    private String processId;
    private String piIntegrationObjectId;
    private String cpiAgentId;
    private String iflowTechnicalName;
    /**
     * Used only in the single-iFlow shape; in the multi-iFlow shape each IFlowData keeps its own
     * map instead.
     */
    private Map<String, String> piReceiverInfoToIFlowElementId;
    private List<CpiResource> cpiResources;
    private String migratedBy;
    /**
     * Date is mutable and kept by reference, so changes made through the getter's result alter
     * this field.
     */
    private Date migratedAt;
    /**
     * Set only by the ten-argument constructor; like the next three fields, it has no setter.
     */
    private List<IFlowData> iflowDataList;
    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;
    private MigrationOptions migrationOptions;

    /**
     * Leaves all fields null; the setters can then fill only the single-iFlow fields.
     */
    public MigrationPostProcessingData() {
    }

    /**
     * Single-iFlow shape: leaves iflowDataList, both prefixes and migrationOptions null. The map
     * and list are stored as given, not copied.
     */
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

    /**
     * Multi-iFlow shape: leaves iflowTechnicalName and piReceiverInfoToIFlowElementId null, since
     * the per-iFlow name and map live in each IFlowData.
     */
    public MigrationPostProcessingData(String processId,
                                       String piIntegrationObjectId,
                                       String cpiAgentId,
                                       List<IFlowData> iflowDataList,
                                       List<CpiResource> cpiResources,
                                       String iflowTechnicalNamePrefix,
                                       String iflowDisplayedNamePrefix,
                                       MigrationOptions migrationOptions,
                                       String migratedBy,
                                       Date migratedAt) {
        this.processId = processId;
        this.piIntegrationObjectId = piIntegrationObjectId;
        this.cpiAgentId = cpiAgentId;
        this.iflowDataList = iflowDataList;
        this.cpiResources = cpiResources;
        this.iflowTechnicalNamePrefix = iflowTechnicalNamePrefix;
        this.iflowDisplayedNamePrefix = iflowDisplayedNamePrefix;
        this.migrationOptions = migrationOptions;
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

    public List<IFlowData> getIflowDataList() {
        return iflowDataList;
    }

    public String getIflowTechnicalNamePrefix() {
        return iflowTechnicalNamePrefix;
    }

    public String getIflowDisplayedNamePrefix() {
        return iflowDisplayedNamePrefix;
    }

    public MigrationOptions getMigrationOptions() {
        return migrationOptions;
    }

    /**
     * Setters cover only the eight fields taken by the single-iFlow constructor.
     */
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
        // Lists all twelve fields from both shapes; those of the shape not in use print as null.
        return "MigrationPostProcessingData(" +
                "processId=" + getProcessId() +
                ", piIntegrationObjectId=" + getPiIntegrationObjectId() +
                ", cpiAgentId=" + getCpiAgentId() +
                ", iflowTechnicalName=" + getIflowTechnicalName() +
                ", piReceiverInfoToIFlowElementId=" + getPiReceiverInfoToIFlowElementId() +
                ", cpiResources=" + getCpiResources() +
                ", migratedBy=" + getMigratedBy() +
                ", migratedAt=" + getMigratedAt() +
                ", iflowDataList=" + getIflowDataList() +
                ", iflowTechnicalNamePrefix=" + getIflowTechnicalNamePrefix() +
                ", iflowDisplayedNamePrefix=" + getIflowDisplayedNamePrefix() +
                ", migrationOptions=" + getMigrationOptions() +
                ')';
    }

    /**
     * One migrated iFlow: its technical name, the profile it was built with and the map from PI
     * receiver key to the id of the iFlow element built for it.
     */
    public static class IFlowData implements Serializable {

        /**
         * The fields are final, but the map is kept by reference, so its entries can still change
         * through the caller's handle or the getter's.
         */
        private final String iflowTechnicalName;
        private final ProfileType profileType;
        private final Map<String, String> piReceiverInfoToIFlowElementId;

        /**
         * No null checks: a null name, profile type or map is stored as is.
         */
        public IFlowData(String iflowTechnicalName, ProfileType profileType, Map<String, String> piReceiverInfoToIFlowElementId) {
            this.iflowTechnicalName = iflowTechnicalName;
            this.profileType = profileType;
            this.piReceiverInfoToIFlowElementId = piReceiverInfoToIFlowElementId;
        }

        public String getIflowTechnicalName() {
            return iflowTechnicalName;
        }

        /**
         * Can be tested with ProfileType.isB2bScenarioOrPipelineOutbound, which returns false when
         * this is null.
         */
        public ProfileType getProfileType() {
            return profileType;
        }

        public Map<String, String> getPiReceiverInfoToIFlowElementId() {
            return piReceiverInfoToIFlowElementId;
        }

        @Override
        public String toString() {
            // Also used for each element when the outer toString prints iflowDataList.
            return "MigrationPostProcessingData.IFlowData(" +
                    "iflowTechnicalName=" + getIflowTechnicalName() +
                    ", profileType=" + getProfileType() +
                    ", piReceiverInfoToIFlowElementId=" + getPiReceiverInfoToIFlowElementId() +
                    ')';
        }
    }
}
