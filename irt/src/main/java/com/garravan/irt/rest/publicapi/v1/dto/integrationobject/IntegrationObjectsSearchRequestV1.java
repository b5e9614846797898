/*
 * Request body for the public integration object search, turned into the common search criteria by
 * `toIntegrationObjectSearchCriteria`. Filter fields left null add no condition, as the schema
 * description says. The boolean `init*` and `count*` flags choose which related data the search
 * loads. The header and scenario ids narrow PRO object data only when that data is requested. The
 * caller supplies the organization id on conversion, so it is never read from the request fields.
 */
package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(description = "If a field is null it will just not be added to the select request, " +
    "so all objects with any value of that field can be selected")
public class IntegrationObjectsSearchRequestV1 {

    private String agentId;
    /**
     * Optional id filter; a null list adds no condition at all.
     */
    private List<String> integrationObjectIds;

    /**
     * Hidden only in the generated schema. It still has a setter and is passed into the criteria
     * like any other filter.
     */
    @Schema(hidden = true)
    private List<String> integrationObjectHashes;

    private List<String> trackedObjectGroupIds;
    private IntegrationObjectType objectType;

    /**
     * Defaults to 0 and is also hidden from the schema. Because it is a boxed `Integer`, a caller
     * passing null through the setter forwards null to the criteria instead of 0.
     */
    @Schema(hidden = true)
    private Integer minTestCaseCount = 0;

    /**
     * Boxed on purpose, giving three states: null selects deleted and non-deleted objects alike,
     * while `true` or `false` restricts to one state.
     */
    private Boolean deleted;

    @Schema(description = "Add object data to the response")
    private boolean initObjectData;

    @Schema(description = "Add test configuration to the response")
    private boolean initTestConfiguration;

    @Schema(description = "Add recording configuration to the response")
    private boolean initRecordingConfiguration;

    @Schema(description = "Add count of recording requests (related to the integration object) to the response")
    private boolean countRecordingRequests;

    @Schema(description = "Used only for PRO objects and if initObjectData is true")
    private MessageHeaderIDV1 header;

    @Schema(description = "Used only for PRO objects and if initObjectData is true")
    private List<String> scenarioIds;

    /**
     * Builds the criteria positionally, with `organizationId` first and the fields in declaration
     * order. Several neighbouring arguments share a type, such as the `List<String>` lists and the
     * booleans, so swapping two of them still compiles while silently changing what is filtered or
     * loaded.
     */
    public IntegrationObjectSearchCriteria toIntegrationObjectSearchCriteria(String organizationId) {
        // Only the nested header needs type conversion; every other field is passed through as the
        // same object reference.
        MessageHeaderID messageHeaderID = IntegrationObjectStructMapperV1.INSTANCE.messageHeaderIDV1ToMessageHeaderID(header);
        return new IntegrationObjectSearchCriteria(organizationId, agentId, integrationObjectIds, integrationObjectHashes,
            trackedObjectGroupIds, objectType, minTestCaseCount, deleted, initObjectData, initTestConfiguration,
            initRecordingConfiguration, countRecordingRequests, messageHeaderID, scenarioIds);
    }


    public String getAgentId() {
        return this.agentId;
    }

    public List<String> getIntegrationObjectIds() {
        return this.integrationObjectIds;
    }

    public List<String> getIntegrationObjectHashes() {
        return this.integrationObjectHashes;
    }

    public List<String> getTrackedObjectGroupIds() {
        return this.trackedObjectGroupIds;
    }

    public IntegrationObjectType getObjectType() {
        return this.objectType;
    }

    public Integer getMinTestCaseCount() {
        return this.minTestCaseCount;
    }

    public Boolean getDeleted() {
        return this.deleted;
    }

    public boolean isInitObjectData() {
        return this.initObjectData;
    }

    public boolean isInitTestConfiguration() {
        return this.initTestConfiguration;
    }

    public boolean isInitRecordingConfiguration() {
        return this.initRecordingConfiguration;
    }

    public boolean isCountRecordingRequests() {
        return this.countRecordingRequests;
    }

    public MessageHeaderIDV1 getHeader() {
        return this.header;
    }

    public List<String> getScenarioIds() {
        return this.scenarioIds;
    }

    public void setAgentId(final String agentId) {
        this.agentId = agentId;
    }

    public void setIntegrationObjectIds(final List<String> integrationObjectIds) {
        this.integrationObjectIds = integrationObjectIds;
    }

    public void setIntegrationObjectHashes(final List<String> integrationObjectHashes) {
        this.integrationObjectHashes = integrationObjectHashes;
    }

    public void setTrackedObjectGroupIds(final List<String> trackedObjectGroupIds) {
        this.trackedObjectGroupIds = trackedObjectGroupIds;
    }

    public void setObjectType(final IntegrationObjectType objectType) {
        this.objectType = objectType;
    }

    public void setMinTestCaseCount(final Integer minTestCaseCount) {
        this.minTestCaseCount = minTestCaseCount;
    }

    public void setDeleted(final Boolean deleted) {
        this.deleted = deleted;
    }

    public void setInitObjectData(final boolean initObjectData) {
        this.initObjectData = initObjectData;
    }

    public void setInitTestConfiguration(final boolean initTestConfiguration) {
        this.initTestConfiguration = initTestConfiguration;
    }

    public void setInitRecordingConfiguration(final boolean initRecordingConfiguration) {
        this.initRecordingConfiguration = initRecordingConfiguration;
    }

    public void setCountRecordingRequests(final boolean countRecordingRequests) {
        this.countRecordingRequests = countRecordingRequests;
    }

    public void setHeader(final MessageHeaderIDV1 header) {
        this.header = header;
    }

    public void setScenarioIds(final List<String> scenarioIds) {
        this.scenarioIds = scenarioIds;
    }

    /**
     * Prints every field through its getter; the header prints through
     * `MessageHeaderIDV1.toString`.
     */
    public String toString() {
        return "IntegrationObjectsSearchRequestV1(agentId=" + this.getAgentId() + ", integrationObjectIds=" + this.getIntegrationObjectIds() + ", integrationObjectHashes=" + this.getIntegrationObjectHashes() + ", trackedObjectGroupIds=" + this.getTrackedObjectGroupIds() + ", objectType=" + this.getObjectType() + ", minTestCaseCount=" + this.getMinTestCaseCount() + ", deleted=" + this.getDeleted() + ", initObjectData=" + this.isInitObjectData() + ", initTestConfiguration=" + this.isInitTestConfiguration() + ", initRecordingConfiguration=" + this.isInitRecordingConfiguration() + ", countRecordingRequests=" + this.isCountRecordingRequests() + ", header=" + this.getHeader() + ", scenarioIds=" + this.getScenarioIds() + ")";
    }
}
