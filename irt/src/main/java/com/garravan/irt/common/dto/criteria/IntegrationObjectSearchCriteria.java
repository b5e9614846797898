/*
 * Carries the filters and loading flags for an integration-object search, scoped to an
 * organization id that is passed up to the parent criteria class. Instances come from the
 * one-argument constructor plus setters, from builder(organizationId), from toBuilder() on an
 * existing instance, or from the static copy method. Lombok generates the builder from the
 * fourteen-argument constructor. The nested builder class adds technicalName, which that
 * constructor does not take, and sets it after construction in build(). Copies and builders pass
 * list and header references through unchanged, so a copy and its source share those objects.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class IntegrationObjectSearchCriteria extends AbstractEntitySearchCriteria {

    private String agentId;
    private List<String> integrationObjectIds;
    private List<String> integrationObjectHashes;
    private List<String> trackedObjectGroupIds;
    private IntegrationObjectType objectType;
    /**
     * Defaults to 0 only for instances made with the one-argument constructor. The builder
     * constructor overwrites it with whatever the builder holds, which is null when
     * minTestCaseCount(...) was never called.
     */
    private Integer minTestCaseCount = 0;
    /**
     * Boxed, so unlike the primitive flags below it can be left null; the shown code gives it no
     * default.
     */
    private Boolean deleted;
    private boolean initObjectData;
    private boolean initTestConfiguration;
    private boolean initRecordingConfiguration;
    private boolean countRecordingRequests;
    private MessageHeaderID header;
    private List<String> scenarioIds;
    /**
     * Set only through its setter. The copy method, toBuilder and build() each carry it over
     * explicitly.
     */
    private String technicalName;

    public IntegrationObjectSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates a builder from this constructor's parameters under the method name
     * hiddenBuilder. That leaves builder(String) as the public entry point, which always starts
     * with an organization id. Parameters not set on the builder arrive here as null or false.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public IntegrationObjectSearchCriteria(String organizationId,
                                           String agentId,
                                           List<String> integrationObjectIds,
                                           List<String> integrationObjectHashes,
                                           List<String> trackedObjectGroupIds,
                                           IntegrationObjectType objectType,
                                           Integer minTestCaseCount,
                                           Boolean deleted,
                                           boolean initObjectData,
                                           boolean initTestConfiguration,
                                           boolean initRecordingConfiguration,
                                           boolean countRecordingRequests,
                                           MessageHeaderID header,
                                           List<String> scenarioIds
    ) {
        super(organizationId);
        this.agentId = agentId;
        this.integrationObjectIds = integrationObjectIds;
        this.integrationObjectHashes = integrationObjectHashes;
        this.trackedObjectGroupIds = trackedObjectGroupIds;
        this.objectType = objectType;
        this.minTestCaseCount = minTestCaseCount;
        this.deleted = deleted;
        this.initObjectData = initObjectData;
        this.initTestConfiguration = initTestConfiguration;
        this.initRecordingConfiguration = initRecordingConfiguration;
        this.countRecordingRequests = countRecordingRequests;
        this.header = header;
        this.scenarioIds = scenarioIds;
    }

    /**
     * Presets organizationId on a fresh builder; callers can still overwrite it with
     * organizationId(...) before build().
     */
    public static IntegrationObjectSearchCriteriaBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Creates a new instance from the source's organization id, then copies each of the other
     * fourteen fields through setters, technicalName included. Lists and the header are shared,
     * not duplicated. A null source throws NullPointerException at the first getter.
     */
    public static IntegrationObjectSearchCriteria copyIntegrationObjectSearchCriteria(IntegrationObjectSearchCriteria oldIntegrationObjectSearchCriteria) {
        IntegrationObjectSearchCriteria newIntegrationObjectSearchCriteria = new IntegrationObjectSearchCriteria(oldIntegrationObjectSearchCriteria.getOrganizationId());
        newIntegrationObjectSearchCriteria.setAgentId(oldIntegrationObjectSearchCriteria.getAgentId());
        newIntegrationObjectSearchCriteria.setIntegrationObjectIds(oldIntegrationObjectSearchCriteria.getIntegrationObjectIds());
        newIntegrationObjectSearchCriteria.setIntegrationObjectHashes(oldIntegrationObjectSearchCriteria.getIntegrationObjectHashes());
        newIntegrationObjectSearchCriteria.setTrackedObjectGroupIds(oldIntegrationObjectSearchCriteria.getTrackedObjectGroupIds());
        newIntegrationObjectSearchCriteria.setObjectType(oldIntegrationObjectSearchCriteria.getObjectType());
        newIntegrationObjectSearchCriteria.setMinTestCaseCount(oldIntegrationObjectSearchCriteria.getMinTestCaseCount());
        newIntegrationObjectSearchCriteria.setDeleted(oldIntegrationObjectSearchCriteria.getDeleted());
        newIntegrationObjectSearchCriteria.setInitObjectData(oldIntegrationObjectSearchCriteria.isInitObjectData());
        newIntegrationObjectSearchCriteria.setInitTestConfiguration(oldIntegrationObjectSearchCriteria.isInitTestConfiguration());
        newIntegrationObjectSearchCriteria.setInitRecordingConfiguration(oldIntegrationObjectSearchCriteria.isInitRecordingConfiguration());
        newIntegrationObjectSearchCriteria.setCountRecordingRequests(oldIntegrationObjectSearchCriteria.isCountRecordingRequests());
        newIntegrationObjectSearchCriteria.setHeader(oldIntegrationObjectSearchCriteria.getHeader());
        newIntegrationObjectSearchCriteria.setScenarioIds(oldIntegrationObjectSearchCriteria.getScenarioIds());
        newIntegrationObjectSearchCriteria.setTechnicalName(oldIntegrationObjectSearchCriteria.getTechnicalName());
        return newIntegrationObjectSearchCriteria;
    }

    /**
     * Seeds a builder with all fifteen current values, so a caller can change a few and build() a
     * variant without reassigning this instance's fields. List fields and the header are passed by
     * reference.
     */
    public IntegrationObjectSearchCriteriaBuilder toBuilder() {
        return new IntegrationObjectSearchCriteriaBuilder()
            .organizationId(organizationId)
            .agentId(agentId)
            .integrationObjectIds(integrationObjectIds)
            .integrationObjectHashes(integrationObjectHashes)
            .trackedObjectGroupIds(trackedObjectGroupIds)
            .objectType(objectType)
            .minTestCaseCount(minTestCaseCount)
            .deleted(deleted)
            .initObjectData(initObjectData)
            .initTestConfiguration(initTestConfiguration)
            .initRecordingConfiguration(initRecordingConfiguration)
            .countRecordingRequests(countRecordingRequests)
            .header(header)
            .scenarioIds(scenarioIds)
            .technicalName(technicalName);
    }

    /**
     * Extends the generated builder so that technicalName is carried into the built instance.
     */
    public static class IntegrationObjectSearchCriteriaBuilder {
        /**
         * Builder-side holder for technicalName; Lombok adds the constructor-parameter fields and
         * their setter methods to this class alongside it.
         */
        private String technicalName;

        public IntegrationObjectSearchCriteriaBuilder technicalName(String technicalName) {
            this.technicalName = technicalName;
            return this;
        }

        /**
         * Takes the place of the Lombok-generated build(). It calls the fourteen-argument
         * constructor with the builder's values, then applies technicalName, which that
         * constructor cannot take.
         */
        public IntegrationObjectSearchCriteria build() {
            IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(organizationId, agentId,
                integrationObjectIds, integrationObjectHashes, trackedObjectGroupIds, objectType, minTestCaseCount,
                deleted, initObjectData, initTestConfiguration, initRecordingConfiguration, countRecordingRequests,
                header, scenarioIds);
            // Without this step, a technicalName set on the builder would be lost, since neither
            // the constructor nor its super call receives it.
            criteria.setTechnicalName(technicalName);
            return criteria;
        }
    }
}
