/*
 * Public API v1 view of an integration object, built from the common model by the static factory
 * `fromIntegrationObject`. The factory first copies the flat fields through the struct mapper
 * singleton. It then looks at the runtime type of the model's object data and fills exactly one of
 * the two nested metadata properties, PRO or CPI. Everything else is a mutable bean property, and
 * the JSON response and generated API schema read it through the getters. No call order is
 * required beyond building through the factory, or through setters when building by hand.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

public class IntegrationObjectV1 {

    /**
     * Identifier of the integration object itself; the `*DataId` and `*ConfigurationId` fields
     * below refer to other records by id.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentId;

    /**
     * Holds the id of the CPI-side data record, whereas the nested `cpiIntegrationObjectData`
     * holds the mapped content, which is filled only by the factory's CPI branch.
     */
    @Schema(description = "Link to CpiIntegrationObjectDataV1 entity")
    private String hcpObjectDataId;

    /**
     * Counterpart of `hcpObjectDataId` for PRO objects; a maintainer should expect at most one of
     * the two data links to matter for a given `objectType`.
     */
    @Schema(description = "Link to ProIntegrationObjectDataV1 entity")
    private String proObjectDataId;

    @Schema(description = "For PRO object - hash of ProIntegrationObjectDataV1's header, " +
        "for CPI object - hash of CpiIntegrationObjectDataV1's technicalName")
    private String hash;

    /**
     * Decides which of the PRO or CPI fields are meaningful, although the factory branches on the
     * object data's class rather than on this value.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private IntegrationObjectType objectType;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date lastSynchronizationDate;

    /**
     * Optional audit fields for the test configuration; unlike the fields marked required, they
     * may be null in responses.
     */
    private Date testConfigurationModificationDate;

    private String testConfigurationModifiedBy;

    @Schema(description = "Link to ExternalConfigurationStoreEntryV1 entity")
    private String recordingConfigurationId;

    @Schema(description = "Link to ExternalConfigurationStoreEntryV1 entity")
    private String testConfigurationId;

    /**
     * Primitive boolean, so an object whose source value was never set reports `false` rather than
     * null.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean deleted;

    @Schema(description = "Advanced metadata for PRO objects")
    private ProIntegrationObjectDataV1 proIntegrationObjectData;

    @Schema(description = "Advanced metadata for CPI objects")
    private CpiIntegrationObjectDataV1 cpiIntegrationObjectData;

    /**
     * Nested configurations with no schema annotations; the factory itself never sets them, so
     * they stay null unless the mapper or a later caller fills them.
     */
    private TestConfigurationV1 testConfiguration;
    private RecordingConfigurationV1 recordingConfiguration;

    /**
     * Requires a non-null `integrationObject`, because it is dereferenced right after mapping.
     * Example: object data of type `ProIntegrationObjectData` yields a DTO whose PRO metadata is
     * set and whose CPI metadata is left as the mapper produced it.
     */
    public static IntegrationObjectV1 fromIntegrationObject(IntegrationObject integrationObject) {
        IntegrationObjectV1 integrationObjectV1 = IntegrationObjectStructMapperV1.INSTANCE.integrationObjectToIntegrationObjectV1(integrationObject);
        // Branch chosen by the runtime class of the object data. Any other value, including null,
        // falls through to the CPI branch, so a new object data subtype would be treated as CPI
        // unless a branch is added here.
        if (integrationObject.getObjectData() instanceof ProIntegrationObjectData) {
            ProIntegrationObjectDataV1 proIntegrationObjectDataV1 = IntegrationObjectStructMapperV1.INSTANCE.proIntegrationObjectDataToProIntegrationObjectDataV1(integrationObject.getConcreteObjectData(ProIntegrationObjectData.class));
            integrationObjectV1.setProIntegrationObjectData(proIntegrationObjectDataV1);
        } else {
            // Reached for every non-PRO object data; `getConcreteObjectData` is asked for the CPI
            // class, so the model must hold CPI data here for the mapping to make sense.
            CpiIntegrationObjectDataV1 cpiIntegrationObjectDataV1 = IntegrationObjectStructMapperV1.INSTANCE.cpiIntegrationObjectDataToCpiIntegrationObjectDataV1(integrationObject.getConcreteObjectData(CpiIntegrationObjectData.class));
            integrationObjectV1.setCpiIntegrationObjectData(cpiIntegrationObjectDataV1);
        }
        // Exactly one of the two metadata setters has been called on the returned DTO.
        return integrationObjectV1;
    }


    public String getId() {
        return this.id;
    }

    public String getAgentId() {
        return this.agentId;
    }

    public String getHcpObjectDataId() {
        return this.hcpObjectDataId;
    }

    public String getProObjectDataId() {
        return this.proObjectDataId;
    }

    public String getHash() {
        return this.hash;
    }

    public IntegrationObjectType getObjectType() {
        return this.objectType;
    }

    public Date getLastSynchronizationDate() {
        return this.lastSynchronizationDate;
    }

    public Date getTestConfigurationModificationDate() {
        return this.testConfigurationModificationDate;
    }

    public String getTestConfigurationModifiedBy() {
        return this.testConfigurationModifiedBy;
    }

    public String getRecordingConfigurationId() {
        return this.recordingConfigurationId;
    }

    public String getTestConfigurationId() {
        return this.testConfigurationId;
    }

    /**
     * Uses the `is` prefix for the primitive boolean, so bean-based serializers expose it as
     * `deleted`; renaming this method changes the published property name.
     */
    public boolean isDeleted() {
        return this.deleted;
    }

    public ProIntegrationObjectDataV1 getProIntegrationObjectData() {
        return this.proIntegrationObjectData;
    }

    public CpiIntegrationObjectDataV1 getCpiIntegrationObjectData() {
        return this.cpiIntegrationObjectData;
    }

    public TestConfigurationV1 getTestConfiguration() {
        return this.testConfiguration;
    }

    public RecordingConfigurationV1 getRecordingConfiguration() {
        return this.recordingConfiguration;
    }

    public void setId(final String id) {
        this.id = id;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setHcpObjectDataId(final String hcpObjectDataId) {
        this.hcpObjectDataId = hcpObjectDataId;
    }

    public void setProObjectDataId(final String proObjectDataId) {
        this.proObjectDataId = proObjectDataId;
    }

    public void setHash(final String hash) {
        this.hash = hash;
    }

    public void setObjectType(final IntegrationObjectType objectType) {
        this.objectType = objectType;
    }

    public void setLastSynchronizationDate(final Date lastSynchronizationDate) {
        this.lastSynchronizationDate = lastSynchronizationDate;
    }

    public void setTestConfigurationModificationDate(final Date testConfigurationModificationDate) {
        this.testConfigurationModificationDate = testConfigurationModificationDate;
    }

    public void setTestConfigurationModifiedBy(final String testConfigurationModifiedBy) {
        this.testConfigurationModifiedBy = testConfigurationModifiedBy;
    }

    public void setRecordingConfigurationId(final String recordingConfigurationId) {
        this.recordingConfigurationId = recordingConfigurationId;
    }

    public void setTestConfigurationId(final String testConfigurationId) {
        this.testConfigurationId = testConfigurationId;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    public void setProIntegrationObjectData(final ProIntegrationObjectDataV1 proIntegrationObjectData) {
        this.proIntegrationObjectData = proIntegrationObjectData;
    }

    public void setCpiIntegrationObjectData(final CpiIntegrationObjectDataV1 cpiIntegrationObjectData) {
        this.cpiIntegrationObjectData = cpiIntegrationObjectData;
    }

    public void setTestConfiguration(final TestConfigurationV1 testConfiguration) {
        this.testConfiguration = testConfiguration;
    }

    public void setRecordingConfiguration(final RecordingConfigurationV1 recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;
    }

    /**
     * Concatenates every property through its getter. Nested DTOs print through their own
     * `toString`, and unset fields appear as `null`.
     */
    public String toString() {
        return "IntegrationObjectV1(id=" + this.getId() + ", agentId=" + this.getAgentId() + ", hcpObjectDataId=" + this.getHcpObjectDataId() + ", proObjectDataId=" + this.getProObjectDataId() + ", hash=" + this.getHash() + ", objectType=" + this.getObjectType() + ", lastSynchronizationDate=" + this.getLastSynchronizationDate() + ", testConfigurationModificationDate=" + this.getTestConfigurationModificationDate() + ", testConfigurationModifiedBy=" + this.getTestConfigurationModifiedBy() + ", recordingConfigurationId=" + this.getRecordingConfigurationId() + ", testConfigurationId=" + this.getTestConfigurationId() + ", deleted=" + this.isDeleted() + ", proIntegrationObjectData=" + this.getProIntegrationObjectData() + ", cpiIntegrationObjectData=" + this.getCpiIntegrationObjectData() + ", testConfiguration=" + this.getTestConfiguration() + ", recordingConfiguration=" + this.getRecordingConfiguration() + ")";
    }
}
