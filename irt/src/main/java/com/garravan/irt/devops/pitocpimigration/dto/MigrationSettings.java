/*
 * Bundles the inputs a migration run works from: XSLT keys with template ids, receiver projection
 * configs, CPI resources, migration options, receiver settings and inbound iFlow data. The
 * four-argument constructor fills only the first four fields. The receiver settings and inbound
 * iFlow lists stay null until their setters run. Getters hand back the stored references, so a
 * caller that changes a returned list changes this object's state too. toString builds its text
 * through the getters.
 */
package com.garravan.irt.devops.pitocpimigration.dto;

import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.IFlowMigrationData;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.MigrationCheckRequest;
import com.garravan.irt.devops.pitocpimigration.migrationprocess.api.ReceiverSettings;

import java.util.List;

/**
 * Holds the migration settings.
 */
public class MigrationSettings {

    /**
     * The element type is nested in MigrationCheckRequest, whose matching field is spelled
     * xsltKeysWithFilePath; because the names differ, copying between the two by property name
     * will not pair them.
     */
    private List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeyWithFilePaths;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private List<CpiResource> cpiResources;

    private MigrationOptions migrationOptions;

    /**
     * No constructor sets this list or the next one, so both are null on a fresh object until set.
     */
    private List<ReceiverSettings> receiverSettingsList;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;

    /**
     * Leaves every field null; fill the object through the setters.
     */
    public MigrationSettings() {
    }

    /**
     * Stores the given references as they are, with no null check or copy.
     */
    public MigrationSettings(List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeyWithFilePaths,
                             List<ReceiverProjectionConfig> receiverProjectionConfigs,
                             List<CpiResource> cpiResources,
                             MigrationOptions migrationOptions) {
        this.xsltKeyWithFilePaths = xsltKeyWithFilePaths;
        this.receiverProjectionConfigs = receiverProjectionConfigs;
        this.cpiResources = cpiResources;
        this.migrationOptions = migrationOptions;
    }

    public List<MigrationCheckRequest.XsltKeyWithFilePath> getXsltKeyWithFilePaths() {
        return xsltKeyWithFilePaths;
    }

    public List<ReceiverProjectionConfig> getReceiverProjectionConfigs() {
        return receiverProjectionConfigs;
    }

    public List<CpiResource> getCpiResources() {
        return cpiResources;
    }

    public MigrationOptions getMigrationOptions() {
        return migrationOptions;
    }

    public List<ReceiverSettings> getReceiverSettingsList() {
        return receiverSettingsList;
    }

    public List<IFlowMigrationData> getInboundIflowMigrationDataList() {
        return inboundIflowMigrationDataList;
    }

    public void setXsltKeyWithFilePaths(List<MigrationCheckRequest.XsltKeyWithFilePath> xsltKeyWithFilePaths) {
        this.xsltKeyWithFilePaths = xsltKeyWithFilePaths;
    }

    public void setReceiverProjectionConfigs(List<ReceiverProjectionConfig> receiverProjectionConfigs) {
        this.receiverProjectionConfigs = receiverProjectionConfigs;
    }

    public void setCpiResources(List<CpiResource> cpiResources) {
        this.cpiResources = cpiResources;
    }

    public void setMigrationOptions(MigrationOptions migrationOptions) {
        this.migrationOptions = migrationOptions;
    }

    public void setReceiverSettingsList(List<ReceiverSettings> receiverSettingsList) {
        this.receiverSettingsList = receiverSettingsList;
    }

    public void setInboundIflowMigrationDataList(List<IFlowMigrationData> inboundIflowMigrationDataList) {
        this.inboundIflowMigrationDataList = inboundIflowMigrationDataList;
    }

    @Override
    public String toString() {
        // Each list is printed through its own toString, so large lists give long output, and
        // unset fields print as null.
        return "MigrationSettings(" +
                "xsltKeyWithFilePaths=" + getXsltKeyWithFilePaths() +
                ", receiverProjectionConfigs=" + getReceiverProjectionConfigs() +
                ", cpiResources=" + getCpiResources() +
                ", migrationOptions=" + getMigrationOptions() +
                ", receiverSettingsList=" + getReceiverSettingsList() +
                ", inboundIflowMigrationDataList=" + getInboundIflowMigrationDataList() +
                ')';
    }
}
