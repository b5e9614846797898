/*
 * Request for the check step of a migration (MigrationProcessApi.check). It carries the PI
 * integration object, the target iFlow and package names, optional name prefixes, and lists of
 * XSLT keys, receiver projections, CPI resources, receiver settings and inbound iFlow data.
 * validate checks only the five identifying strings plus whatever the inherited
 * validateCommonParams adds; the lists, prefixes and options go unchecked. Apart from the setters,
 * initProfileTypeIfNull is the only method that changes state, supplying default options when none
 * came in. getFirstIflowMigrationData is derived from the inbound list and hidden from Jackson
 * output.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garravan.irt.common.model.transport.ReceiverProjectionConfig;
import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.conversion.xslt.XsltKey;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;
import com.garravan.irt.devops.pitocpimigration.dto.MigrationOptions;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class MigrationCheckRequest extends AbstractProcessRequest {

    /**
     * Required: validate rejects a blank value, as it also does for cpiAgentId,
     * iflowTechnicalName, iflowDisplayedName and packageName.
     */
    private String piIntegrationObjectId;
    private String cpiAgentId;
    /**
     * A primitive, so it reads false when never set; validate does not look at it.
     */
    private boolean initialCheck;
    private String iflowTechnicalName;
    private String iflowDisplayedName;
    private String packageName;
    /**
     * The prefixes are optional, since validate does not check them.
     */
    private String iflowTechnicalNamePrefix;
    private String iflowDisplayedNamePrefix;

    /**
     * Same element type as MigrationSettings.xsltKeyWithFilePaths, under a differently spelled
     * name.
     */
    private List<XsltKeyWithFilePath> xsltKeysWithFilePath;
    private List<ReceiverProjectionConfig> receiverProjectionConfigs;
    private List<CpiResource> cpiResources;
    /**
     * May be null until initProfileTypeIfNull runs.
     */
    private MigrationOptions migrationOptions;
    /**
     * validate does not check the receiver settings or the inbound iFlow data; the inbound list
     * may be null, and getFirstIflowMigrationData handles that case.
     */
    private List<ReceiverSettings> receiverSettingsList;
    private List<IFlowMigrationData> inboundIflowMigrationDataList;

    /**
     * Replaces a null migrationOptions with a fresh MigrationOptions from its no-argument
     * constructor and leaves existing options untouched, so a second call has no further effect;
     * run it before code that reads getMigrationOptions without a null check.
     */
    public void initProfileTypeIfNull() {
        if (migrationOptions == null) {
            migrationOptions = new MigrationOptions();
        }
    }

    /**
     * Runs all five blank checks and then the inherited validateCommonParams against one
     * Validator, and calls throwIfAtLeastOneErrorRegistered only afterwards. The exception is
     * therefore built by IllegalArgumentException::new with the prefix "MigrationCheckRequest is
     * not valid: ". The order matters: a check placed after the throw call would never be
     * reported.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigrationCheckRequest is not valid: ");
        validator.requireStringIsNotBlank(piIntegrationObjectId, "piIntegrationObjectId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validator.requireStringIsNotBlank(iflowTechnicalName, "iflowTechnicalName must be defined");
        validator.requireStringIsNotBlank(iflowDisplayedName, "iflowDisplayedName must be defined");
        validator.requireStringIsNotBlank(packageName, "packageName must be defined");

        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public String getPiIntegrationObjectId() {
        return piIntegrationObjectId;
    }

    public String getCpiAgentId() {
        return cpiAgentId;
    }

    public boolean isInitialCheck() {
        return initialCheck;
    }

    public String getIflowTechnicalName() {
        return iflowTechnicalName;
    }

    public String getIflowDisplayedName() {
        return iflowDisplayedName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIflowTechnicalNamePrefix() {
        return iflowTechnicalNamePrefix;
    }

    public String getIflowDisplayedNamePrefix() {
        return iflowDisplayedNamePrefix;
    }

    public List<XsltKeyWithFilePath> getXsltKeysWithFilePath() {
        return xsltKeysWithFilePath;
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

    /**
     * The first inbound iFlow, or null when there is none.
     */
    @JsonIgnore
    public IFlowMigrationData getFirstIflowMigrationData() {
        // CollectionUtils.isEmpty is true for both a null and an empty list, so either gives null;
        // for a list [a, b] the result is a. @JsonIgnore stops Jackson from writing this derived
        // value as a firstIflowMigrationData property.
        return CollectionUtils.isEmpty(inboundIflowMigrationDataList) ? null : inboundIflowMigrationDataList.get(0);
    }

    public void setPiIntegrationObjectId(String piIntegrationObjectId) {
        this.piIntegrationObjectId = piIntegrationObjectId;
    }

    public void setCpiAgentId(String cpiAgentId) {
        this.cpiAgentId = cpiAgentId;
    }

    public void setInitialCheck(boolean initialCheck) {
        this.initialCheck = initialCheck;
    }

    public void setIflowTechnicalName(String iflowTechnicalName) {
        this.iflowTechnicalName = iflowTechnicalName;
    }

    public void setIflowDisplayedName(String iflowDisplayedName) {
        this.iflowDisplayedName = iflowDisplayedName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setIflowTechnicalNamePrefix(String iflowTechnicalNamePrefix) {
        this.iflowTechnicalNamePrefix = iflowTechnicalNamePrefix;
    }

    public void setIflowDisplayedNamePrefix(String iflowDisplayedNamePrefix) {
        this.iflowDisplayedNamePrefix = iflowDisplayedNamePrefix;
    }

    public void setXsltKeysWithFilePath(List<XsltKeyWithFilePath> xsltKeysWithFilePath) {
        this.xsltKeysWithFilePath = xsltKeysWithFilePath;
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
        // Prints only this class's fields; nothing inherited from AbstractProcessRequest appears,
        // since super.toString is not called.
        return "MigrationCheckRequest(" +
                "piIntegrationObjectId=" + getPiIntegrationObjectId() +
                ", cpiAgentId=" + getCpiAgentId() +
                ", initialCheck=" + isInitialCheck() +
                ", iflowTechnicalName=" + getIflowTechnicalName() +
                ", iflowDisplayedName=" + getIflowDisplayedName() +
                ", packageName=" + getPackageName() +
                ", iflowTechnicalNamePrefix=" + getIflowTechnicalNamePrefix() +
                ", iflowDisplayedNamePrefix=" + getIflowDisplayedNamePrefix() +
                ", xsltKeysWithFilePath=" + getXsltKeysWithFilePath() +
                ", receiverProjectionConfigs=" + getReceiverProjectionConfigs() +
                ", cpiResources=" + getCpiResources() +
                ", migrationOptions=" + getMigrationOptions() +
                ", receiverSettingsList=" + getReceiverSettingsList() +
                ", inboundIflowMigrationDataList=" + getInboundIflowMigrationDataList() +
                ')';
    }

    /**
     * Pairs an XsltKey with a migration template id; both are plain mutable properties set after
     * the implicit no-argument constructor.
     */
    public static class XsltKeyWithFilePath {
        private XsltKey xsltKey;
        private String migrationTemplateId;

        public XsltKey getXsltKey() {
            return xsltKey;
        }

        public String getMigrationTemplateId() {
            return migrationTemplateId;
        }

        public void setXsltKey(XsltKey xsltKey) {
            this.xsltKey = xsltKey;
        }

        public void setMigrationTemplateId(String migrationTemplateId) {
            this.migrationTemplateId = migrationTemplateId;
        }

        @Override
        public String toString() {
            return "MigrationCheckRequest.XsltKeyWithFilePath(" +
                    "xsltKey=" + getXsltKey() +
                    ", migrationTemplateId=" + getMigrationTemplateId() +
                    ')';
        }
    }
}
