/*
 * Models an integration object of either the PRO or CPI platform, together with its agent,
 * platform-specific object data, test cases, counters and two JSON-backed configurations,
 * RecordingConfiguration and TestConfiguration. The static fill methods take a batch of loaded
 * objects and index them by agent id or configuration id. They then attach the matching Agent, or
 * deserialize each external store entry's UTF-8 payload into the matching configuration, so those
 * fields stay null until a fill method or a setter runs. The PRO and CPI accessors cast objectData
 * to one subtype, while getPlatform derives the platform only from proObjectDataId.
 * TestConfiguration copies its comparison settings to and from ComparisonSettingsData, and its
 * no-arg constructor and its builder take defaults from the same private default methods.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.garravan.commons.Utils;
import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.CompareType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingSide;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;
import com.garravan.irt.common.model.exception.ApplicationModelException;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entity whose title is its label for getEntityTitle and for exception messages. Each
 * configuration is held both as an id string and as a deserialized object, and the fill methods
 * resolve the second from the first.
 */
public class IntegrationObject extends AbstractEntity {

    /**
     * Used only by the two configuration fill methods, which log a failure before wrapping and
     * rethrowing it.
     */
    private static final Logger log = LoggerFactory.getLogger(IntegrationObject.class);

    /**
     * Key that fillAgent looks up among the agents' AbstractEntity ids to set agent.
     */
    private String agentId;
    /**
     * Included in toString but not consulted by getPlatform, which looks only at proObjectDataId.
     */
    private String hcpObjectDataId;
    /**
     * A non-null value makes getPlatform return PRO; null means CPI, whatever hcpObjectDataId
     * holds.
     */
    private String proObjectDataId;
    private String hash;
    private String title;
    private String trackedObjectGroupId;
    /**
     * checkIfProObjectIsSecondary calls equals on this value, so it must be set before that check
     * runs.
     */
    private IntegrationObjectType objectType;
    private Date lastSynchronizationDate;
    private Date testConfigurationModificationDate;
    private String testConfigurationModifiedBy;
    /**
     * Matched against ExternalConfigurationStoreEntry ids by fillRecordingConfiguration to decide
     * which entry's payload becomes recordingConfiguration.
     */
    private String recordingConfigurationId;
    /**
     * Matched against ExternalConfigurationStoreEntry ids by fillTestConfiguration to decide which
     * entry's payload becomes testConfiguration.
     */
    private String testConfigurationId;
    private boolean deleted;

    /**
     * Marked with JsonIgnore here and on its setter, so Jackson leaves it out of the JSON form and
     * does not read it back; only code sets it.
     */
    private @JsonIgnore
    String organizationId;

    /**
     * Resolved from agentId by fillAgent; it is set to null when no agent in the given list has
     * that id.
     */
    private Agent agent;
    private String agentSystemId;
    private boolean agentIsSecuredTestSystem;
    /**
     * Held as the base type. getProIntegrationObjectData and getCpiIntegrationObjectData cast it,
     * so its runtime class must match the platform the caller assumes.
     */
    private IntegrationObjectData objectData;

    /**
     * Null until fillRecordingConfiguration finds an entry for recordingConfigurationId or a
     * caller sets it.
     */
    private RecordingConfiguration recordingConfiguration;
    /**
     * Null until fillTestConfiguration or a setter supplies it; isHasAggregationSettings tolerates
     * the null case.
     */
    private TestConfiguration testConfiguration;

    /**
     * Both lists are set only through their setters, and the counters below are separate fields
     * that nothing in this class computes from these lists.
     */
    private List<TestCase> testCases;
    private List<TestCase> linkedTestCases;

    /**
     * All five counters start at zero and change only through their setters, so zero is also their
     * value before any setter runs.
     */
    private int agentTestCasesCount = 0;
    private int linkedTestCasesCount = 0;
    private int agentTestCasesInboundMessagesCount = 0;
    private int linkedTestCasesInboundMessagesCount = 0;
    private int recordingRequestsCount = 0;

    /**
     * JsonIgnore keeps this derived flag out of the JSON form. It returns false both when no test
     * configuration is attached and when the attached one has no aggregation settings.
     */
    public @JsonIgnore
    boolean isHasAggregationSettings() {
        return testConfiguration != null && testConfiguration.isHasAggregationSettings();
    }

    /**
     * Writes the configuration with jsonMapper and rethrows the checked JsonProcessingException as
     * the unchecked DataSerializationException, so callers need no throws clause.
     */
    public static String serializeTestConfiguration(TestConfiguration testConfiguration) {
        try {
            return jsonMapper.writeValueAsString(testConfiguration);
        } catch (JsonProcessingException ex) {
            // The message embeds the configuration's toString, which lists its fields, so the
            // failing values appear in the exception.
            throw new DataSerializationException(String.format("Error occurred while serializing test configuration %s.", testConfiguration), ex);
        }
    }

    /**
     * Counterpart of serializeTestConfiguration. readValue failures, which are IOExceptions,
     * become DataDeserializationException carrying the offending text.
     */
    public static TestConfiguration deserializeTestConfiguration(String serializedTestConfiguration) {
        try {
            // A null input is not an error. It yields a new TestConfiguration from the no-arg
            // constructor, so every default holds, for example
            // trimWhitespacesInXmlBeforeComparison true and comparisonStrategyType AUTO.
            return serializedTestConfiguration != null ?
                    jsonMapper.readValue(serializedTestConfiguration, TestConfiguration.class) :
                    new TestConfiguration();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing test configuration %s.", serializedTestConfiguration), ex);
        }
    }

    /**
     * Same contract as serializeTestConfiguration, applied to recording settings.
     */
    public static String serializeRecordingConfiguration(RecordingConfiguration recordingConfiguration) {
        try {
            return jsonMapper.writeValueAsString(recordingConfiguration);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(String.format("Error occurred while serializing recording configuration %s.", recordingConfiguration), ex);
        }
    }

    /**
     * Same contract as deserializeTestConfiguration, applied to recording settings.
     */
    public static RecordingConfiguration deserializeRecordingConfiguration(String serializedRecordingConfiguration) {
        try {
            // A null input yields a RecordingConfiguration with its field defaults, for example
            // messageCount 3 and runStepsSelectionStrategy EXCLUDE_RUN_STEPS.
            return serializedRecordingConfiguration != null ?
                    jsonMapper.readValue(serializedRecordingConfiguration, RecordingConfiguration.class) :
                    new RecordingConfiguration();
        } catch (IOException ex) {
            throw new DataDeserializationException(String.format("Error occurred while deserializing recording configuration %s.", serializedRecordingConfiguration), ex);
        }
    }

    /**
     * Sets the agent of each integration object by matching its agentId to an agent's id. It
     * mutates the objects in place and returns nothing.
     */
    public static void fillAgent(List<IntegrationObject> integrationObjects, List<Agent> agents) {
        // Builds the lookup once, so the loop costs one map read per object instead of a scan of
        // the agent list.
        Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agents, AbstractEntity::getId);
        for (IntegrationObject integrationObject : integrationObjects) {
            // Map.get returns null for an absent key, so an object whose agentId matches no agent
            // has its agent cleared to null rather than keeping an earlier value.
            integrationObject.setAgent(
                    idToAgentMap.get(
                            integrationObject.getAgentId()
                    )
            );
        }
    }

    /**
     * Attaches deserialized test configurations to the objects whose testConfigurationId equals an
     * entry id. Objects with no matching entry keep whatever testConfiguration they had.
     */
    public static void fillTestConfiguration(List<IntegrationObject> integrationObjects, List<ExternalConfigurationStoreEntry> testConfigurationEntries) {
        // The try covers the checked UnsupportedEncodingException from the String constructor that
        // takes a charset name. It also covers any runtime failure, including the
        // DataDeserializationException from deserializeTestConfiguration.
        try {
            // Keys the objects by their testConfigurationId, with getSelf supplying each object as
            // the map value.
            Map<String, IntegrationObject> testConfigurationIdToIntegrationObjectMap = Utils.buildMapFromList(
                    integrationObjects,
                    IntegrationObject::getTestConfigurationId,
                    IntegrationObject::getSelf
            );
            // The entries drive the loop, so the work grows with the number of entries, and each
            // entry is applied to at most the one object the map holds for its id.
            for (ExternalConfigurationStoreEntry testConfigurationEntry : testConfigurationEntries) {
                // Entries whose id belongs to no object in the batch are skipped without error.
                if (testConfigurationIdToIntegrationObjectMap.containsKey(testConfigurationEntry.getId())) {
                    // The payload bytes are decoded as UTF-8 before parsing, and each matching
                    // object gets its own freshly deserialized TestConfiguration instance.
                    testConfigurationIdToIntegrationObjectMap.get(testConfigurationEntry.getId())
                            .setTestConfiguration(
                                    deserializeTestConfiguration(
                                            new String(testConfigurationEntry.getPayload(), "UTF-8")
                                    )
                            );
                }
            }
        } catch (Exception ex) {
            // Logs before rethrowing, so the failure reaches this class's log even if the caller
            // swallows the exception.
            log.error("Error occurred while filling test configuration: " + ExceptionUtils.getMessage(ex), ex);
            // Wraps every failure, including a DataDeserializationException already thrown by
            // deserializeTestConfiguration, so the cause chain can hold two of that type. Objects
            // handled before the failing entry keep their new configuration.
            throw new DataDeserializationException("Error occurred while filling test configuration.", ex);
        }
    }

    /**
     * Same flow as fillTestConfiguration, keyed by recordingConfigurationId and producing
     * RecordingConfiguration instances. A failure midway likewise leaves earlier objects updated.
     */
    public static void fillRecordingConfiguration(List<IntegrationObject> integrationObjects, List<ExternalConfigurationStoreEntry> recordingConfigurationEntries) {
        try {
            Map<String, IntegrationObject> recordingConfigurationIdToIntegrationObjectMap = Utils.buildMapFromList(
                    integrationObjects,
                    IntegrationObject::getRecordingConfigurationId,
                    IntegrationObject::getSelf
            );
            for (ExternalConfigurationStoreEntry recordingConfigurationEntry : recordingConfigurationEntries) {
                if (recordingConfigurationIdToIntegrationObjectMap.containsKey(recordingConfigurationEntry.getId())) {
                    recordingConfigurationIdToIntegrationObjectMap
                            .get(recordingConfigurationEntry.getId())
                            .setRecordingConfiguration(
                                    deserializeRecordingConfiguration(
                                            new String(recordingConfigurationEntry.getPayload(), "UTF-8")
                                    )
                            );
                }
            }
        } catch (Exception ex) {
            // Logged and wrapped in the same way as in fillTestConfiguration.
            log.error("Error occurred while filling recording configuration: " + ExceptionUtils.getMessage(ex), ex);
            throw new DataDeserializationException("Error occurred while filling recording configuration.", ex);
        }
    }

    /**
     * Supplies the title to the AbstractEntity contract, so the entity label is exactly the title
     * field, null included.
     */
    @Override
    public String getEntityTitle() {
        return title;
    }

    /**
     * Gives method-reference callers, such as the map building in the fill methods, an identity
     * extractor. JsonIgnore keeps it out of JSON, where a property returning the object itself
     * would refer back to its owner.
     */
    public @JsonIgnore
    IntegrationObject getSelf() {
        return this;
    }

    /**
     * The class argument only fixes T for the caller. The cast is unchecked and erased, so nothing
     * is checked here, and a mismatched type fails with ClassCastException where the caller uses
     * the result as T.
     */
    public <T extends IntegrationObjectData> T getConcreteObjectData(Class<T> type) {
        return (T) objectData;
    }

    /**
     * Casts without checking: CPI data here throws ClassCastException, and a null objectData
     * returns null. JsonIgnore keeps this cast view out of JSON.
     */
    public @JsonIgnore
    ProIntegrationObjectData getProIntegrationObjectData() {
        return (ProIntegrationObjectData) objectData;
    }

    /**
     * CPI counterpart of getProIntegrationObjectData, with the same ClassCastException on PRO data
     * and the same null pass-through.
     */
    public @JsonIgnore
    CpiIntegrationObjectData getCpiIntegrationObjectData() {
        return (CpiIntegrationObjectData) objectData;
    }

    /**
     * An iFlow chain is usable only with its sender iFlow and at least one chained iFlow.
     */
    public void throwExceptionIfSenderOrChainedIFlowsAreMissedInIFlowChain() {
        // Reads the CPI additional data, so calling this on a PRO object throws ClassCastException
        // before any chain check runs.
        CpiIntegrationObjectData.AdditionalData additionalData = getCpiIntegrationObjectData().getDeserializedAdditionalData();
        // A null sender or an empty chained list fails, and the message names the chain by its
        // title.
        if (additionalData.getSenderIFlow() == null || additionalData.getChainedIFlows().isEmpty()) {
            throw new ApplicationModelException(String.format("IFlow Chain %s doesn't have mandatory Sender or Chained IFlows", title));
        }
    }

    /**
     * Defined as the negation of checkIfProObjectIsSecondary, so it throws the same
     * ApplicationModelException for non-PRO data.
     */
    public boolean checkIfProObjectIsPrimary() {
        return !checkIfProObjectIsSecondary();
    }

    /**
     * Classifies a PRO object as secondary from its type and its PRO additional data; the
     * condition below lists the three accepted cases.
     */
    public boolean checkIfProObjectIsSecondary() {

        // Guards the cast used below. CPI data or a null objectData raises
        // ApplicationModelException instead of a ClassCastException or a NullPointerException on
        // the next line.
        if (!(objectData instanceof ProIntegrationObjectData)) {
            throw new ApplicationModelException(String.format("objectData is not ProIntegrationObjectData: %s", objectData));
        }

        // Deserializes the additional data once, even for a receiver agreement, whose result does
        // not depend on it.
        ProIntegrationObjectData.AdditionalData proDeserializedAdditionalData = getConcreteObjectData(ProIntegrationObjectData.class).getDeserializedAdditionalData();

        // && binds tighter than ||, so the result is true in three cases: a RECEIVER_AGREEMENT, an
        // ICO with its wildcard on and SENDER as wildcard side, or an ICO with a non-empty
        // parentScenarioInTheBridge. An ICO with wildcard false and parent "" gives false. An ICO
        // with wildcard true on a side other than SENDER and parent "S1" gives true through the
        // third case. Any other object type gives false. The wildcard side is read only when the
        // wildcard flag is true.
        return objectType.equals(IntegrationObjectType.RECEIVER_AGREEMENT) ||
                objectType.equals(IntegrationObjectType.ICO) &&
                        proDeserializedAdditionalData.getWildcard() &&
                        proDeserializedAdditionalData.getWildcardSide().equals(ChannelDirection.SENDER) ||
                objectType.equals(IntegrationObjectType.ICO) &&
                        StringUtils.isNotEmpty(proDeserializedAdditionalData.getParentScenarioInTheBridge());
    }

    /**
     * Derives the platform from which object-data id is present, not from objectData's runtime
     * class, so proObjectDataId and objectData must be kept consistent for the casting accessors
     * to match.
     */
    public Platform getPlatform() {
        // Any non-null id counts, including an empty string.
        if (proObjectDataId != null) {
            return Platform.PRO;
        }
        return Platform.CPI;
    }

    public String getAgentId() {
        return agentId;
    }

    public String getHcpObjectDataId() {
        return hcpObjectDataId;
    }

    public String getProObjectDataId() {
        return proObjectDataId;
    }

    public String getHash() {
        return hash;
    }

    public String getTitle() {
        return title;
    }

    public String getTrackedObjectGroupId() {
        return trackedObjectGroupId;
    }

    public IntegrationObjectType getObjectType() {
        return objectType;
    }

    public Date getLastSynchronizationDate() {
        return lastSynchronizationDate;
    }

    public Date getTestConfigurationModificationDate() {
        return testConfigurationModificationDate;
    }

    public String getTestConfigurationModifiedBy() {
        return testConfigurationModifiedBy;
    }

    public String getRecordingConfigurationId() {
        return recordingConfigurationId;
    }

    public String getTestConfigurationId() {
        return testConfigurationId;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public Agent getAgent() {
        return agent;
    }

    public String getAgentSystemId() {
        return agentSystemId;
    }

    public boolean isAgentIsSecuredTestSystem() {
        return agentIsSecuredTestSystem;
    }

    public IntegrationObjectData getObjectData() {
        return objectData;
    }

    public RecordingConfiguration getRecordingConfiguration() {
        return recordingConfiguration;
    }

    public TestConfiguration getTestConfiguration() {
        return testConfiguration;
    }

    public List<TestCase> getTestCases() {
        return testCases;
    }

    public List<TestCase> getLinkedTestCases() {
        return linkedTestCases;
    }

    public int getAgentTestCasesCount() {
        return agentTestCasesCount;
    }

    public int getLinkedTestCasesCount() {
        return linkedTestCasesCount;
    }

    public int getAgentTestCasesInboundMessagesCount() {
        return agentTestCasesInboundMessagesCount;
    }

    public int getLinkedTestCasesInboundMessagesCount() {
        return linkedTestCasesInboundMessagesCount;
    }

    public int getRecordingRequestsCount() {
        return recordingRequestsCount;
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

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setTrackedObjectGroupId(final String trackedObjectGroupId) {
        this.trackedObjectGroupId = trackedObjectGroupId;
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

    @JsonIgnore
    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    public void setAgent(final Agent agent) {
        this.agent = agent;
    }

    public void setAgentSystemId(final String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    public void setAgentIsSecuredTestSystem(final boolean agentIsSecuredTestSystem) {
        this.agentIsSecuredTestSystem = agentIsSecuredTestSystem;
    }

    public void setObjectData(final IntegrationObjectData objectData) {
        this.objectData = objectData;
    }

    public void setRecordingConfiguration(final RecordingConfiguration recordingConfiguration) {
        this.recordingConfiguration = recordingConfiguration;
    }

    public void setTestConfiguration(final TestConfiguration testConfiguration) {
        this.testConfiguration = testConfiguration;
    }

    public void setTestCases(final List<TestCase> testCases) {
        this.testCases = testCases;
    }

    public void setLinkedTestCases(final List<TestCase> linkedTestCases) {
        this.linkedTestCases = linkedTestCases;
    }

    public void setAgentTestCasesCount(final int agentTestCasesCount) {
        this.agentTestCasesCount = agentTestCasesCount;
    }

    public void setLinkedTestCasesCount(final int linkedTestCasesCount) {
        this.linkedTestCasesCount = linkedTestCasesCount;
    }

    public void setAgentTestCasesInboundMessagesCount(final int agentTestCasesInboundMessagesCount) {
        this.agentTestCasesInboundMessagesCount = agentTestCasesInboundMessagesCount;
    }

    public void setLinkedTestCasesInboundMessagesCount(final int linkedTestCasesInboundMessagesCount) {
        this.linkedTestCasesInboundMessagesCount = linkedTestCasesInboundMessagesCount;
    }

    public void setRecordingRequestsCount(final int recordingRequestsCount) {
        this.recordingRequestsCount = recordingRequestsCount;
    }

    /**
     * Lists only the superclass part and four id fields. Title, type, configurations and counters
     * never appear in output produced by this method.
     */
    public String toString() {
        return "IntegrationObject(super=" + super.toString() + ", agentId=" + this.getAgentId() + ", hcpObjectDataId=" + this.getHcpObjectDataId() + ", proObjectDataId=" + this.getProObjectDataId() + ", trackedObjectGroupId=" + this.getTrackedObjectGroupId() + ")";
    }

    /**
     * Recording settings stored as JSON through serializeRecordingConfiguration and restored
     * through deserializeRecordingConfiguration. Jackson fills an instance made by the implicit
     * no-arg constructor, so the field initializers below are the values kept for keys missing
     * from the JSON.
     */
    public static class RecordingConfiguration implements Serializable {

        /**
         * Both groups use a class joining \P{M} and \p{M}, which together cover every character,
         * line breaks included, unlike a dot. matches() needs the whole text to be value{{label}}.
         * The greedy first group takes the longest value, so the label comes from the last {{ that
         * still leaves the text ending in }}. Example: "/Order/Id{{OUT}}" gives value "/Order/Id"
         * and label "OUT". Example: "a{{b}}c{{IN}}" gives value "a{{b}}c" and label "IN".
         */
        private static final Pattern EXPRESSION_PATTERN = Pattern.compile("([\\P{M}\\p{M}]+)\\{\\{([\\P{M}\\p{M}]+)}}");
        /**
         * Only this label is compared, so every other label, lowercase "out" included, reads as
         * inbound.
         */
        private static final String OUTBOUND_DIRECTION_LABEL_FOR_EXPRESSION = "OUT";
        private static final String INBOUND_DIRECTION_LABEL_FOR_EXPRESSION = "IN";

        /**
         * Defaults to 3, both for new instances and for JSON without this key.
         */
        private int messageCount = 3;
        private boolean enablePerMessageAndPartnerCombinationStrategy = false;
        private int recordingPeriod;
        /**
         * Expected in the value{{label}} form read by the helper methods below. A plain value
         * without braces is also accepted and is treated as inbound.
         */
        private String messageExpression;
        /**
         * Same format and parsing as messageExpression.
         */
        private String partnerExpression;
        /**
         * Filled from JSON as a sorted set because of the annotation on its setter; otherwise it
         * holds whatever Set the caller passes.
         */
        private Set<String> messageFilter;
        private Set<String> partnerFilter;
        private String orderExpressions;
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry = false;
        private boolean splitterModeEnabled = false;
        /**
         * splitterId and splitterModeSide have no defaults and stay null until set, whatever
         * splitterModeEnabled holds.
         */
        private String splitterId;
        private ProcessingSide splitterModeSide;
        private boolean record3rdStageMessage = false;
        private boolean recordAdapterPayloadsIfPossible = false;
        private boolean downloadMplAttachments = false;
        /**
         * A null set through the setter or read from JSON is replaced by EXCLUDE_RUN_STEPS the
         * next time the getter runs.
         */
        private RunStepsSelectionStrategy runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
        private Set<String> runStepsFilter;
        private boolean useOnlyFinishingRunSteps = false;
        private boolean recordIFlowChain = false;
        /**
         * Compared in equals and hashCode like every other field, so two configurations that
         * differ only in warning text are not equal.
         */
        private String warning;

        /**
         * Repairs a null strategy on read by storing EXCLUDE_RUN_STEPS in the field. The getter
         * therefore mutates the object, and equals, hashCode and toString, which go through it,
         * never see null.
         */
        public RunStepsSelectionStrategy getRunStepsSelectionStrategy() {
            if (this.runStepsSelectionStrategy == null) {
                this.runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            }
            return runStepsSelectionStrategy;
        }

        /**
         * Stores and returns a new empty HashSet when the field is null. The returned set is the
         * live field, so adding to it changes this configuration.
         */
        public Set<String> getRunStepsFilter() {
            if (this.runStepsFilter == null) {
                this.runStepsFilter = new HashSet<>();
            }
            return runStepsFilter;
        }

        /**
         * Tells Jackson to build a SortedSet for this property, which Jackson backs with a
         * TreeSet. Elements therefore come out in natural string order, and duplicates collapse.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setMessageFilter(Set<String> messageFilter) {
            this.messageFilter = messageFilter;
        }

        /**
         * Same sorted-set deserialization as setMessageFilter, applied to partner values.
         */
        @JsonDeserialize(as = SortedSet.class)
        public void setPartnerFilter(Set<String> partnerFilter) {
            this.partnerFilter = partnerFilter;
        }

        // Helper methods to work with expressions
        public Direction messageExpressionDirection() {
            return extractExpressionDirection(messageExpression);
        }

        public Direction partnerExpressionDirection() {
            return extractExpressionDirection(partnerExpression);
        }

        /**
         * Returns the part before the label, the whole expression when it has no label, or null
         * when the expression is blank.
         */
        public String messageExpressionValue() {
            return extractExpressionValue(messageExpression);
        }

        public String partnerExpressionValue() {
            return extractExpressionValue(partnerExpression);
        }

        /**
         * Inbound is the fallback for a blank expression, for text that does not match the
         * pattern, and for any label other than OUT. Outbound requires an exact OUT label.
         */
        private Direction extractExpressionDirection(String expression) {
            // Covers null, empty and whitespace-only expressions.
            if (StringUtils.isBlank(expression)) {
                return Direction.INBOUND;
            }
            Matcher matcher = EXPRESSION_PATTERN.matcher(expression);
            // Uses matches() rather than find(), so any text after the closing braces makes the
            // whole expression unlabelled. For example, "/a{{OUT}} " with a trailing space gives
            // INBOUND.
            if (matcher.matches()) {
                String directionPart = matcher.group(2);
                // Group 2 is the label. "/Order/Id{{OUT}}" gives OUTBOUND, while "/Order/Id{{IN}}"
                // or "/Order/Id{{Out}}" gives INBOUND.
                return OUTBOUND_DIRECTION_LABEL_FOR_EXPRESSION.equals(directionPart) ? Direction.OUTBOUND : Direction.INBOUND;
            }
            // Also reached for a label with no value, because the first group needs at least one
            // character: "{{OUT}}" alone does not match and reads as INBOUND.
            return Direction.INBOUND;
        }

        /**
         * Uses the same pattern and the same blank check as extractExpressionDirection, so both
         * helpers agree on where the value ends and the label begins.
         */
        private String extractExpressionValue(String expression) {
            // Blank input yields null rather than an empty string.
            if (StringUtils.isBlank(expression)) {
                return null;
            }
            Matcher matcher = EXPRESSION_PATTERN.matcher(expression);
            if (matcher.matches()) {
                String valuePart = matcher.group(1);
                // A value made only of whitespace, as in "  {{OUT}}", is turned into null.
                return StringUtils.isNotBlank(valuePart) ? valuePart : null;
            }
            // Unlabelled text is returned unchanged and untrimmed, so "{{OUT}}" alone, which does
            // not match, comes back as "{{OUT}}".
            return expression;
        }

        public int getMessageCount() {
            return messageCount;
        }

        public boolean isEnablePerMessageAndPartnerCombinationStrategy() {
            return enablePerMessageAndPartnerCombinationStrategy;
        }

        public int getRecordingPeriod() {
            return recordingPeriod;
        }

        public String getMessageExpression() {
            return messageExpression;
        }

        public String getPartnerExpression() {
            return partnerExpression;
        }

        public Set<String> getMessageFilter() {
            return messageFilter;
        }

        public Set<String> getPartnerFilter() {
            return partnerFilter;
        }

        public String getOrderExpressions() {
            return orderExpressions;
        }

        public boolean isUseAlphaNumericOrderNumber() {
            return useAlphaNumericOrderNumber;
        }

        public boolean isDontCalculateOrderNumberForSingleEntry() {
            return dontCalculateOrderNumberForSingleEntry;
        }

        public boolean isSplitterModeEnabled() {
            return splitterModeEnabled;
        }

        public String getSplitterId() {
            return splitterId;
        }

        public ProcessingSide getSplitterModeSide() {
            return splitterModeSide;
        }

        public boolean isRecord3rdStageMessage() {
            return record3rdStageMessage;
        }

        public boolean isRecordAdapterPayloadsIfPossible() {
            return recordAdapterPayloadsIfPossible;
        }

        public boolean isDownloadMplAttachments() {
            return downloadMplAttachments;
        }

        public boolean isUseOnlyFinishingRunSteps() {
            return useOnlyFinishingRunSteps;
        }

        public boolean isRecordIFlowChain() {
            return recordIFlowChain;
        }

        public String getWarning() {
            return warning;
        }

        public void setMessageCount(final int messageCount) {
            this.messageCount = messageCount;
        }

        public void setEnablePerMessageAndPartnerCombinationStrategy(final boolean enablePerMessageAndPartnerCombinationStrategy) {
            this.enablePerMessageAndPartnerCombinationStrategy = enablePerMessageAndPartnerCombinationStrategy;
        }

        public void setRecordingPeriod(final int recordingPeriod) {
            this.recordingPeriod = recordingPeriod;
        }

        public void setMessageExpression(final String messageExpression) {
            this.messageExpression = messageExpression;
        }

        public void setPartnerExpression(final String partnerExpression) {
            this.partnerExpression = partnerExpression;
        }

        public void setOrderExpressions(final String orderExpressions) {
            this.orderExpressions = orderExpressions;
        }

        public void setUseAlphaNumericOrderNumber(final boolean useAlphaNumericOrderNumber) {
            this.useAlphaNumericOrderNumber = useAlphaNumericOrderNumber;
        }

        public void setDontCalculateOrderNumberForSingleEntry(final boolean dontCalculateOrderNumberForSingleEntry) {
            this.dontCalculateOrderNumberForSingleEntry = dontCalculateOrderNumberForSingleEntry;
        }

        public void setSplitterModeEnabled(final boolean splitterModeEnabled) {
            this.splitterModeEnabled = splitterModeEnabled;
        }

        public void setSplitterId(final String splitterId) {
            this.splitterId = splitterId;
        }

        public void setSplitterModeSide(final ProcessingSide splitterModeSide) {
            this.splitterModeSide = splitterModeSide;
        }

        public void setRecord3rdStageMessage(final boolean record3rdStageMessage) {
            this.record3rdStageMessage = record3rdStageMessage;
        }

        public void setRecordAdapterPayloadsIfPossible(final boolean recordAdapterPayloadsIfPossible) {
            this.recordAdapterPayloadsIfPossible = recordAdapterPayloadsIfPossible;
        }

        public void setDownloadMplAttachments(final boolean downloadMplAttachments) {
            this.downloadMplAttachments = downloadMplAttachments;
        }

        public void setRunStepsSelectionStrategy(final RunStepsSelectionStrategy runStepsSelectionStrategy) {
            this.runStepsSelectionStrategy = runStepsSelectionStrategy;
        }

        public void setRunStepsFilter(final Set<String> runStepsFilter) {
            this.runStepsFilter = runStepsFilter;
        }

        public void setUseOnlyFinishingRunSteps(final boolean useOnlyFinishingRunSteps) {
            this.useOnlyFinishingRunSteps = useOnlyFinishingRunSteps;
        }

        public void setRecordIFlowChain(final boolean recordIFlowChain) {
            this.recordIFlowChain = recordIFlowChain;
        }

        public void setWarning(final String warning) {
            this.warning = warning;
        }

        /**
         * Field-by-field equality: primitive fields first, compared with !=, then each object
         * field, where null equals only null.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof RecordingConfiguration)) return false;
            final RecordingConfiguration other = (RecordingConfiguration) o;
            // The canEqual handshake lets a subclass that overrides canEqual refuse equality with
            // a plain RecordingConfiguration, which keeps equals symmetric.
            if (!other.canEqual((Object) this)) return false;
            if (this.getMessageCount() != other.getMessageCount()) return false;
            if (this.isEnablePerMessageAndPartnerCombinationStrategy() != other.isEnablePerMessageAndPartnerCombinationStrategy())
                return false;
            if (this.getRecordingPeriod() != other.getRecordingPeriod()) return false;
            if (this.isUseAlphaNumericOrderNumber() != other.isUseAlphaNumericOrderNumber()) return false;
            if (this.isDontCalculateOrderNumberForSingleEntry() != other.isDontCalculateOrderNumberForSingleEntry())
                return false;
            if (this.isSplitterModeEnabled() != other.isSplitterModeEnabled()) return false;
            if (this.isRecord3rdStageMessage() != other.isRecord3rdStageMessage()) return false;
            if (this.isRecordAdapterPayloadsIfPossible() != other.isRecordAdapterPayloadsIfPossible()) return false;
            if (this.isDownloadMplAttachments() != other.isDownloadMplAttachments()) return false;
            if (this.isUseOnlyFinishingRunSteps() != other.isUseOnlyFinishingRunSteps()) return false;
            if (this.isRecordIFlowChain() != other.isRecordIFlowChain()) return false;
            final Object this$messageExpression = this.getMessageExpression();
            final Object other$messageExpression = other.getMessageExpression();
            if (this$messageExpression == null ? other$messageExpression != null : !this$messageExpression.equals(other$messageExpression))
                return false;
            final Object this$partnerExpression = this.getPartnerExpression();
            final Object other$partnerExpression = other.getPartnerExpression();
            if (this$partnerExpression == null ? other$partnerExpression != null : !this$partnerExpression.equals(other$partnerExpression))
                return false;
            final Object this$messageFilter = this.getMessageFilter();
            final Object other$messageFilter = other.getMessageFilter();
            if (this$messageFilter == null ? other$messageFilter != null : !this$messageFilter.equals(other$messageFilter))
                return false;
            final Object this$partnerFilter = this.getPartnerFilter();
            final Object other$partnerFilter = other.getPartnerFilter();
            if (this$partnerFilter == null ? other$partnerFilter != null : !this$partnerFilter.equals(other$partnerFilter))
                return false;
            final Object this$orderExpressions = this.getOrderExpressions();
            final Object other$orderExpressions = other.getOrderExpressions();
            if (this$orderExpressions == null ? other$orderExpressions != null : !this$orderExpressions.equals(other$orderExpressions))
                return false;
            final Object this$splitterId = this.getSplitterId();
            final Object other$splitterId = other.getSplitterId();
            if (this$splitterId == null ? other$splitterId != null : !this$splitterId.equals(other$splitterId))
                return false;
            final Object this$splitterModeSide = this.getSplitterModeSide();
            final Object other$splitterModeSide = other.getSplitterModeSide();
            if (this$splitterModeSide == null ? other$splitterModeSide != null : !this$splitterModeSide.equals(other$splitterModeSide))
                return false;
            // Goes through the getter, which turns null into EXCLUDE_RUN_STEPS. A configuration
            // with a null strategy therefore equals one set explicitly to EXCLUDE_RUN_STEPS, and
            // the comparison stores that value in both objects.
            final Object this$runStepsSelectionStrategy = this.getRunStepsSelectionStrategy();
            final Object other$runStepsSelectionStrategy = other.getRunStepsSelectionStrategy();
            if (this$runStepsSelectionStrategy == null ? other$runStepsSelectionStrategy != null : !this$runStepsSelectionStrategy.equals(other$runStepsSelectionStrategy))
                return false;
            // Same effect through getRunStepsFilter: a null filter and an empty one compare equal,
            // and the null field is replaced by an empty set during the comparison.
            final Object this$runStepsFilter = this.getRunStepsFilter();
            final Object other$runStepsFilter = other.getRunStepsFilter();
            if (this$runStepsFilter == null ? other$runStepsFilter != null : !this$runStepsFilter.equals(other$runStepsFilter))
                return false;
            final Object this$warning = this.getWarning();
            final Object other$warning = other.getWarning();
            if (this$warning == null ? other$warning != null : !this$warning.equals(other$warning))
                return false;
            return true;
        }

        /**
         * Subclasses that add state override this; here it accepts any RecordingConfiguration.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof RecordingConfiguration;
        }

        /**
         * Hashes the same fields that equals compares, each step as result * 59 + part, with 79 or
         * 97 for booleans and 43 for null. Starting from 1, messageCount 3 gives 1 * 59 + 3 = 62.
         * A false per-combination flag then gives 62 * 59 + 97 = 3755. The int arithmetic wraps
         * silently as the chain grows.
         */
        @Override
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + this.getMessageCount();
            result = result * PRIME + (this.isEnablePerMessageAndPartnerCombinationStrategy() ? 79 : 97);
            result = result * PRIME + this.getRecordingPeriod();
            result = result * PRIME + (this.isUseAlphaNumericOrderNumber() ? 79 : 97);
            result = result * PRIME + (this.isDontCalculateOrderNumberForSingleEntry() ? 79 : 97);
            result = result * PRIME + (this.isSplitterModeEnabled() ? 79 : 97);
            result = result * PRIME + (this.isRecord3rdStageMessage() ? 79 : 97);
            result = result * PRIME + (this.isRecordAdapterPayloadsIfPossible() ? 79 : 97);
            result = result * PRIME + (this.isDownloadMplAttachments() ? 79 : 97);
            result = result * PRIME + (this.isUseOnlyFinishingRunSteps() ? 79 : 97);
            result = result * PRIME + (this.isRecordIFlowChain() ? 79 : 97);
            final Object $messageExpression = this.getMessageExpression();
            result = result * PRIME + ($messageExpression == null ? 43 : $messageExpression.hashCode());
            final Object $partnerExpression = this.getPartnerExpression();
            result = result * PRIME + ($partnerExpression == null ? 43 : $partnerExpression.hashCode());
            final Object $messageFilter = this.getMessageFilter();
            result = result * PRIME + ($messageFilter == null ? 43 : $messageFilter.hashCode());
            final Object $partnerFilter = this.getPartnerFilter();
            result = result * PRIME + ($partnerFilter == null ? 43 : $partnerFilter.hashCode());
            final Object $orderExpressions = this.getOrderExpressions();
            result = result * PRIME + ($orderExpressions == null ? 43 : $orderExpressions.hashCode());
            final Object $splitterId = this.getSplitterId();
            result = result * PRIME + ($splitterId == null ? 43 : $splitterId.hashCode());
            final Object $splitterModeSide = this.getSplitterModeSide();
            result = result * PRIME + ($splitterModeSide == null ? 43 : $splitterModeSide.hashCode());
            // Reads through the lazy getters, as equals does, so a null strategy or filter hashes
            // the same as the defaults, and the fields are filled in as a side effect.
            final Object $runStepsSelectionStrategy = this.getRunStepsSelectionStrategy();
            result = result * PRIME + ($runStepsSelectionStrategy == null ? 43 : $runStepsSelectionStrategy.hashCode());
            final Object $runStepsFilter = this.getRunStepsFilter();
            result = result * PRIME + ($runStepsFilter == null ? 43 : $runStepsFilter.hashCode());
            final Object $warning = this.getWarning();
            result = result * PRIME + ($warning == null ? 43 : $warning.hashCode());
            return result;
        }

        /**
         * Lists every field through its getters, so calling it also fills a null strategy and
         * filter with their defaults.
         */
        public String toString() {
            return "IntegrationObject.RecordingConfiguration(messageCount=" + this.getMessageCount() + ", enablePerMessageAndPartnerCombinationStrategy=" + this.isEnablePerMessageAndPartnerCombinationStrategy() + ", recordingPeriod=" + this.getRecordingPeriod() + ", messageExpression=" + this.getMessageExpression() + ", partnerExpression=" + this.getPartnerExpression() + ", messageFilter=" + this.getMessageFilter() + ", partnerFilter=" + this.getPartnerFilter() + ", orderExpressions=" + this.getOrderExpressions() + ", useAlphaNumericOrderNumber=" + this.isUseAlphaNumericOrderNumber() + ", dontCalculateOrderNumberForSingleEntry=" + this.isDontCalculateOrderNumberForSingleEntry() + ", splitterModeEnabled=" + this.isSplitterModeEnabled() + ", splitterId=" + this.getSplitterId() + ", splitterModeSide=" + this.getSplitterModeSide() + ", record3rdStageMessage=" + this.isRecord3rdStageMessage() + ", recordAdapterPayloadsIfPossible=" + this.isRecordAdapterPayloadsIfPossible() + ", downloadMplAttachments=" + this.isDownloadMplAttachments() + ", runStepsSelectionStrategy=" + this.getRunStepsSelectionStrategy() + ", runStepsFilter=" + this.getRunStepsFilter() + ", useOnlyFinishingRunSteps=" + this.isUseOnlyFinishingRunSteps() + ", recordIFlowChain=" + this.isRecordIFlowChain() + ", warning=" + this.getWarning() + ")";
        }
    }

    /**
     * Comparison and test-run settings kept as a JSON payload. The no-arg constructor and the
     * builder draw defaults from the same private default methods, and the two copy methods move a
     * subset of fields to and from ComparisonSettingsData.
     */
    public static class TestConfiguration implements Serializable {

        /**
         * Semicolon-separated list that parseItemIgnoreExpressions splits.
         */
        private String itemIgnoreExpressions;
        /**
         * Semicolon-separated list that parseMessagePropertiesIgnoreExpressions splits.
         */
        private String messagePropertiesIgnoreExpressions;
        private String orderExpressions;
        /**
         * May stay null; in that case the getters return a new empty list without storing it.
         */
        private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;
        /**
         * Initialised from the same default method that the no-arg constructor and the builder's
         * build() use, so changing the value in that method changes all three paths.
         */
        private boolean useExpectedMessageEncodingDuringComparison = defaultUseExpectedMessageEncodingDuringComparison();
        /**
         * Has no default method: it is false unless set, including in the builder, which keeps no
         * set-flag for it.
         */
        private boolean useAlphaNumericOrderNumber;
        private boolean dontCalculateOrderNumberForSingleEntry = defaultDontCalculateOrderNumberForSingleEntry();
        /**
         * Defaults to AUTO and is copied both ways with ComparisonSettingsData. Its getter is
         * plain, so copyFromComparisonSettings can leave it null.
         */
        private CompareType comparisonStrategyType = defaultComparisonStrategyType();
        private String ediFunctionalGroupCorrelationKey;
        private String ediMessageCorrelationKey;
        /**
         * Has no default method; it is 0 unless set and is not copied to or from
         * ComparisonSettingsData.
         */
        private int resultNotificationDelay;
        private boolean ignoreXmlAttributes = defaultIgnoreXmlAttributes();
        private boolean trimWhitespacesInXmlBeforeComparison = defaultTrimWhitespacesInXmlBeforeComparison();
        /**
         * Neither this flag nor senderScenarioId is copied to or from ComparisonSettingsData.
         * senderScenarioId stays null unless set, whatever this flag holds.
         */
        private boolean runOnSenderScenario = defaultRunOnSenderScenario();
        private String senderScenarioId;
        private String captionLabelOfMessageEntryToLookupTestIdentifiers;
        private boolean testWithMockData = defaultTestWithMockData();
        private boolean testWithOrWithoutModulesAutomatically = defaultTestWithOrWithoutModulesAutomatically();
        private boolean testWithAgentSenderModules = defaultTestWithAgentSenderModules();
        private boolean testWithTransmissionNumberModule = defaultTestWithTransmissionNumberModule();
        private boolean stopMessageWhenProcessingIsFinished = defaultStopMessageWhenProcessingIsFinished();
        private boolean test3rdStageMessageInBaselineTestCases = defaultTest3rdStageMessageInBaselineTestCases();
        private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = defaultDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
        /**
         * Presence alone drives isHasAggregationSettings. It is not copied to or from
         * ComparisonSettingsData.
         */
        private AggregationSettings aggregationSettings;
        /**
         * Replaced by a new empty list on first read when null; see its getter.
         */
        private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
        private boolean validateReceiverIntegration;
        private RunStepsSelectionStrategy runStepsSelectionStrategy = defaultRunStepsSelectionStrategy();
        /**
         * Has no initializer, so it is null until set or until its getter stores an empty HashSet.
         */
        private Set<String> runStepsFilter;
        private boolean useOnlyFinishingRunSteps = defaultUseOnlyFinishingRunSteps();
        private boolean testIFlowChain = defaultTestIFlowChain();
        /**
         * Part of equality and hashing, and not copied to or from ComparisonSettingsData.
         */
        private String warning;

        /**
         * parseExpressions below gives the splitting rules and worked examples.
         */
        public List<String> parseItemIgnoreExpressions() {
            return parseExpressions(itemIgnoreExpressions);
        }

        public List<String> parseMessagePropertiesIgnoreExpressions() {
            return parseExpressions(messagePropertiesIgnoreExpressions);
        }

        /**
         * Same lazy repair as in RecordingConfiguration. A null strategy can arrive through the
         * setter, JSON, a null carried over by toBuilder, or copyFromComparisonSettings. It
         * becomes EXCLUDE_RUN_STEPS on the first read and stays stored.
         */
        public RunStepsSelectionStrategy getRunStepsSelectionStrategy() {
            if (this.runStepsSelectionStrategy == null) {
                this.runStepsSelectionStrategy = RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
            }
            return runStepsSelectionStrategy;
        }

        /**
         * Stores a new empty HashSet when the field is null and returns the live field, so changes
         * to the returned set change this configuration.
         */
        public Set<String> getRunStepsFilter() {
            if (this.runStepsFilter == null) {
                this.runStepsFilter = new HashSet<>();
            }
            return runStepsFilter;
        }

        /**
         * Writes 20 of this object's 31 fields into the additional data of the given
         * ComparisonSettingsData. These are not transferred: resultNotificationDelay,
         * runOnSenderScenario, senderScenarioId,
         * captionLabelOfMessageEntryToLookupTestIdentifiers,
         * testWithOrWithoutModulesAutomatically, testWithAgentSenderModules,
         * testWithTransmissionNumberModule, stopMessageWhenProcessingIsFinished,
         * test3rdStageMessageInBaselineTestCases, aggregationSettings and warning.
         */
        public void copyToComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            // Rejected up front, so the failure names the argument instead of surfacing as a
            // NullPointerException at the first use.
            if (comparisonSettingsData == null) {
                throw new IllegalArgumentException("comparisonSettingsData must not be null");
            }

            // Every setter call below writes into this one AdditionalData object, obtained once.
            ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();
            comparisonSettingsDataAdditionalData.setComparisonStrategyType(comparisonStrategyType);
            comparisonSettingsDataAdditionalData.setEdiFunctionalGroupCorrelationKey(ediFunctionalGroupCorrelationKey);
            comparisonSettingsDataAdditionalData.setEdiMessageCorrelationKey(ediMessageCorrelationKey);
            comparisonSettingsDataAdditionalData.setItemIgnoreExpressions(itemIgnoreExpressions);
            comparisonSettingsDataAdditionalData.setMessagePropertiesIgnoreExpressions(messagePropertiesIgnoreExpressions);
            comparisonSettingsDataAdditionalData.setOrderExpressions(orderExpressions);
            // Passed as the raw field, so a null rule list goes across as null, unlike the
            // run-step fields below, which go through their normalizing getters.
            comparisonSettingsDataAdditionalData.setCollectionItemIdentificationRules(collectionItemIdentificationRules);
            comparisonSettingsDataAdditionalData.setUseExpectedMessageEncodingDuringComparison(useExpectedMessageEncodingDuringComparison);
            comparisonSettingsDataAdditionalData.setUseAlphaNumericOrderNumber(useAlphaNumericOrderNumber);
            comparisonSettingsDataAdditionalData.setDontCalculateOrderNumberForSingleEntry(dontCalculateOrderNumberForSingleEntry);
            comparisonSettingsDataAdditionalData.setIgnoreXmlAttributes(ignoreXmlAttributes);
            comparisonSettingsDataAdditionalData.setTrimWhitespacesInXmlBeforeComparison(trimWhitespacesInXmlBeforeComparison);
            comparisonSettingsDataAdditionalData.setTestWithMockData(testWithMockData);
            // The getters turn a null strategy or filter into EXCLUDE_RUN_STEPS or an empty set
            // before handing them over. The filter is passed as the same set instance this
            // configuration holds.
            comparisonSettingsDataAdditionalData.setRunStepsSelectionStrategy(getRunStepsSelectionStrategy());
            comparisonSettingsDataAdditionalData.setRunStepsFilter(getRunStepsFilter());
            comparisonSettingsDataAdditionalData.setUseOnlyFinishingRunSteps(useOnlyFinishingRunSteps);
            comparisonSettingsDataAdditionalData.setTestIFlowChain(testIFlowChain);
            // The list is copied into a new ArrayList, so adding or removing properties on either
            // side later does not affect the other list; the DynamicProperty elements themselves
            // are shared.
            comparisonSettingsDataAdditionalData.setAdditionalMessagePropertiesToSendWithTestMessage(
                    new ArrayList<>(getAdditionalMessagePropertiesToSendWithTestMessage())
            );
            comparisonSettingsDataAdditionalData.setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(
                    dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending
            );
            comparisonSettingsDataAdditionalData.setValidateReceiverIntegration(validateReceiverIntegration);
        }

        /**
         * Overwrites the same 20 fields from the additional data of the given settings; every
         * other field of this configuration keeps its current value.
         */
        public void copyFromComparisonSettings(ComparisonSettingsData comparisonSettingsData) {
            if (comparisonSettingsData == null) {
                throw new IllegalArgumentException("comparisonSettingsData must not be null");
            }

            // Read once, and all assignments below take their values from this object.
            ComparisonSettingsData.AdditionalData comparisonSettingsDataAdditionalData = comparisonSettingsData.getDeserializedAdditionalData();
            comparisonStrategyType = comparisonSettingsDataAdditionalData.getComparisonStrategyType();
            ediFunctionalGroupCorrelationKey = comparisonSettingsDataAdditionalData.getEdiFunctionalGroupCorrelationKey();
            ediMessageCorrelationKey = comparisonSettingsDataAdditionalData.getEdiMessageCorrelationKey();
            itemIgnoreExpressions = comparisonSettingsDataAdditionalData.getItemIgnoreExpressions();
            messagePropertiesIgnoreExpressions = comparisonSettingsDataAdditionalData.getMessagePropertiesIgnoreExpressions();
            orderExpressions = comparisonSettingsDataAdditionalData.getOrderExpressions();
            collectionItemIdentificationRules = comparisonSettingsDataAdditionalData.getCollectionItemIdentificationRules();
            useExpectedMessageEncodingDuringComparison = comparisonSettingsDataAdditionalData.isUseExpectedMessageEncodingDuringComparison();
            useAlphaNumericOrderNumber = comparisonSettingsDataAdditionalData.isUseAlphaNumericOrderNumber();
            dontCalculateOrderNumberForSingleEntry = comparisonSettingsDataAdditionalData.isDontCalculateOrderNumberForSingleEntry();
            testWithMockData = comparisonSettingsDataAdditionalData.isTestWithMockData();
            ignoreXmlAttributes = comparisonSettingsDataAdditionalData.isIgnoreXmlAttributes();
            trimWhitespacesInXmlBeforeComparison = comparisonSettingsDataAdditionalData.isTrimWhitespacesInXmlBeforeComparison();
            // May assign null. getRunStepsSelectionStrategy and getRunStepsFilter replace a null
            // with the default on the next read.
            runStepsSelectionStrategy = comparisonSettingsDataAdditionalData.getRunStepsSelectionStrategy();
            runStepsFilter = comparisonSettingsDataAdditionalData.getRunStepsFilter();
            useOnlyFinishingRunSteps = comparisonSettingsDataAdditionalData.isUseOnlyFinishingRunSteps();
            testIFlowChain = comparisonSettingsDataAdditionalData.isTestIFlowChain();
            // Copied into a new list, so later changes to the source list are not seen here.
            additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>(
                    comparisonSettingsDataAdditionalData.getAdditionalMessagePropertiesToSendWithTestMessage()
            );
            dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = comparisonSettingsDataAdditionalData.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
            validateReceiverIntegration = comparisonSettingsDataAdditionalData.isValidateReceiverIntegration();
        }

        /**
         * JsonIgnore keeps this derived flag out of the JSON form. It checks only presence, not
         * whether any setting inside is filled.
         */
        public @JsonIgnore
        boolean isHasAggregationSettings() {
            return aggregationSettings != null;
        }

        public String getCollectionItemIdentificationExpressions() {
            return getCollectionItemIdentificationExpressions(collectionItemIdentificationRules);
        }

        /**
         * JsonIgnore keeps this list form out of JSON. It holds one "collection->relative" string
         * per rule, in list order.
         */
        public @JsonIgnore
        List<String> getCollectionItemIdentificationExpressionsStrings() {
            return getCollectionItemIdentificationExpressionsStrings(collectionItemIdentificationRules);
        }

        /**
         * Returns the field, or a new empty list when the field is null. That empty list is not
         * stored, so additions to it are lost while the field stays null.
         */
        public List<CollectionItemIdentificationRule> getCollectionItemIdentificationRules() {
            return getCollectionItemIdentificationRules(collectionItemIdentificationRules);
        }

        /**
         * Unlike the rule getter, this one stores the new empty list in the field, so additions
         * through the returned list persist. equals, hashCode and toString call it and therefore
         * also fill the field.
         */
        public List<DynamicProperty> getAdditionalMessagePropertiesToSendWithTestMessage() {
            if (additionalMessagePropertiesToSendWithTestMessage == null) {
                additionalMessagePropertiesToSendWithTestMessage = new ArrayList<>();
            }
            return additionalMessagePropertiesToSendWithTestMessage;
        }

        /**
         * Static, so it renders any rule list, not only this instance's, in the same format.
         */
        public static String getCollectionItemIdentificationExpressions(
                List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            List<String> collectionItemIdentificationRuleStrings =
                    getCollectionItemIdentificationExpressionsStrings(collectionItemIdentificationRules);

            // StringUtils.join puts the separator only between items, so a single rule gives its
            // string with no trailing semicolon.
            return StringUtils.join(collectionItemIdentificationRuleStrings, ";\n");
        }

        /**
         * Formats each rule as its xpath to the collection, then "->", then its relative path. A
         * null part prints as "null" because String.format is used.
         */
        public static List<String> getCollectionItemIdentificationExpressionsStrings(
                List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            List<String> collectionItemIdentificationRuleStrings = new ArrayList<>();
            for (CollectionItemIdentificationRule collectionItemIdentificationRule : getCollectionItemIdentificationRules(collectionItemIdentificationRules)) {
                collectionItemIdentificationRuleStrings.add(
                        String.format(
                                "%s->%s",
                                collectionItemIdentificationRule.getXpathToCollection(),
                                collectionItemIdentificationRule.getRelativePathToElement()
                        )
                );
            }
            return collectionItemIdentificationRuleStrings;
        }

        /**
         * Null-safe view of a rule list: a null argument becomes a fresh empty list that callers
         * can iterate without checks; the argument's owner is not changed.
         */
        public static List<CollectionItemIdentificationRule> getCollectionItemIdentificationRules(
                List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            if (collectionItemIdentificationRules == null) {
                collectionItemIdentificationRules = new ArrayList<>();
            }
            return collectionItemIdentificationRules;
        }

        private List<String> parseExpressions(String expressions) {
            if (expressions != null) {
                // String.split drops trailing empty strings and does no trimming. "a;b;" gives "a"
                // and "b"; "a;;b" gives "a", "" and "b"; "a; b" gives "a" and " b" with the space
                // kept. The list from Arrays.asList is fixed-size, so callers cannot add to it.
                return Arrays.asList(expressions.split(";"));
            }
            // Null input gives an empty, modifiable ArrayList instead of a fixed-size one.
            return new ArrayList<>();
        }

        /**
         * These default methods are the single source for the field initializers, the no-arg
         * constructor and TestConfigurationBuilder.build(). Every boolean default is false except
         * trimWhitespacesInXmlBeforeComparison and testWithOrWithoutModulesAutomatically, which
         * are true. The two enum defaults are AUTO and EXCLUDE_RUN_STEPS.
         */
        private static boolean defaultUseExpectedMessageEncodingDuringComparison() {
            return false;
        }

        private static boolean defaultDontCalculateOrderNumberForSingleEntry() {
            return false;
        }

        private static CompareType defaultComparisonStrategyType() {
            return CompareType.AUTO;
        }

        private static boolean defaultIgnoreXmlAttributes() {
            return false;
        }

        /**
         * One of the two boolean defaults that are true, so an unset flag reads as true.
         */
        private static boolean defaultTrimWhitespacesInXmlBeforeComparison() {
            return true;
        }

        private static boolean defaultRunOnSenderScenario() {
            return false;
        }

        private static boolean defaultTestWithMockData() {
            return false;
        }

        /**
         * The other true boolean default, so this unset flag also reads as true.
         */
        private static boolean defaultTestWithOrWithoutModulesAutomatically() {
            return true;
        }

        private static boolean defaultTestWithAgentSenderModules() {
            return false;
        }

        private static boolean defaultTestWithTransmissionNumberModule() {
            return false;
        }

        private static boolean defaultStopMessageWhenProcessingIsFinished() {
            return false;
        }

        private static boolean defaultTest3rdStageMessageInBaselineTestCases() {
            return false;
        }

        private static boolean defaultDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() {
            return false;
        }

        private static RunStepsSelectionStrategy defaultRunStepsSelectionStrategy() {
            return RunStepsSelectionStrategy.EXCLUDE_RUN_STEPS;
        }

        private static boolean defaultUseOnlyFinishingRunSteps() {
            return false;
        }

        private static boolean defaultTestIFlowChain() {
            return false;
        }

        /**
         * Entry point to the builder; any defaulted field not set on it takes its default-method
         * value at build().
         */
        public static TestConfiguration.TestConfigurationBuilder builder() {
            return new TestConfiguration.TestConfigurationBuilder();
        }

        /**
         * Copies every field into a new builder, calling each flagged setter so that build() keeps
         * the copied values rather than the defaults. List, set and settings references are shared
         * with this configuration, not copied. A null runStepsSelectionStrategy field is carried
         * over as an explicit null.
         */
        public TestConfiguration.TestConfigurationBuilder toBuilder() {
            return new TestConfiguration.TestConfigurationBuilder().itemIgnoreExpressions(this.itemIgnoreExpressions).messagePropertiesIgnoreExpressions(this.messagePropertiesIgnoreExpressions).orderExpressions(this.orderExpressions).collectionItemIdentificationRules(this.collectionItemIdentificationRules).useExpectedMessageEncodingDuringComparison(this.useExpectedMessageEncodingDuringComparison).useAlphaNumericOrderNumber(this.useAlphaNumericOrderNumber).dontCalculateOrderNumberForSingleEntry(this.dontCalculateOrderNumberForSingleEntry).comparisonStrategyType(this.comparisonStrategyType).ediFunctionalGroupCorrelationKey(this.ediFunctionalGroupCorrelationKey).ediMessageCorrelationKey(this.ediMessageCorrelationKey).resultNotificationDelay(this.resultNotificationDelay).ignoreXmlAttributes(this.ignoreXmlAttributes).trimWhitespacesInXmlBeforeComparison(this.trimWhitespacesInXmlBeforeComparison).runOnSenderScenario(this.runOnSenderScenario).senderScenarioId(this.senderScenarioId).captionLabelOfMessageEntryToLookupTestIdentifiers(this.captionLabelOfMessageEntryToLookupTestIdentifiers).testWithMockData(this.testWithMockData).testWithOrWithoutModulesAutomatically(this.testWithOrWithoutModulesAutomatically).testWithAgentSenderModules(this.testWithAgentSenderModules).testWithTransmissionNumberModule(this.testWithTransmissionNumberModule).stopMessageWhenProcessingIsFinished(this.stopMessageWhenProcessingIsFinished).test3rdStageMessageInBaselineTestCases(this.test3rdStageMessageInBaselineTestCases).dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending).aggregationSettings(this.aggregationSettings).additionalMessagePropertiesToSendWithTestMessage(this.additionalMessagePropertiesToSendWithTestMessage).validateReceiverIntegration(this.validateReceiverIntegration).runStepsSelectionStrategy(this.runStepsSelectionStrategy).runStepsFilter(this.runStepsFilter).useOnlyFinishingRunSteps(this.useOnlyFinishingRunSteps).testIFlowChain(this.testIFlowChain).warning(this.warning);
        }

        public String getItemIgnoreExpressions() {
            return itemIgnoreExpressions;
        }

        public String getMessagePropertiesIgnoreExpressions() {
            return messagePropertiesIgnoreExpressions;
        }

        public String getOrderExpressions() {
            return orderExpressions;
        }

        public boolean isUseExpectedMessageEncodingDuringComparison() {
            return useExpectedMessageEncodingDuringComparison;
        }

        public boolean isUseAlphaNumericOrderNumber() {
            return useAlphaNumericOrderNumber;
        }

        public boolean isDontCalculateOrderNumberForSingleEntry() {
            return dontCalculateOrderNumberForSingleEntry;
        }

        public CompareType getComparisonStrategyType() {
            return comparisonStrategyType;
        }

        public String getEdiFunctionalGroupCorrelationKey() {
            return ediFunctionalGroupCorrelationKey;
        }

        public String getEdiMessageCorrelationKey() {
            return ediMessageCorrelationKey;
        }

        public int getResultNotificationDelay() {
            return resultNotificationDelay;
        }

        public boolean isIgnoreXmlAttributes() {
            return ignoreXmlAttributes;
        }

        public boolean isTrimWhitespacesInXmlBeforeComparison() {
            return trimWhitespacesInXmlBeforeComparison;
        }

        public boolean isRunOnSenderScenario() {
            return runOnSenderScenario;
        }

        public String getSenderScenarioId() {
            return senderScenarioId;
        }

        public String getCaptionLabelOfMessageEntryToLookupTestIdentifiers() {
            return captionLabelOfMessageEntryToLookupTestIdentifiers;
        }

        public boolean isTestWithMockData() {
            return testWithMockData;
        }

        public boolean isTestWithOrWithoutModulesAutomatically() {
            return testWithOrWithoutModulesAutomatically;
        }

        public boolean isTestWithAgentSenderModules() {
            return testWithAgentSenderModules;
        }

        public boolean isTestWithTransmissionNumberModule() {
            return testWithTransmissionNumberModule;
        }

        public boolean isStopMessageWhenProcessingIsFinished() {
            return stopMessageWhenProcessingIsFinished;
        }

        public boolean isTest3rdStageMessageInBaselineTestCases() {
            return test3rdStageMessageInBaselineTestCases;
        }

        public boolean isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() {
            return dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        }

        public AggregationSettings getAggregationSettings() {
            return aggregationSettings;
        }

        public boolean isValidateReceiverIntegration() {
            return validateReceiverIntegration;
        }

        public boolean isUseOnlyFinishingRunSteps() {
            return useOnlyFinishingRunSteps;
        }

        public boolean isTestIFlowChain() {
            return testIFlowChain;
        }

        public String getWarning() {
            return warning;
        }

        public void setItemIgnoreExpressions(final String itemIgnoreExpressions) {
            this.itemIgnoreExpressions = itemIgnoreExpressions;
        }

        public void setMessagePropertiesIgnoreExpressions(final String messagePropertiesIgnoreExpressions) {
            this.messagePropertiesIgnoreExpressions = messagePropertiesIgnoreExpressions;
        }

        public void setOrderExpressions(final String orderExpressions) {
            this.orderExpressions = orderExpressions;
        }

        public void setCollectionItemIdentificationRules(final List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
            this.collectionItemIdentificationRules = collectionItemIdentificationRules;
        }

        public void setUseExpectedMessageEncodingDuringComparison(final boolean useExpectedMessageEncodingDuringComparison) {
            this.useExpectedMessageEncodingDuringComparison = useExpectedMessageEncodingDuringComparison;
        }

        public void setUseAlphaNumericOrderNumber(final boolean useAlphaNumericOrderNumber) {
            this.useAlphaNumericOrderNumber = useAlphaNumericOrderNumber;
        }

        public void setDontCalculateOrderNumberForSingleEntry(final boolean dontCalculateOrderNumberForSingleEntry) {
            this.dontCalculateOrderNumberForSingleEntry = dontCalculateOrderNumberForSingleEntry;
        }

        public void setComparisonStrategyType(final CompareType comparisonStrategyType) {
            this.comparisonStrategyType = comparisonStrategyType;
        }

        public void setEdiFunctionalGroupCorrelationKey(final String ediFunctionalGroupCorrelationKey) {
            this.ediFunctionalGroupCorrelationKey = ediFunctionalGroupCorrelationKey;
        }

        public void setEdiMessageCorrelationKey(final String ediMessageCorrelationKey) {
            this.ediMessageCorrelationKey = ediMessageCorrelationKey;
        }

        public void setResultNotificationDelay(final int resultNotificationDelay) {
            this.resultNotificationDelay = resultNotificationDelay;
        }

        public void setIgnoreXmlAttributes(final boolean ignoreXmlAttributes) {
            this.ignoreXmlAttributes = ignoreXmlAttributes;
        }

        public void setTrimWhitespacesInXmlBeforeComparison(final boolean trimWhitespacesInXmlBeforeComparison) {
            this.trimWhitespacesInXmlBeforeComparison = trimWhitespacesInXmlBeforeComparison;
        }

        public void setRunOnSenderScenario(final boolean runOnSenderScenario) {
            this.runOnSenderScenario = runOnSenderScenario;
        }

        public void setSenderScenarioId(final String senderScenarioId) {
            this.senderScenarioId = senderScenarioId;
        }

        public void setCaptionLabelOfMessageEntryToLookupTestIdentifiers(final String captionLabelOfMessageEntryToLookupTestIdentifiers) {
            this.captionLabelOfMessageEntryToLookupTestIdentifiers = captionLabelOfMessageEntryToLookupTestIdentifiers;
        }

        public void setTestWithMockData(final boolean testWithMockData) {
            this.testWithMockData = testWithMockData;
        }

        public void setTestWithOrWithoutModulesAutomatically(final boolean testWithOrWithoutModulesAutomatically) {
            this.testWithOrWithoutModulesAutomatically = testWithOrWithoutModulesAutomatically;
        }

        public void setTestWithAgentSenderModules(final boolean testWithAgentSenderModules) {
            this.testWithAgentSenderModules = testWithAgentSenderModules;
        }

        public void setTestWithTransmissionNumberModule(final boolean testWithTransmissionNumberModule) {
            this.testWithTransmissionNumberModule = testWithTransmissionNumberModule;
        }

        public void setStopMessageWhenProcessingIsFinished(final boolean stopMessageWhenProcessingIsFinished) {
            this.stopMessageWhenProcessingIsFinished = stopMessageWhenProcessingIsFinished;
        }

        public void setTest3rdStageMessageInBaselineTestCases(final boolean test3rdStageMessageInBaselineTestCases) {
            this.test3rdStageMessageInBaselineTestCases = test3rdStageMessageInBaselineTestCases;
        }

        public void setDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(final boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending) {
            this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
        }

        public void setAggregationSettings(final AggregationSettings aggregationSettings) {
            this.aggregationSettings = aggregationSettings;
        }

        public void setAdditionalMessagePropertiesToSendWithTestMessage(final List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage) {
            this.additionalMessagePropertiesToSendWithTestMessage = additionalMessagePropertiesToSendWithTestMessage;
        }

        public void setValidateReceiverIntegration(final boolean validateReceiverIntegration) {
            this.validateReceiverIntegration = validateReceiverIntegration;
        }

        public void setRunStepsSelectionStrategy(final RunStepsSelectionStrategy runStepsSelectionStrategy) {
            this.runStepsSelectionStrategy = runStepsSelectionStrategy;
        }

        public void setRunStepsFilter(final Set<String> runStepsFilter) {
            this.runStepsFilter = runStepsFilter;
        }

        public void setUseOnlyFinishingRunSteps(final boolean useOnlyFinishingRunSteps) {
            this.useOnlyFinishingRunSteps = useOnlyFinishingRunSteps;
        }

        public void setTestIFlowChain(final boolean testIFlowChain) {
            this.testIFlowChain = testIFlowChain;
        }

        public void setWarning(final String warning) {
            this.warning = warning;
        }

        /**
         * Same scheme as RecordingConfiguration.equals, applied to all 31 fields. It has no
         * Override annotation but still overrides Object.equals, because the signature matches.
         */
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof TestConfiguration)) return false;
            final TestConfiguration other = (TestConfiguration) o;
            // Same canEqual handshake as in RecordingConfiguration.
            if (!other.canEqual((Object) this)) return false;
            if (this.isUseExpectedMessageEncodingDuringComparison() != other.isUseExpectedMessageEncodingDuringComparison())
                return false;
            if (this.isUseAlphaNumericOrderNumber() != other.isUseAlphaNumericOrderNumber()) return false;
            if (this.isDontCalculateOrderNumberForSingleEntry() != other.isDontCalculateOrderNumberForSingleEntry())
                return false;
            if (this.getResultNotificationDelay() != other.getResultNotificationDelay()) return false;
            if (this.isIgnoreXmlAttributes() != other.isIgnoreXmlAttributes()) return false;
            if (this.isTrimWhitespacesInXmlBeforeComparison() != other.isTrimWhitespacesInXmlBeforeComparison())
                return false;
            if (this.isRunOnSenderScenario() != other.isRunOnSenderScenario()) return false;
            if (this.isTestWithMockData() != other.isTestWithMockData()) return false;
            if (this.isTestWithOrWithoutModulesAutomatically() != other.isTestWithOrWithoutModulesAutomatically())
                return false;
            if (this.isTestWithAgentSenderModules() != other.isTestWithAgentSenderModules()) return false;
            if (this.isTestWithTransmissionNumberModule() != other.isTestWithTransmissionNumberModule()) return false;
            if (this.isStopMessageWhenProcessingIsFinished() != other.isStopMessageWhenProcessingIsFinished())
                return false;
            if (this.isTest3rdStageMessageInBaselineTestCases() != other.isTest3rdStageMessageInBaselineTestCases())
                return false;
            if (this.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() != other.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending())
                return false;
            if (this.isValidateReceiverIntegration() != other.isValidateReceiverIntegration()) return false;
            if (this.isUseOnlyFinishingRunSteps() != other.isUseOnlyFinishingRunSteps()) return false;
            if (this.isTestIFlowChain() != other.isTestIFlowChain()) return false;
            final Object this$itemIgnoreExpressions = this.getItemIgnoreExpressions();
            final Object other$itemIgnoreExpressions = other.getItemIgnoreExpressions();
            if (this$itemIgnoreExpressions == null ? other$itemIgnoreExpressions != null : !this$itemIgnoreExpressions.equals(other$itemIgnoreExpressions))
                return false;
            final Object this$messagePropertiesIgnoreExpressions = this.getMessagePropertiesIgnoreExpressions();
            final Object other$messagePropertiesIgnoreExpressions = other.getMessagePropertiesIgnoreExpressions();
            if (this$messagePropertiesIgnoreExpressions == null ? other$messagePropertiesIgnoreExpressions != null : !this$messagePropertiesIgnoreExpressions.equals(other$messagePropertiesIgnoreExpressions))
                return false;
            final Object this$orderExpressions = this.getOrderExpressions();
            final Object other$orderExpressions = other.getOrderExpressions();
            if (this$orderExpressions == null ? other$orderExpressions != null : !this$orderExpressions.equals(other$orderExpressions))
                return false;
            // Read through the getter, so a null rule list equals an empty one; this getter does
            // not store the empty list, so the field is not changed here.
            final Object this$collectionItemIdentificationRules = this.getCollectionItemIdentificationRules();
            final Object other$collectionItemIdentificationRules = other.getCollectionItemIdentificationRules();
            if (this$collectionItemIdentificationRules == null ? other$collectionItemIdentificationRules != null : !this$collectionItemIdentificationRules.equals(other$collectionItemIdentificationRules))
                return false;
            final Object this$comparisonStrategyType = this.getComparisonStrategyType();
            final Object other$comparisonStrategyType = other.getComparisonStrategyType();
            if (this$comparisonStrategyType == null ? other$comparisonStrategyType != null : !this$comparisonStrategyType.equals(other$comparisonStrategyType))
                return false;
            final Object this$ediFunctionalGroupCorrelationKey = this.getEdiFunctionalGroupCorrelationKey();
            final Object other$ediFunctionalGroupCorrelationKey = other.getEdiFunctionalGroupCorrelationKey();
            if (this$ediFunctionalGroupCorrelationKey == null ? other$ediFunctionalGroupCorrelationKey != null : !this$ediFunctionalGroupCorrelationKey.equals(other$ediFunctionalGroupCorrelationKey))
                return false;
            final Object this$ediMessageCorrelationKey = this.getEdiMessageCorrelationKey();
            final Object other$ediMessageCorrelationKey = other.getEdiMessageCorrelationKey();
            if (this$ediMessageCorrelationKey == null ? other$ediMessageCorrelationKey != null : !this$ediMessageCorrelationKey.equals(other$ediMessageCorrelationKey))
                return false;
            final Object this$senderScenarioId = this.getSenderScenarioId();
            final Object other$senderScenarioId = other.getSenderScenarioId();
            if (this$senderScenarioId == null ? other$senderScenarioId != null : !this$senderScenarioId.equals(other$senderScenarioId))
                return false;
            final Object this$captionLabelOfMessageEntryToLookupTestIdentifiers = this.getCaptionLabelOfMessageEntryToLookupTestIdentifiers();
            final Object other$captionLabelOfMessageEntryToLookupTestIdentifiers = other.getCaptionLabelOfMessageEntryToLookupTestIdentifiers();
            if (this$captionLabelOfMessageEntryToLookupTestIdentifiers == null ? other$captionLabelOfMessageEntryToLookupTestIdentifiers != null : !this$captionLabelOfMessageEntryToLookupTestIdentifiers.equals(other$captionLabelOfMessageEntryToLookupTestIdentifiers))
                return false;
            final Object this$aggregationSettings = this.getAggregationSettings();
            final Object other$aggregationSettings = other.getAggregationSettings();
            if (this$aggregationSettings == null ? other$aggregationSettings != null : !this$aggregationSettings.equals(other$aggregationSettings))
                return false;
            // This getter does store an empty list for null, so the comparison fills the field on
            // both objects.
            final Object this$additionalMessagePropertiesToSendWithTestMessage = this.getAdditionalMessagePropertiesToSendWithTestMessage();
            final Object other$additionalMessagePropertiesToSendWithTestMessage = other.getAdditionalMessagePropertiesToSendWithTestMessage();
            if (this$additionalMessagePropertiesToSendWithTestMessage == null ? other$additionalMessagePropertiesToSendWithTestMessage != null : !this$additionalMessagePropertiesToSendWithTestMessage.equals(other$additionalMessagePropertiesToSendWithTestMessage))
                return false;
            // Also read through the lazy getters, so a null strategy equals EXCLUDE_RUN_STEPS and
            // a null filter equals an empty set.
            final Object this$runStepsSelectionStrategy = this.getRunStepsSelectionStrategy();
            final Object other$runStepsSelectionStrategy = other.getRunStepsSelectionStrategy();
            if (this$runStepsSelectionStrategy == null ? other$runStepsSelectionStrategy != null : !this$runStepsSelectionStrategy.equals(other$runStepsSelectionStrategy))
                return false;
            final Object this$runStepsFilter = this.getRunStepsFilter();
            final Object other$runStepsFilter = other.getRunStepsFilter();
            if (this$runStepsFilter == null ? other$runStepsFilter != null : !this$runStepsFilter.equals(other$runStepsFilter))
                return false;
            final Object this$warning = this.getWarning();
            final Object other$warning = other.getWarning();
            if (this$warning == null ? other$warning != null : !this$warning.equals(other$warning))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof TestConfiguration;
        }

        /**
         * Mirrors equals with the same constants as RecordingConfiguration.hashCode: 59 as
         * multiplier, 79 or 97 for booleans, 43 for null. For a default instance the first step is
         * 1 * 59 + 97 = 156, because useExpectedMessageEncodingDuringComparison defaults to false.
         */
        public int hashCode() {
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isUseExpectedMessageEncodingDuringComparison() ? 79 : 97);
            result = result * PRIME + (this.isUseAlphaNumericOrderNumber() ? 79 : 97);
            result = result * PRIME + (this.isDontCalculateOrderNumberForSingleEntry() ? 79 : 97);
            // resultNotificationDelay enters the hash as its raw int value, as messageCount does
            // in RecordingConfiguration.
            result = result * PRIME + this.getResultNotificationDelay();
            result = result * PRIME + (this.isIgnoreXmlAttributes() ? 79 : 97);
            result = result * PRIME + (this.isTrimWhitespacesInXmlBeforeComparison() ? 79 : 97);
            result = result * PRIME + (this.isRunOnSenderScenario() ? 79 : 97);
            result = result * PRIME + (this.isTestWithMockData() ? 79 : 97);
            result = result * PRIME + (this.isTestWithOrWithoutModulesAutomatically() ? 79 : 97);
            result = result * PRIME + (this.isTestWithAgentSenderModules() ? 79 : 97);
            result = result * PRIME + (this.isTestWithTransmissionNumberModule() ? 79 : 97);
            result = result * PRIME + (this.isStopMessageWhenProcessingIsFinished() ? 79 : 97);
            result = result * PRIME + (this.isTest3rdStageMessageInBaselineTestCases() ? 79 : 97);
            result = result * PRIME + (this.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() ? 79 : 97);
            result = result * PRIME + (this.isValidateReceiverIntegration() ? 79 : 97);
            result = result * PRIME + (this.isUseOnlyFinishingRunSteps() ? 79 : 97);
            result = result * PRIME + (this.isTestIFlowChain() ? 79 : 97);
            final Object $itemIgnoreExpressions = this.getItemIgnoreExpressions();
            result = result * PRIME + ($itemIgnoreExpressions == null ? 43 : $itemIgnoreExpressions.hashCode());
            final Object $messagePropertiesIgnoreExpressions = this.getMessagePropertiesIgnoreExpressions();
            result = result * PRIME + ($messagePropertiesIgnoreExpressions == null ? 43 : $messagePropertiesIgnoreExpressions.hashCode());
            final Object $orderExpressions = this.getOrderExpressions();
            result = result * PRIME + ($orderExpressions == null ? 43 : $orderExpressions.hashCode());
            final Object $collectionItemIdentificationRules = this.getCollectionItemIdentificationRules();
            result = result * PRIME + ($collectionItemIdentificationRules == null ? 43 : $collectionItemIdentificationRules.hashCode());
            final Object $comparisonStrategyType = this.getComparisonStrategyType();
            result = result * PRIME + ($comparisonStrategyType == null ? 43 : $comparisonStrategyType.hashCode());
            final Object $ediFunctionalGroupCorrelationKey = this.getEdiFunctionalGroupCorrelationKey();
            result = result * PRIME + ($ediFunctionalGroupCorrelationKey == null ? 43 : $ediFunctionalGroupCorrelationKey.hashCode());
            final Object $ediMessageCorrelationKey = this.getEdiMessageCorrelationKey();
            result = result * PRIME + ($ediMessageCorrelationKey == null ? 43 : $ediMessageCorrelationKey.hashCode());
            final Object $senderScenarioId = this.getSenderScenarioId();
            result = result * PRIME + ($senderScenarioId == null ? 43 : $senderScenarioId.hashCode());
            final Object $captionLabelOfMessageEntryToLookupTestIdentifiers = this.getCaptionLabelOfMessageEntryToLookupTestIdentifiers();
            result = result * PRIME + ($captionLabelOfMessageEntryToLookupTestIdentifiers == null ? 43 : $captionLabelOfMessageEntryToLookupTestIdentifiers.hashCode());
            final Object $aggregationSettings = this.getAggregationSettings();
            result = result * PRIME + ($aggregationSettings == null ? 43 : $aggregationSettings.hashCode());
            final Object $additionalMessagePropertiesToSendWithTestMessage = this.getAdditionalMessagePropertiesToSendWithTestMessage();
            result = result * PRIME + ($additionalMessagePropertiesToSendWithTestMessage == null ? 43 : $additionalMessagePropertiesToSendWithTestMessage.hashCode());
            final Object $runStepsSelectionStrategy = this.getRunStepsSelectionStrategy();
            result = result * PRIME + ($runStepsSelectionStrategy == null ? 43 : $runStepsSelectionStrategy.hashCode());
            final Object $runStepsFilter = this.getRunStepsFilter();
            result = result * PRIME + ($runStepsFilter == null ? 43 : $runStepsFilter.hashCode());
            final Object $warning = this.getWarning();
            result = result * PRIME + ($warning == null ? 43 : $warning.hashCode());
            return result;
        }

        /**
         * Jackson builds instances through this no-arg constructor, as does
         * deserializeTestConfiguration for null input. These assignments are therefore the values
         * that properties missing from the JSON keep; they repeat the field initializers from the
         * same default methods.
         */
        public TestConfiguration() {
            useExpectedMessageEncodingDuringComparison = defaultUseExpectedMessageEncodingDuringComparison();
            dontCalculateOrderNumberForSingleEntry = defaultDontCalculateOrderNumberForSingleEntry();
            comparisonStrategyType = defaultComparisonStrategyType();
            ignoreXmlAttributes = defaultIgnoreXmlAttributes();
            trimWhitespacesInXmlBeforeComparison = defaultTrimWhitespacesInXmlBeforeComparison();
            runOnSenderScenario = defaultRunOnSenderScenario();
            testWithMockData = defaultTestWithMockData();
            testWithOrWithoutModulesAutomatically = defaultTestWithOrWithoutModulesAutomatically();
            testWithAgentSenderModules = defaultTestWithAgentSenderModules();
            testWithTransmissionNumberModule = defaultTestWithTransmissionNumberModule();
            stopMessageWhenProcessingIsFinished = defaultStopMessageWhenProcessingIsFinished();
            test3rdStageMessageInBaselineTestCases = defaultTest3rdStageMessageInBaselineTestCases();
            dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = defaultDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
            runStepsSelectionStrategy = defaultRunStepsSelectionStrategy();
            useOnlyFinishingRunSteps = defaultUseOnlyFinishingRunSteps();
            testIFlowChain = defaultTestIFlowChain();
        }

        /**
         * Assigns every argument as given, null included, with no defaults applied. build()
         * resolves defaults before calling it.
         */
        public TestConfiguration(final String itemIgnoreExpressions, final String messagePropertiesIgnoreExpressions, final String orderExpressions, final List<CollectionItemIdentificationRule> collectionItemIdentificationRules, final boolean useExpectedMessageEncodingDuringComparison, final boolean useAlphaNumericOrderNumber, final boolean dontCalculateOrderNumberForSingleEntry, final CompareType comparisonStrategyType, final String ediFunctionalGroupCorrelationKey, final String ediMessageCorrelationKey, final int resultNotificationDelay, final boolean ignoreXmlAttributes, final boolean trimWhitespacesInXmlBeforeComparison, final boolean runOnSenderScenario, final String senderScenarioId, final String captionLabelOfMessageEntryToLookupTestIdentifiers, final boolean testWithMockData, final boolean testWithOrWithoutModulesAutomatically, final boolean testWithAgentSenderModules, final boolean testWithTransmissionNumberModule, final boolean stopMessageWhenProcessingIsFinished, final boolean test3rdStageMessageInBaselineTestCases, final boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending, final AggregationSettings aggregationSettings, final List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage, final boolean validateReceiverIntegration, final RunStepsSelectionStrategy runStepsSelectionStrategy, final Set<String> runStepsFilter, final boolean useOnlyFinishingRunSteps, final boolean testIFlowChain, final String warning) {
            this.itemIgnoreExpressions = itemIgnoreExpressions;
            this.messagePropertiesIgnoreExpressions = messagePropertiesIgnoreExpressions;
            this.orderExpressions = orderExpressions;
            this.collectionItemIdentificationRules = collectionItemIdentificationRules;
            this.useExpectedMessageEncodingDuringComparison = useExpectedMessageEncodingDuringComparison;
            this.useAlphaNumericOrderNumber = useAlphaNumericOrderNumber;
            this.dontCalculateOrderNumberForSingleEntry = dontCalculateOrderNumberForSingleEntry;
            this.comparisonStrategyType = comparisonStrategyType;
            this.ediFunctionalGroupCorrelationKey = ediFunctionalGroupCorrelationKey;
            this.ediMessageCorrelationKey = ediMessageCorrelationKey;
            this.resultNotificationDelay = resultNotificationDelay;
            this.ignoreXmlAttributes = ignoreXmlAttributes;
            this.trimWhitespacesInXmlBeforeComparison = trimWhitespacesInXmlBeforeComparison;
            this.runOnSenderScenario = runOnSenderScenario;
            this.senderScenarioId = senderScenarioId;
            this.captionLabelOfMessageEntryToLookupTestIdentifiers = captionLabelOfMessageEntryToLookupTestIdentifiers;
            this.testWithMockData = testWithMockData;
            this.testWithOrWithoutModulesAutomatically = testWithOrWithoutModulesAutomatically;
            this.testWithAgentSenderModules = testWithAgentSenderModules;
            this.testWithTransmissionNumberModule = testWithTransmissionNumberModule;
            this.stopMessageWhenProcessingIsFinished = stopMessageWhenProcessingIsFinished;
            this.test3rdStageMessageInBaselineTestCases = test3rdStageMessageInBaselineTestCases;
            this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending = dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
            this.aggregationSettings = aggregationSettings;
            this.additionalMessagePropertiesToSendWithTestMessage = additionalMessagePropertiesToSendWithTestMessage;
            this.validateReceiverIntegration = validateReceiverIntegration;
            this.runStepsSelectionStrategy = runStepsSelectionStrategy;
            this.runStepsFilter = runStepsFilter;
            this.useOnlyFinishingRunSteps = useOnlyFinishingRunSteps;
            this.testIFlowChain = testIFlowChain;
            this.warning = warning;
        }

        /**
         * Goes through the getters, so printing the configuration fills a null
         * additional-properties list, strategy and filter with their defaults.
         */
        public String toString() {
            return "IntegrationObject.TestConfiguration(itemIgnoreExpressions=" + this.getItemIgnoreExpressions() + ", messagePropertiesIgnoreExpressions=" + this.getMessagePropertiesIgnoreExpressions() + ", orderExpressions=" + this.getOrderExpressions() + ", collectionItemIdentificationRules=" + this.getCollectionItemIdentificationRules() + ", useExpectedMessageEncodingDuringComparison=" + this.isUseExpectedMessageEncodingDuringComparison() + ", useAlphaNumericOrderNumber=" + this.isUseAlphaNumericOrderNumber() + ", dontCalculateOrderNumberForSingleEntry=" + this.isDontCalculateOrderNumberForSingleEntry() + ", comparisonStrategyType=" + this.getComparisonStrategyType() + ", ediFunctionalGroupCorrelationKey=" + this.getEdiFunctionalGroupCorrelationKey() + ", ediMessageCorrelationKey=" + this.getEdiMessageCorrelationKey() + ", resultNotificationDelay=" + this.getResultNotificationDelay() + ", ignoreXmlAttributes=" + this.isIgnoreXmlAttributes() + ", trimWhitespacesInXmlBeforeComparison=" + this.isTrimWhitespacesInXmlBeforeComparison() + ", runOnSenderScenario=" + this.isRunOnSenderScenario() + ", senderScenarioId=" + this.getSenderScenarioId() + ", captionLabelOfMessageEntryToLookupTestIdentifiers=" + this.getCaptionLabelOfMessageEntryToLookupTestIdentifiers() + ", testWithMockData=" + this.isTestWithMockData() + ", testWithOrWithoutModulesAutomatically=" + this.isTestWithOrWithoutModulesAutomatically() + ", testWithAgentSenderModules=" + this.isTestWithAgentSenderModules() + ", testWithTransmissionNumberModule=" + this.isTestWithTransmissionNumberModule() + ", stopMessageWhenProcessingIsFinished=" + this.isStopMessageWhenProcessingIsFinished() + ", test3rdStageMessageInBaselineTestCases=" + this.isTest3rdStageMessageInBaselineTestCases() + ", dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending=" + this.isDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending() + ", aggregationSettings=" + this.getAggregationSettings() + ", additionalMessagePropertiesToSendWithTestMessage=" + this.getAdditionalMessagePropertiesToSendWithTestMessage() + ", validateReceiverIntegration=" + this.isValidateReceiverIntegration() + ", runStepsSelectionStrategy=" + this.getRunStepsSelectionStrategy() + ", runStepsFilter=" + this.getRunStepsFilter() + ", useOnlyFinishingRunSteps=" + this.isUseOnlyFinishingRunSteps() + ", testIFlowChain=" + this.isTestIFlowChain() + ", warning=" + this.getWarning() + ")";
        }

        /**
         * Each defaulted field has a Set flag beside its Value, so build() can tell "never set"
         * from "set to false or null". Fields without a default method have a single plain field.
         */
        public static class TestConfigurationBuilder {
            private String itemIgnoreExpressions;
            private String messagePropertiesIgnoreExpressions;
            private String orderExpressions;
            private List<CollectionItemIdentificationRule> collectionItemIdentificationRules;
            /**
             * The flag stays false until the matching setter runs; until then build() uses
             * defaultUseExpectedMessageEncodingDuringComparison.
             */
            private boolean useExpectedMessageEncodingDuringComparisonSet;
            private boolean useExpectedMessageEncodingDuringComparisonValue;
            /**
             * No flag pair here: an unset value is simply false.
             */
            private boolean useAlphaNumericOrderNumber;
            private boolean dontCalculateOrderNumberForSingleEntrySet;
            private boolean dontCalculateOrderNumberForSingleEntryValue;
            private boolean comparisonStrategyTypeSet;
            private CompareType comparisonStrategyTypeValue;
            private String ediFunctionalGroupCorrelationKey;
            private String ediMessageCorrelationKey;
            private int resultNotificationDelay;
            private boolean ignoreXmlAttributesSet;
            private boolean ignoreXmlAttributesValue;
            private boolean trimWhitespacesInXmlBeforeComparisonSet;
            private boolean trimWhitespacesInXmlBeforeComparisonValue;
            private boolean runOnSenderScenarioSet;
            private boolean runOnSenderScenarioValue;
            private String senderScenarioId;
            private String captionLabelOfMessageEntryToLookupTestIdentifiers;
            private boolean testWithMockDataSet;
            private boolean testWithMockDataValue;
            private boolean testWithOrWithoutModulesAutomaticallySet;
            private boolean testWithOrWithoutModulesAutomaticallyValue;
            private boolean testWithAgentSenderModulesSet;
            private boolean testWithAgentSenderModulesValue;
            private boolean testWithTransmissionNumberModuleSet;
            private boolean testWithTransmissionNumberModuleValue;
            private boolean stopMessageWhenProcessingIsFinishedSet;
            private boolean stopMessageWhenProcessingIsFinishedValue;
            private boolean test3rdStageMessageInBaselineTestCasesSet;
            private boolean test3rdStageMessageInBaselineTestCasesValue;
            private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingSet;
            private boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue;
            private AggregationSettings aggregationSettings;
            private List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage;
            private boolean validateReceiverIntegration;
            private boolean runStepsSelectionStrategySet;
            private RunStepsSelectionStrategy runStepsSelectionStrategyValue;
            private Set<String> runStepsFilter;
            private boolean useOnlyFinishingRunStepsSet;
            private boolean useOnlyFinishingRunStepsValue;
            private boolean testIFlowChainSet;
            private boolean testIFlowChainValue;
            private String warning;

            /**
             * Package-private, so outside code gets builders through TestConfiguration.builder()
             * or toBuilder().
             */
            TestConfigurationBuilder() {
            }

            public TestConfiguration.TestConfigurationBuilder itemIgnoreExpressions(final String itemIgnoreExpressions) {
                this.itemIgnoreExpressions = itemIgnoreExpressions;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder messagePropertiesIgnoreExpressions(final String messagePropertiesIgnoreExpressions) {
                this.messagePropertiesIgnoreExpressions = messagePropertiesIgnoreExpressions;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder orderExpressions(final String orderExpressions) {
                this.orderExpressions = orderExpressions;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder collectionItemIdentificationRules(final List<CollectionItemIdentificationRule> collectionItemIdentificationRules) {
                this.collectionItemIdentificationRules = collectionItemIdentificationRules;
                return this;
            }

            /**
             * Records the value and marks it as set; calling it again overwrites the value and
             * leaves the flag set.
             */
            public TestConfiguration.TestConfigurationBuilder useExpectedMessageEncodingDuringComparison(final boolean useExpectedMessageEncodingDuringComparison) {
                this.useExpectedMessageEncodingDuringComparisonValue = useExpectedMessageEncodingDuringComparison;
                this.useExpectedMessageEncodingDuringComparisonSet = true;
                return this;
            }

            /**
             * Plain assignment with no flag, because this field has no default method.
             */
            public TestConfiguration.TestConfigurationBuilder useAlphaNumericOrderNumber(final boolean useAlphaNumericOrderNumber) {
                this.useAlphaNumericOrderNumber = useAlphaNumericOrderNumber;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder dontCalculateOrderNumberForSingleEntry(final boolean dontCalculateOrderNumberForSingleEntry) {
                this.dontCalculateOrderNumberForSingleEntryValue = dontCalculateOrderNumberForSingleEntry;
                this.dontCalculateOrderNumberForSingleEntrySet = true;
                return this;
            }

            /**
             * An explicit null is kept: the flag is set, so build() does not replace it with AUTO.
             */
            public TestConfiguration.TestConfigurationBuilder comparisonStrategyType(final CompareType comparisonStrategyType) {
                this.comparisonStrategyTypeValue = comparisonStrategyType;
                this.comparisonStrategyTypeSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder ediFunctionalGroupCorrelationKey(final String ediFunctionalGroupCorrelationKey) {
                this.ediFunctionalGroupCorrelationKey = ediFunctionalGroupCorrelationKey;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder ediMessageCorrelationKey(final String ediMessageCorrelationKey) {
                this.ediMessageCorrelationKey = ediMessageCorrelationKey;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder resultNotificationDelay(final int resultNotificationDelay) {
                this.resultNotificationDelay = resultNotificationDelay;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder ignoreXmlAttributes(final boolean ignoreXmlAttributes) {
                this.ignoreXmlAttributesValue = ignoreXmlAttributes;
                this.ignoreXmlAttributesSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder trimWhitespacesInXmlBeforeComparison(final boolean trimWhitespacesInXmlBeforeComparison) {
                this.trimWhitespacesInXmlBeforeComparisonValue = trimWhitespacesInXmlBeforeComparison;
                this.trimWhitespacesInXmlBeforeComparisonSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder runOnSenderScenario(final boolean runOnSenderScenario) {
                this.runOnSenderScenarioValue = runOnSenderScenario;
                this.runOnSenderScenarioSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder senderScenarioId(final String senderScenarioId) {
                this.senderScenarioId = senderScenarioId;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder captionLabelOfMessageEntryToLookupTestIdentifiers(final String captionLabelOfMessageEntryToLookupTestIdentifiers) {
                this.captionLabelOfMessageEntryToLookupTestIdentifiers = captionLabelOfMessageEntryToLookupTestIdentifiers;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder testWithMockData(final boolean testWithMockData) {
                this.testWithMockDataValue = testWithMockData;
                this.testWithMockDataSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder testWithOrWithoutModulesAutomatically(final boolean testWithOrWithoutModulesAutomatically) {
                this.testWithOrWithoutModulesAutomaticallyValue = testWithOrWithoutModulesAutomatically;
                this.testWithOrWithoutModulesAutomaticallySet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder testWithAgentSenderModules(final boolean testWithAgentSenderModules) {
                this.testWithAgentSenderModulesValue = testWithAgentSenderModules;
                this.testWithAgentSenderModulesSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder testWithTransmissionNumberModule(final boolean testWithTransmissionNumberModule) {
                this.testWithTransmissionNumberModuleValue = testWithTransmissionNumberModule;
                this.testWithTransmissionNumberModuleSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder stopMessageWhenProcessingIsFinished(final boolean stopMessageWhenProcessingIsFinished) {
                this.stopMessageWhenProcessingIsFinishedValue = stopMessageWhenProcessingIsFinished;
                this.stopMessageWhenProcessingIsFinishedSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder test3rdStageMessageInBaselineTestCases(final boolean test3rdStageMessageInBaselineTestCases) {
                this.test3rdStageMessageInBaselineTestCasesValue = test3rdStageMessageInBaselineTestCases;
                this.test3rdStageMessageInBaselineTestCasesSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending(final boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending) {
                this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue = dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending;
                this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder aggregationSettings(final AggregationSettings aggregationSettings) {
                this.aggregationSettings = aggregationSettings;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder additionalMessagePropertiesToSendWithTestMessage(final List<DynamicProperty> additionalMessagePropertiesToSendWithTestMessage) {
                this.additionalMessagePropertiesToSendWithTestMessage = additionalMessagePropertiesToSendWithTestMessage;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder validateReceiverIntegration(final boolean validateReceiverIntegration) {
                this.validateReceiverIntegration = validateReceiverIntegration;
                return this;
            }

            /**
             * As with comparisonStrategyType, an explicit null survives build(). The getter on the
             * built object then turns it into EXCLUDE_RUN_STEPS on first read.
             */
            public TestConfiguration.TestConfigurationBuilder runStepsSelectionStrategy(final RunStepsSelectionStrategy runStepsSelectionStrategy) {
                this.runStepsSelectionStrategyValue = runStepsSelectionStrategy;
                this.runStepsSelectionStrategySet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder runStepsFilter(final Set<String> runStepsFilter) {
                this.runStepsFilter = runStepsFilter;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder useOnlyFinishingRunSteps(final boolean useOnlyFinishingRunSteps) {
                this.useOnlyFinishingRunStepsValue = useOnlyFinishingRunSteps;
                this.useOnlyFinishingRunStepsSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder testIFlowChain(final boolean testIFlowChain) {
                this.testIFlowChainValue = testIFlowChain;
                this.testIFlowChainSet = true;
                return this;
            }

            public TestConfiguration.TestConfigurationBuilder warning(final String warning) {
                this.warning = warning;
                return this;
            }

            /**
             * Resolves each flagged field to its set value or its default, then passes all 31
             * values to the all-args constructor. Example:
             * builder().testWithMockData(true).build() gives testWithMockData true,
             * trimWhitespacesInXmlBeforeComparison true, testWithOrWithoutModulesAutomatically
             * true, comparisonStrategyType AUTO, runStepsSelectionStrategy EXCLUDE_RUN_STEPS,
             * resultNotificationDelay 0, and every other boolean false.
             */
            public TestConfiguration build() {
                // Works on locals, so the builder's own state is untouched. build() can be called
                // again, each time returning a new instance that shares the builder's list and set
                // references.
                boolean useExpectedMessageEncodingDuringComparisonValue = this.useExpectedMessageEncodingDuringComparisonValue;
                if (!this.useExpectedMessageEncodingDuringComparisonSet) {
                    useExpectedMessageEncodingDuringComparisonValue = TestConfiguration.defaultUseExpectedMessageEncodingDuringComparison();
                }
                boolean dontCalculateOrderNumberForSingleEntryValue = this.dontCalculateOrderNumberForSingleEntryValue;
                if (!this.dontCalculateOrderNumberForSingleEntrySet) {
                    dontCalculateOrderNumberForSingleEntryValue = TestConfiguration.defaultDontCalculateOrderNumberForSingleEntry();
                }
                CompareType comparisonStrategyTypeValue = this.comparisonStrategyTypeValue;
                if (!this.comparisonStrategyTypeSet) {
                    comparisonStrategyTypeValue = TestConfiguration.defaultComparisonStrategyType();
                }
                boolean ignoreXmlAttributesValue = this.ignoreXmlAttributesValue;
                if (!this.ignoreXmlAttributesSet) {
                    ignoreXmlAttributesValue = TestConfiguration.defaultIgnoreXmlAttributes();
                }
                boolean trimWhitespacesInXmlBeforeComparisonValue = this.trimWhitespacesInXmlBeforeComparisonValue;
                if (!this.trimWhitespacesInXmlBeforeComparisonSet) {
                    trimWhitespacesInXmlBeforeComparisonValue = TestConfiguration.defaultTrimWhitespacesInXmlBeforeComparison();
                }
                boolean runOnSenderScenarioValue = this.runOnSenderScenarioValue;
                if (!this.runOnSenderScenarioSet) {
                    runOnSenderScenarioValue = TestConfiguration.defaultRunOnSenderScenario();
                }
                boolean testWithMockDataValue = this.testWithMockDataValue;
                if (!this.testWithMockDataSet) {
                    testWithMockDataValue = TestConfiguration.defaultTestWithMockData();
                }
                boolean testWithOrWithoutModulesAutomaticallyValue = this.testWithOrWithoutModulesAutomaticallyValue;
                if (!this.testWithOrWithoutModulesAutomaticallySet) {
                    testWithOrWithoutModulesAutomaticallyValue = TestConfiguration.defaultTestWithOrWithoutModulesAutomatically();
                }
                boolean testWithAgentSenderModulesValue = this.testWithAgentSenderModulesValue;
                if (!this.testWithAgentSenderModulesSet) {
                    testWithAgentSenderModulesValue = TestConfiguration.defaultTestWithAgentSenderModules();
                }
                boolean testWithTransmissionNumberModuleValue = this.testWithTransmissionNumberModuleValue;
                if (!this.testWithTransmissionNumberModuleSet) {
                    testWithTransmissionNumberModuleValue = TestConfiguration.defaultTestWithTransmissionNumberModule();
                }
                boolean stopMessageWhenProcessingIsFinishedValue = this.stopMessageWhenProcessingIsFinishedValue;
                if (!this.stopMessageWhenProcessingIsFinishedSet) {
                    stopMessageWhenProcessingIsFinishedValue = TestConfiguration.defaultStopMessageWhenProcessingIsFinished();
                }
                boolean test3rdStageMessageInBaselineTestCasesValue = this.test3rdStageMessageInBaselineTestCasesValue;
                if (!this.test3rdStageMessageInBaselineTestCasesSet) {
                    test3rdStageMessageInBaselineTestCasesValue = TestConfiguration.defaultTest3rdStageMessageInBaselineTestCases();
                }
                boolean dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue = this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue;
                if (!this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingSet) {
                    dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue = TestConfiguration.defaultDontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending();
                }
                RunStepsSelectionStrategy runStepsSelectionStrategyValue = this.runStepsSelectionStrategyValue;
                if (!this.runStepsSelectionStrategySet) {
                    runStepsSelectionStrategyValue = TestConfiguration.defaultRunStepsSelectionStrategy();
                }
                boolean useOnlyFinishingRunStepsValue = this.useOnlyFinishingRunStepsValue;
                if (!this.useOnlyFinishingRunStepsSet) {
                    useOnlyFinishingRunStepsValue = TestConfiguration.defaultUseOnlyFinishingRunSteps();
                }
                boolean testIFlowChainValue = this.testIFlowChainValue;
                if (!this.testIFlowChainSet) {
                    testIFlowChainValue = TestConfiguration.defaultTestIFlowChain();
                }
                // The argument order must match the all-args constructor's parameter list exactly;
                // many neighbouring parameters are booleans, so swapping two of them raises no
                // type error.
                return new TestConfiguration(itemIgnoreExpressions, messagePropertiesIgnoreExpressions, orderExpressions, collectionItemIdentificationRules, useExpectedMessageEncodingDuringComparisonValue, useAlphaNumericOrderNumber, dontCalculateOrderNumberForSingleEntryValue, comparisonStrategyTypeValue, ediFunctionalGroupCorrelationKey, ediMessageCorrelationKey, resultNotificationDelay, ignoreXmlAttributesValue, trimWhitespacesInXmlBeforeComparisonValue, runOnSenderScenarioValue, senderScenarioId, captionLabelOfMessageEntryToLookupTestIdentifiers, testWithMockDataValue, testWithOrWithoutModulesAutomaticallyValue, testWithAgentSenderModulesValue, testWithTransmissionNumberModuleValue, stopMessageWhenProcessingIsFinishedValue, test3rdStageMessageInBaselineTestCasesValue, dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue, aggregationSettings, additionalMessagePropertiesToSendWithTestMessage, validateReceiverIntegration, runStepsSelectionStrategyValue, runStepsFilter, useOnlyFinishingRunStepsValue, testIFlowChainValue, warning);
            }

            /**
             * Labels the flagged fields with a $value suffix and shows the raw stored value before
             * any default is applied, so an unset comparisonStrategyType prints as null.
             */
            public String toString() {
                return "IntegrationObject.TestConfiguration.TestConfigurationBuilder(itemIgnoreExpressions=" + this.itemIgnoreExpressions + ", messagePropertiesIgnoreExpressions=" + this.messagePropertiesIgnoreExpressions + ", orderExpressions=" + this.orderExpressions + ", collectionItemIdentificationRules=" + this.collectionItemIdentificationRules + ", useExpectedMessageEncodingDuringComparison$value=" + this.useExpectedMessageEncodingDuringComparisonValue + ", useAlphaNumericOrderNumber=" + this.useAlphaNumericOrderNumber + ", dontCalculateOrderNumberForSingleEntry$value=" + this.dontCalculateOrderNumberForSingleEntryValue + ", comparisonStrategyType$value=" + this.comparisonStrategyTypeValue + ", ediFunctionalGroupCorrelationKey=" + this.ediFunctionalGroupCorrelationKey + ", ediMessageCorrelationKey=" + this.ediMessageCorrelationKey + ", resultNotificationDelay=" + this.resultNotificationDelay + ", ignoreXmlAttributes$value=" + this.ignoreXmlAttributesValue + ", trimWhitespacesInXmlBeforeComparison$value=" + this.trimWhitespacesInXmlBeforeComparisonValue + ", runOnSenderScenario$value=" + this.runOnSenderScenarioValue + ", senderScenarioId=" + this.senderScenarioId + ", captionLabelOfMessageEntryToLookupTestIdentifiers=" + this.captionLabelOfMessageEntryToLookupTestIdentifiers + ", testWithMockData$value=" + this.testWithMockDataValue + ", testWithOrWithoutModulesAutomatically$value=" + this.testWithOrWithoutModulesAutomaticallyValue + ", testWithAgentSenderModules$value=" + this.testWithAgentSenderModulesValue + ", testWithTransmissionNumberModule$value=" + this.testWithTransmissionNumberModuleValue + ", stopMessageWhenProcessingIsFinished$value=" + this.stopMessageWhenProcessingIsFinishedValue + ", test3rdStageMessageInBaselineTestCases$value=" + this.test3rdStageMessageInBaselineTestCasesValue + ", dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSending$value=" + this.dontSkipAdapterSpecificPropertiesByDefaultDuringMessageSendingValue + ", aggregationSettings=" + this.aggregationSettings + ", additionalMessagePropertiesToSendWithTestMessage=" + this.additionalMessagePropertiesToSendWithTestMessage + ", validateReceiverIntegration=" + this.validateReceiverIntegration + ", runStepsSelectionStrategy$value=" + this.runStepsSelectionStrategyValue + ", runStepsFilter=" + this.runStepsFilter + ", useOnlyFinishingRunSteps$value=" + this.useOnlyFinishingRunStepsValue + ", testIFlowChain$value=" + this.testIFlowChainValue + ", warning=" + this.warning + ")";
            }
        }

        /**
         * Nested in TestConfiguration and held by its aggregationSettings field. It holds sender
         * and receiver identifiers plus three correlation id strings, compared by value.
         */
        public static class AggregationSettings implements Serializable {

            private CommunicationComponentID senderComponent;
            private DesignObjectID senderInterface;
            private CommunicationComponentID receiverComponent;
            private DesignObjectID receiverInterface;
            /**
             * Stored as a plain string; nothing in this class compiles or checks it as a regular
             * expression.
             */
            private String inboundMessageCorrelationIdRegex;
            private String inboundMessageCorrelationIdTemplate;
            private String outboundMessageCorrelationIdRegex;

            public CommunicationComponentID getSenderComponent() {
                return senderComponent;
            }

            public DesignObjectID getSenderInterface() {
                return senderInterface;
            }

            public CommunicationComponentID getReceiverComponent() {
                return receiverComponent;
            }

            public DesignObjectID getReceiverInterface() {
                return receiverInterface;
            }

            public String getInboundMessageCorrelationIdRegex() {
                return inboundMessageCorrelationIdRegex;
            }

            public String getInboundMessageCorrelationIdTemplate() {
                return inboundMessageCorrelationIdTemplate;
            }

            public String getOutboundMessageCorrelationIdRegex() {
                return outboundMessageCorrelationIdRegex;
            }

            public void setSenderComponent(final CommunicationComponentID senderComponent) {
                this.senderComponent = senderComponent;
            }

            public void setSenderInterface(final DesignObjectID senderInterface) {
                this.senderInterface = senderInterface;
            }

            public void setReceiverComponent(final CommunicationComponentID receiverComponent) {
                this.receiverComponent = receiverComponent;
            }

            public void setReceiverInterface(final DesignObjectID receiverInterface) {
                this.receiverInterface = receiverInterface;
            }

            public void setInboundMessageCorrelationIdRegex(final String inboundMessageCorrelationIdRegex) {
                this.inboundMessageCorrelationIdRegex = inboundMessageCorrelationIdRegex;
            }

            public void setInboundMessageCorrelationIdTemplate(final String inboundMessageCorrelationIdTemplate) {
                this.inboundMessageCorrelationIdTemplate = inboundMessageCorrelationIdTemplate;
            }

            public void setOutboundMessageCorrelationIdRegex(final String outboundMessageCorrelationIdRegex) {
                this.outboundMessageCorrelationIdRegex = outboundMessageCorrelationIdRegex;
            }

            /**
             * Jackson can build instances through this no-arg constructor followed by the setters;
             * every field starts as null.
             */
            public AggregationSettings() {
            }

            public AggregationSettings(final CommunicationComponentID senderComponent, final DesignObjectID senderInterface, final CommunicationComponentID receiverComponent, final DesignObjectID receiverInterface, final String inboundMessageCorrelationIdRegex, final String inboundMessageCorrelationIdTemplate, final String outboundMessageCorrelationIdRegex) {
                this.senderComponent = senderComponent;
                this.senderInterface = senderInterface;
                this.receiverComponent = receiverComponent;
                this.receiverInterface = receiverInterface;
                this.inboundMessageCorrelationIdRegex = inboundMessageCorrelationIdRegex;
                this.inboundMessageCorrelationIdTemplate = inboundMessageCorrelationIdTemplate;
                this.outboundMessageCorrelationIdRegex = outboundMessageCorrelationIdRegex;
            }

            /**
             * Compares all seven fields, with null equal only to null; CommunicationComponentID
             * and DesignObjectID take part through their own equals.
             */
            public boolean equals(final Object o) {
                if (o == this) return true;
                if (!(o instanceof AggregationSettings)) return false;
                final AggregationSettings other = (AggregationSettings) o;
                if (!other.canEqual((Object) this)) return false;
                final Object this$senderComponent = this.getSenderComponent();
                final Object other$senderComponent = other.getSenderComponent();
                if (this$senderComponent == null ? other$senderComponent != null : !this$senderComponent.equals(other$senderComponent))
                    return false;
                final Object this$senderInterface = this.getSenderInterface();
                final Object other$senderInterface = other.getSenderInterface();
                if (this$senderInterface == null ? other$senderInterface != null : !this$senderInterface.equals(other$senderInterface))
                    return false;
                final Object this$receiverComponent = this.getReceiverComponent();
                final Object other$receiverComponent = other.getReceiverComponent();
                if (this$receiverComponent == null ? other$receiverComponent != null : !this$receiverComponent.equals(other$receiverComponent))
                    return false;
                final Object this$receiverInterface = this.getReceiverInterface();
                final Object other$receiverInterface = other.getReceiverInterface();
                if (this$receiverInterface == null ? other$receiverInterface != null : !this$receiverInterface.equals(other$receiverInterface))
                    return false;
                final Object this$inboundMessageCorrelationIdRegex = this.getInboundMessageCorrelationIdRegex();
                final Object other$inboundMessageCorrelationIdRegex = other.getInboundMessageCorrelationIdRegex();
                if (this$inboundMessageCorrelationIdRegex == null ? other$inboundMessageCorrelationIdRegex != null : !this$inboundMessageCorrelationIdRegex.equals(other$inboundMessageCorrelationIdRegex))
                    return false;
                final Object this$inboundMessageCorrelationIdTemplate = this.getInboundMessageCorrelationIdTemplate();
                final Object other$inboundMessageCorrelationIdTemplate = other.getInboundMessageCorrelationIdTemplate();
                if (this$inboundMessageCorrelationIdTemplate == null ? other$inboundMessageCorrelationIdTemplate != null : !this$inboundMessageCorrelationIdTemplate.equals(other$inboundMessageCorrelationIdTemplate))
                    return false;
                final Object this$outboundMessageCorrelationIdRegex = this.getOutboundMessageCorrelationIdRegex();
                final Object other$outboundMessageCorrelationIdRegex = other.getOutboundMessageCorrelationIdRegex();
                if (this$outboundMessageCorrelationIdRegex == null ? other$outboundMessageCorrelationIdRegex != null : !this$outboundMessageCorrelationIdRegex.equals(other$outboundMessageCorrelationIdRegex))
                    return false;
                return true;
            }

            protected boolean canEqual(final Object other) {
                return other instanceof AggregationSettings;
            }

            /**
             * Same 59 and 43 scheme as the other hash methods. With every field null, the first
             * steps are 1 * 59 + 43 = 102, then 102 * 59 + 43 = 6061, continuing through all seven
             * fields.
             */
            public int hashCode() {
                final int PRIME = 59;
                int result = 1;
                final Object $senderComponent = this.getSenderComponent();
                result = result * PRIME + ($senderComponent == null ? 43 : $senderComponent.hashCode());
                final Object $senderInterface = this.getSenderInterface();
                result = result * PRIME + ($senderInterface == null ? 43 : $senderInterface.hashCode());
                final Object $receiverComponent = this.getReceiverComponent();
                result = result * PRIME + ($receiverComponent == null ? 43 : $receiverComponent.hashCode());
                final Object $receiverInterface = this.getReceiverInterface();
                result = result * PRIME + ($receiverInterface == null ? 43 : $receiverInterface.hashCode());
                final Object $inboundMessageCorrelationIdRegex = this.getInboundMessageCorrelationIdRegex();
                result = result * PRIME + ($inboundMessageCorrelationIdRegex == null ? 43 : $inboundMessageCorrelationIdRegex.hashCode());
                final Object $inboundMessageCorrelationIdTemplate = this.getInboundMessageCorrelationIdTemplate();
                result = result * PRIME + ($inboundMessageCorrelationIdTemplate == null ? 43 : $inboundMessageCorrelationIdTemplate.hashCode());
                final Object $outboundMessageCorrelationIdRegex = this.getOutboundMessageCorrelationIdRegex();
                result = result * PRIME + ($outboundMessageCorrelationIdRegex == null ? 43 : $outboundMessageCorrelationIdRegex.hashCode());
                return result;
            }

            /**
             * Prints the nested path IntegrationObject.TestConfiguration.AggregationSettings
             * followed by all seven fields.
             */
            public String toString() {
                return "IntegrationObject.TestConfiguration.AggregationSettings(senderComponent=" + this.getSenderComponent() + ", senderInterface=" + this.getSenderInterface() + ", receiverComponent=" + this.getReceiverComponent() + ", receiverInterface=" + this.getReceiverInterface() + ", inboundMessageCorrelationIdRegex=" + this.getInboundMessageCorrelationIdRegex() + ", inboundMessageCorrelationIdTemplate=" + this.getInboundMessageCorrelationIdTemplate() + ", outboundMessageCorrelationIdRegex=" + this.getOutboundMessageCorrelationIdRegex() + ")";
            }
        }
    }
}
