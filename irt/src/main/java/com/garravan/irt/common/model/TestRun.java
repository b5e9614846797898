/*
 * Holds one test run's record: identifiers, run metadata, result counters, linked objects and a
 * JSON string of further settings that is decoded on demand into the nested AdditionalData bean.
 * The string additionalData and its decoded copy form a pair. setAdditionalData drops the decoded
 * copy so the next read parses the new text again, and serializeAdditionalData writes the decoded
 * copy back into the string. Static helpers work on whole lists after loading: one attaches
 * integration objects by id, one fills not-received counts from counter rows, and one numbers
 * result groups and outbound groups with small integers.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Utils;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesDownloadingWay;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TestingReportType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.common.model.stats.TestRunStatistics;
import com.garravan.irt.common.model.supporttool.Alert;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.json.JSONObject;

/**
 * Only fields marked for inclusion, plus the superclass's toString output, appear in the generated
 * text, so the raw additionalData JSON, result lists and alerts stay out of log lines.
 */
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class TestRun extends AbstractEntity {

    @ToString.Include
    private String testCaseId;
    @ToString.Include
    private String testObjectId;
    @ToString.Include
    private String testingTemplateRunId;
    @ToString.Include
    private Date runDate;
    @ToString.Include
    private String runBy;

    private Integer duration;
    @ToString.Include
    private ResultStatus status;

    private String excelReportId;
    private TestingReportType reportType;
    private Date lastReportBuildDate;

    @ToString.Include
    private TestCaseType testCaseType;

    /**
     * These flat title, id and text fields are filled from keys of the additionalData JSON by
     * copyAdditionalDataFieldsToTheModel; nothing else in this class reads them back from that
     * JSON.
     */
    private String agentSystemId;
    private String testSystemId;
    private String agentObjectTitle;
    private String testObjectTitle;
    private String testCaseTitle;
    private String testingTemplateTitle;
    private String message;
    private String partner;

    /**
     * Primitive counters start at 0; the inc methods raise them one by one and resetCounters
     * zeroes all of them except totalTestedMessagesCount, which is set only through its setter or
     * copyAdditionalDataFieldsToTheModel.
     */
    private int totalTestedMessagesCount;
    private int successfulMessagesCount;
    private int failedMessagesCount;
    private int notReceivedMessagesCount;
    private int unexpectedMessagesCount;
    private int notComparedMessagesCount;

    @ToString.Include
    private boolean hasConfidentialData;

    /**
     * Excluded from JSON in both directions, since the setter carries the same annotation; it must
     * be set in code wherever it is needed.
     */
    @JsonIgnore
    private String organizationId;

    /**
     * Raw JSON text of the settings. It is the form that serializes with the entity, while the
     * decoded copy below is the form code works on.
     */
    private String additionalData;

    /**
     * Lazily decoded view of additionalData, kept out of JSON; it is null until first read and is
     * reset to null by setAdditionalData, so it never outlives a change of the string made through
     * that setter.
     */
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private List<TestRunResult> testRunResults;

    private Agent testSystem;

    /**
     * Filled by fillTestObjects from a separate list, not from testObjectId on its own; it stays
     * null when no object with that id is supplied.
     */
    private IntegrationObject testIntegrationObject;

    /**
     * Null until fillNotReceivedTestRunResultsCount runs. That helper then leaves every run of the
     * list it gets with a non-null value.
     */
    private Integer notReceivedTestRunResultCount;

    private Set<PossibleScenarioMapping> possibleScenarioMappings;

    private List<Alert> alerts;

    private boolean hasTestRunResults;

    private TestRunStatistics runtimeStatistics;

    private boolean hasMessageRunsHavingSentWithErrorStatus;

    private boolean hasMessageRunsHavingMessageFailedStatus;

    private boolean hasMessageRunsWithAggregation;

    /**
     * Turns an AdditionalData bean into the JSON string stored in additionalData, using the shared
     * jsonMapper, so the output follows that mapper's settings.
     */
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException e) {
            // The checked Jackson exception is wrapped in DataSerializationException, which
            // carries the bean's toString text and the original cause.
            throw new DataSerializationException(
                String.format("Error occurred while serializing additional data %s for TestRun model.", additionalData),
                e
            );
        }
    }

    /**
     * Inverse of serializeAdditionalData. Mapping errors and read errors alike surface as
     * DataDeserializationException, with the input string in the message and the cause attached.
     */
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return jsonMapper.readValue(serializedAdditionalData, AdditionalData.class);
        } catch (IOException e) {
            throw new DataDeserializationException(
                String.format("Error occurred while deserializing additional data %s for TestRun model.", serializedAdditionalData),
                e
            );
        }
    }

    /**
     * Attaches to each run the integration object whose getId equals the run's testObjectId. Runs
     * whose id is absent from the lookup get null, because Map.get returns null for a missing key,
     * which also overwrites any object set before.
     */
    public static void fillTestObjects(List<TestRun> testRuns, List<IntegrationObject> integrationObjects) {
        // The lookup map is built once, so the pass costs one map build plus one get per run
        // instead of a scan of integrationObjects for each run.
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        for (TestRun testRun : testRuns) {
            testRun.setTestIntegrationObject(
                idToIntegrationObjectMap.get(testRun.getTestObjectId())
            );
        }
    }

    /**
     * Sets notReceivedTestRunResultCount on runs from counter rows keyed by run id, then puts 0 on
     * runs still left at null, so afterwards every run in the list has a number.
     */
    public static void fillNotReceivedTestRunResultsCount(List<TestRun> testRuns,
                                                          List<Counter> notReceivedTestRunResultCounters) {
        Map<String, TestRun> idToTestRunMap = Utils.buildIdToObjectMap(testRuns, AbstractEntity::getId);
        // Counters whose entityId matches no run are skipped. If two counters share one id, the
        // later one wins, because each simply calls the setter again.
        for (Counter counter : notReceivedTestRunResultCounters) {
            if (idToTestRunMap.containsKey(counter.getEntityId())) {
                idToTestRunMap.get(counter.getEntityId()).setNotReceivedTestRunResultCount(counter.getCount());
            }
        }
        // This second pass sets 0 only where the value is still null; a run that already held a
        // count from an earlier call and got no counter this time keeps that older count.
        for (TestRun testRun : testRuns) {
            if (testRun.getNotReceivedTestRunResultCount() == null) {
                testRun.setNotReceivedTestRunResultCount(0);
            }
        }
    }

    /**
     * Gives each result a small integer per groupId and, inside each group, a small integer per
     * outbound group id of its expected outbound message. Numbers start at 1 in order of first
     * appearance: groupIds A, B, A, C give 1, 2, 1, 3.
     */
    public static void calcResultsGroupIdIntegerRepresentation(List<TestRunResult> testRunResults) {
        // Null or empty input returns at once and changes nothing.
        if (CollectionUtils.isEmpty(testRunResults)) {
            return;
        }
        // idMap gives each distinct groupId its number. The LinkedHashMap keeps groups in the
        // order they first appear, so groups are visited later in the input's own order. A null
        // groupId is a valid key for both maps and so forms a group of its own.
        Map<String, Integer> idMap = new HashMap<>();
        Map<String, List<TestRunResult>> groupedTestingResults = new LinkedHashMap<>();
        Integer intId = 1;
        // intId is post-incremented only when a groupId is new, so numbering has no gaps; a result
        // whose group was seen before reuses that group's number.
        for (TestRunResult testRunResult : testRunResults) {
            if (!idMap.containsKey(testRunResult.getGroupId())) {
                idMap.put(testRunResult.getGroupId(), intId++);
            }
            testRunResult.setGroupIdInt(idMap.get(testRunResult.getGroupId()));
            if (!groupedTestingResults.containsKey(testRunResult.getGroupId())) {
                groupedTestingResults.put(testRunResult.getGroupId(), new ArrayList<>());
            }
            groupedTestingResults.get(testRunResult.getGroupId()).add(testRunResult);
        }

        List<TestRunResult> testRunResultsWithFilledGroupIntegerValues = new ArrayList<>();
        // Second pass, one group at a time; outbound numbering is local to the group.
        for (Map.Entry<String, List<TestRunResult>> testingResultGroup : groupedTestingResults.entrySet()) {
            // Resetting the counter and the map per group makes outbound numbers start again at 1
            // in each group. Outbound ids x, y, x in group A give 1, 2, 1, and the first outbound
            // id in group B gets 1 again.
            intId = 1;
            idMap = new HashMap<>();
            List<TestRunResult> unexpectedTestRunResults = new ArrayList<>();
            List<TestRunResult> testRunResultWithoutInitializedExpectedOutboundMessage = new ArrayList<>();
            for (TestRunResult testRunResult : testingResultGroup.getValue()) {
                // The status must be non-null here, because equals is called on it. UNEXPECTED
                // results are set apart and get no outbound number.
                if (testRunResult.getResultStatus().equals(ResultStatus.UNEXPECTED)) {
                    unexpectedTestRunResults.add(testRunResult);
                } else {
                    // Results with no expected outbound message are set apart before the id
                    // lookup, which would otherwise dereference null; their outbound number stays
                    // untouched.
                    if (testRunResult.getExpectedOutboundMessage() == null) {
                        testRunResultWithoutInitializedExpectedOutboundMessage.add(testRunResult);
                        continue;
                    }
                    // A new outbound group id gets the next number and a repeated one reuses its
                    // number, the same first-appearance scheme as for groupIds.
                    if (!idMap.containsKey(testRunResult.getExpectedOutboundMessage().getOutboundGroupId())) {
                        idMap.put(testRunResult.getExpectedOutboundMessage().getOutboundGroupId(), intId++);
                    }
                    testRunResult.getExpectedOutboundMessage().setOutboundGroupIdInt(
                        idMap.get(testRunResult.getExpectedOutboundMessage().getOutboundGroupId())
                    );
                    testRunResultsWithFilledGroupIntegerValues.add(testRunResult);
                }
            }

            testRunResultsWithFilledGroupIntegerValues.addAll(testRunResultWithoutInitializedExpectedOutboundMessage);

            testRunResultsWithFilledGroupIntegerValues.addAll(unexpectedTestRunResults);
        }
    }

    /**
     * Reads the flat fields of this model out of the additionalData JSON text with org.json, then
     * re-encodes additionalData from the AdditionalData view.
     */
    public void copyAdditionalDataFieldsToTheModel() {
        // The string must hold a JSON object; text that does not parse as one makes the JSONObject
        // constructor throw.
        JSONObject jsonObject = new JSONObject(additionalData);
        // optString gives an empty string, not null, when a key is missing, so absent text keys
        // overwrite the fields with "".
        setAgentSystemId(jsonObject.optString("agentSystemId"));
        setTestSystemId(jsonObject.optString("testSystemId"));
        setAgentObjectTitle(jsonObject.optString("agentObjectTitle"));
        setTestObjectTitle(jsonObject.optString("testObjectTitle"));
        setTestCaseTitle(jsonObject.optString("testCaseTitle"));
        setTestingTemplateTitle(jsonObject.optString("testingTemplateTitle"));
        setMessage(jsonObject.optString("message"));
        setPartner(jsonObject.optString("partner"));
        // Unlike the text keys, getInt throws when a count key is missing or cannot be read as an
        // int, so all six count keys are required, and the text fields set above stay changed when
        // it throws.
        setTotalTestedMessagesCount(jsonObject.getInt("totalTestedMessagesCount"));
        setSuccessfulMessagesCount(jsonObject.getInt("successfulMessagesCount"));
        setFailedMessagesCount(jsonObject.getInt("failedMessagesCount"));
        setNotReceivedMessagesCount(jsonObject.getInt("notReceivedMessagesCount"));
        setUnexpectedMessagesCount(jsonObject.getInt("unexpectedMessagesCount"));
        setNotComparedMessagesCount(jsonObject.getInt("notComparedMessagesCount"));

        // Runs last, so it sees the text as it stood when the keys were read. AdditionalData has
        // no fields matching the keys read above, so the rewritten additionalData holds only what
        // serializing that bean yields. If a decoded copy was cached before, that copy is what
        // gets written.
        serializeAdditionalData();
    }

    /**
     * Lazily decodes additionalData once and caches the result. A blank or null string gives a
     * fresh empty AdditionalData instead of a parse. Later calls return the same instance, so
     * changes made to it persist until serializeAdditionalData copies them into the string.
     */
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = StringUtils.isNotBlank(additionalData)
                ? deserializeAdditionalData(additionalData)
                : new AdditionalData();
        }

        return deserializedAdditionalData;
    }

    /**
     * Clearing the cache first keeps the pair in step: the next getDeserializedAdditionalData
     * parses the new text instead of returning a bean decoded from the old one.
     */
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    /**
     * Writes the current decoded view, parsing the string first if needed, back into
     * additionalData. Changes made to the bean from getDeserializedAdditionalData reach the stored
     * JSON only after this call.
     */
    public void serializeAdditionalData() {
        additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    /**
     * Ignored by JSON so this derived value is not written as a property of its own; it always
     * reads from the decoded settings.
     */
    @JsonIgnore
    public String getTestSystemAgentId() {
        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    /**
     * For the PRO platform the agent to connect to is the one stored separately in the settings;
     * for any other platform, including a null platform, it is the test system's own agent id.
     */
    @JsonIgnore
    public String getIdOfAgentToConnect() {
        // Putting the constant first in the comparison makes a null platform fall through to the
        // non-PRO branch instead of throwing.
        if (Platform.PRO.equals(getDeserializedAdditionalData().getTestSystemPlatform())) {
            return getDeserializedAdditionalData().getIdOfAgentToConnect();
        }

        return getDeserializedAdditionalData().getTestSystemAgentId();
    }

    /**
     * Same platform switch as getIdOfAgentToConnect, but the non-PRO branch returns the flat
     * testSystemId field of this model rather than a value from the settings.
     */
    @JsonIgnore
    public String getSystemIdOfAgentToConnect() {
        if (Platform.PRO.equals(getDeserializedAdditionalData().getTestSystemPlatform())) {
            return getDeserializedAdditionalData().getSystemIdOfAgentToConnect();
        }

        // testSystemId is one of the fields filled by copyAdditionalDataFieldsToTheModel, so on
        // this branch the value depends on that copy having run or on an explicit setter call.
        return testSystemId;
    }

    /**
     * Returns this instance and is ignored by JSON, so a serialized run does not refer to itself.
     */
    @JsonIgnore
    public TestRun getSelf() {
        return this;
    }

    /**
     * Builds a display title such as "CaseTitle--ObjectTitle--42 on " followed by runDate in the
     * pattern below; each title is cut to its first 50 characters, so a 60-character test case
     * title keeps only its first 50.
     */
    @Override
    public String getEntityTitle() {
        // FastDateFormat instances are cached by the library for a given pattern and are usable
        // from several threads, so getting one per call is cheap.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss");
        String dateString = dateFormat.format(runDate);
        // StringUtils.substring returns null for a null title, which String.format renders as the
        // text "null"; id is the entity id from the superclass.
        return String.format("%s--%s--%s on %s"
            , StringUtils.substring(testCaseTitle, 0, 50)
            , StringUtils.substring(testObjectTitle, 0, 50)
            , id
            , dateString
        );
    }

    /**
     * The inc methods add exactly one each; an int counter at Integer.MAX_VALUE wraps to a
     * negative value.
     */
    public void incSuccessfulMessagesCount() {
        ++this.successfulMessagesCount;
    }

    /**
     * totalTestedMessagesCount is kept, so a run can recount its outcomes against an unchanged
     * total.
     */
    public void resetCounters() {
        this.successfulMessagesCount = 0;
        this.failedMessagesCount = 0;
        this.notReceivedMessagesCount = 0;
        this.unexpectedMessagesCount = 0;
        this.notComparedMessagesCount = 0;
    }

    public void incFailedMessagesCount() {
        ++this.failedMessagesCount;
    }

    public void incNotReceivedMessagesCount() {
        ++this.notReceivedMessagesCount;
    }

    public void incUnexpectedMessagesCount() {
        ++this.unexpectedMessagesCount;
    }

    public void incNotComparedMessagesCount() {
        ++this.notComparedMessagesCount;
    }

    public String getTestCaseId() {
        return this.testCaseId;
    }

    public String getTestObjectId() {
        return this.testObjectId;
    }

    public String getTestingTemplateRunId() {
        return this.testingTemplateRunId;
    }

    public Date getRunDate() {
        return this.runDate;
    }

    public String getRunBy() {
        return this.runBy;
    }

    public Integer getDuration() {
        return this.duration;
    }

    public ResultStatus getStatus() {
        return this.status;
    }

    public String getExcelReportId() {
        return this.excelReportId;
    }

    public TestingReportType getReportType() {
        return this.reportType;
    }

    public Date getLastReportBuildDate() {
        return this.lastReportBuildDate;
    }

    public TestCaseType getTestCaseType() {
        return this.testCaseType;
    }

    public String getAgentSystemId() {
        return this.agentSystemId;
    }

    public String getTestSystemId() {
        return this.testSystemId;
    }

    public String getAgentObjectTitle() {
        return this.agentObjectTitle;
    }

    public String getTestObjectTitle() {
        return this.testObjectTitle;
    }

    public String getTestCaseTitle() {
        return this.testCaseTitle;
    }

    public String getTestingTemplateTitle() {
        return this.testingTemplateTitle;
    }

    public String getMessage() {
        return this.message;
    }

    public String getPartner() {
        return this.partner;
    }

    public int getTotalTestedMessagesCount() {
        return this.totalTestedMessagesCount;
    }

    public int getSuccessfulMessagesCount() {
        return this.successfulMessagesCount;
    }

    public int getFailedMessagesCount() {
        return this.failedMessagesCount;
    }

    public int getNotReceivedMessagesCount() {
        return this.notReceivedMessagesCount;
    }

    public int getUnexpectedMessagesCount() {
        return this.unexpectedMessagesCount;
    }

    public int getNotComparedMessagesCount() {
        return this.notComparedMessagesCount;
    }

    public boolean isHasConfidentialData() {
        return this.hasConfidentialData;
    }

    public String getOrganizationId() {
        return this.organizationId;
    }

    /**
     * Returns the raw text only; after the decoded bean is changed, this value is out of date
     * until serializeAdditionalData runs.
     */
    public String getAdditionalData() {
        return this.additionalData;
    }

    public List<TestRunResult> getTestRunResults() {
        return this.testRunResults;
    }

    public Agent getTestSystem() {
        return this.testSystem;
    }

    public IntegrationObject getTestIntegrationObject() {
        return this.testIntegrationObject;
    }

    /**
     * Null until fillNotReceivedTestRunResultsCount or the setter gives it a value, so callers
     * that unbox it must expect null.
     */
    public Integer getNotReceivedTestRunResultCount() {
        return this.notReceivedTestRunResultCount;
    }

    public Set<PossibleScenarioMapping> getPossibleScenarioMappings() {
        return this.possibleScenarioMappings;
    }

    public List<Alert> getAlerts() {
        return this.alerts;
    }

    public boolean isHasTestRunResults() {
        return this.hasTestRunResults;
    }

    public TestRunStatistics getRuntimeStatistics() {
        return this.runtimeStatistics;
    }

    public boolean isHasMessageRunsHavingSentWithErrorStatus() {
        return this.hasMessageRunsHavingSentWithErrorStatus;
    }

    public boolean isHasMessageRunsHavingMessageFailedStatus() {
        return this.hasMessageRunsHavingMessageFailedStatus;
    }

    public boolean isHasMessageRunsWithAggregation() {
        return this.hasMessageRunsWithAggregation;
    }

    public void setTestCaseId(final String testCaseId) {
        this.testCaseId = testCaseId;
    }

    public void setTestObjectId(final String testObjectId) {
        this.testObjectId = testObjectId;
    }

    public void setTestingTemplateRunId(final String testingTemplateRunId) {
        this.testingTemplateRunId = testingTemplateRunId;
    }

    public void setRunDate(final Date runDate) {
        this.runDate = runDate;
    }

    public void setRunBy(final String runBy) {
        this.runBy = runBy;
    }

    public void setDuration(final Integer duration) {
        this.duration = duration;
    }

    public void setStatus(final ResultStatus status) {
        this.status = status;
    }

    public void setExcelReportId(final String excelReportId) {
        this.excelReportId = excelReportId;
    }

    public void setReportType(final TestingReportType reportType) {
        this.reportType = reportType;
    }

    public void setLastReportBuildDate(final Date lastReportBuildDate) {
        this.lastReportBuildDate = lastReportBuildDate;
    }

    public void setTestCaseType(final TestCaseType testCaseType) {
        this.testCaseType = testCaseType;
    }

    public void setAgentSystemId(final String agentSystemId) {
        this.agentSystemId = agentSystemId;
    }

    public void setTestSystemId(final String testSystemId) {
        this.testSystemId = testSystemId;
    }

    public void setAgentObjectTitle(final String agentObjectTitle) {
        this.agentObjectTitle = agentObjectTitle;
    }

    public void setTestObjectTitle(final String testObjectTitle) {
        this.testObjectTitle = testObjectTitle;
    }

    public void setTestCaseTitle(final String testCaseTitle) {
        this.testCaseTitle = testCaseTitle;
    }

    public void setTestingTemplateTitle(final String testingTemplateTitle) {
        this.testingTemplateTitle = testingTemplateTitle;
    }

    public void setMessage(final String message) {
        this.message = message;
    }

    public void setPartner(final String partner) {
        this.partner = partner;
    }

    public void setTotalTestedMessagesCount(final int totalTestedMessagesCount) {
        this.totalTestedMessagesCount = totalTestedMessagesCount;
    }

    public void setSuccessfulMessagesCount(final int successfulMessagesCount) {
        this.successfulMessagesCount = successfulMessagesCount;
    }

    public void setFailedMessagesCount(final int failedMessagesCount) {
        this.failedMessagesCount = failedMessagesCount;
    }

    public void setNotReceivedMessagesCount(final int notReceivedMessagesCount) {
        this.notReceivedMessagesCount = notReceivedMessagesCount;
    }

    public void setUnexpectedMessagesCount(final int unexpectedMessagesCount) {
        this.unexpectedMessagesCount = unexpectedMessagesCount;
    }

    public void setNotComparedMessagesCount(final int notComparedMessagesCount) {
        this.notComparedMessagesCount = notComparedMessagesCount;
    }

    public void setHasConfidentialData(final boolean hasConfidentialData) {
        this.hasConfidentialData = hasConfidentialData;
    }

    /**
     * The annotation matches the field, so reading JSON never sets the organization id either.
     */
    @JsonIgnore
    public void setOrganizationId(final String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Replaces the cached bean without touching additionalData; the string changes only when
     * serializeAdditionalData is called afterwards.
     */
    @JsonIgnore
    public void setDeserializedAdditionalData(final AdditionalData deserializedAdditionalData) {
        this.deserializedAdditionalData = deserializedAdditionalData;
    }

    public void setTestRunResults(final List<TestRunResult> testRunResults) {
        this.testRunResults = testRunResults;
    }

    public void setTestSystem(final Agent testSystem) {
        this.testSystem = testSystem;
    }

    /**
     * Normally called through fillTestObjects, which can pass null when no object matches.
     */
    public void setTestIntegrationObject(final IntegrationObject testIntegrationObject) {
        this.testIntegrationObject = testIntegrationObject;
    }

    public void setNotReceivedTestRunResultCount(final Integer notReceivedTestRunResultCount) {
        this.notReceivedTestRunResultCount = notReceivedTestRunResultCount;
    }

    public void setPossibleScenarioMappings(final Set<PossibleScenarioMapping> possibleScenarioMappings) {
        this.possibleScenarioMappings = possibleScenarioMappings;
    }

    public void setAlerts(final List<Alert> alerts) {
        this.alerts = alerts;
    }

    public void setHasTestRunResults(final boolean hasTestRunResults) {
        this.hasTestRunResults = hasTestRunResults;
    }

    public void setRuntimeStatistics(final TestRunStatistics runtimeStatistics) {
        this.runtimeStatistics = runtimeStatistics;
    }

    public void setHasMessageRunsHavingSentWithErrorStatus(final boolean hasMessageRunsHavingSentWithErrorStatus) {
        this.hasMessageRunsHavingSentWithErrorStatus = hasMessageRunsHavingSentWithErrorStatus;
    }

    public void setHasMessageRunsHavingMessageFailedStatus(final boolean hasMessageRunsHavingMessageFailedStatus) {
        this.hasMessageRunsHavingMessageFailedStatus = hasMessageRunsHavingMessageFailedStatus;
    }

    public void setHasMessageRunsWithAggregation(final boolean hasMessageRunsWithAggregation) {
        this.hasMessageRunsWithAggregation = hasMessageRunsWithAggregation;
    }

    /**
     * Bean of run settings stored as the additionalData JSON string. Jackson builds it through the
     * no-argument constructor and the setters, so JSON keys that are missing leave field defaults
     * in place.
     */
    public static class AdditionalData implements Serializable {
        private Platform testSystemPlatform;
        private String testSystemAgentId;
        private ProcessingType testCaseProcessingType;
        private IntegrationObject.TestConfiguration usedTestConfiguration;
        private String usedComparisonSettingsId;
        private String usedComparisonSettingsTitle;
        /**
         * The only field with a default. A JSON document without this key keeps AGENT_COMPONENT,
         * while an explicit null in the JSON, or a null passed to the all-args constructor,
         * replaces it with null.
         */
        private ProMessagesRetrievingWay proMessagesRetrievingWay = ProMessagesRetrievingWay.AGENT_COMPONENT;
        private String agentObjectId;
        private String testObjectId;
        /**
         * May hold null; the getter below replaces null with an empty list on first read.
         */
        private List<String> externalMessageIds;
        private MessageHeaderID targetTestObjectHeader;
        private CommunicationChannelID targetXiSenderChannel;

        private String idOfAgentToConnect;
        private String systemIdOfAgentToConnect;
        private String urlOfAgentToConnect;
        private boolean jmsIntegrationEnabled;
        private ProMessagesDownloadingWay proMessagesDownloadingWay;
        /**
         * Unlike the two lists, this set has no lazy default and can be returned as null.
         */
        private Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
        private String targetIFlowName;
        private String targetIFlowPackageName;
        private String designArtifactVersion;
        private String runtimeArtifactVersion;

        private String senderIFlowName;
        private String senderIFlowPackageName;

        private List<SenderMetadata> senderMetadataList;
        private String taskId;

        private String warning;
        private boolean atLeastOnePollingWasCompleted;

        /**
         * Never returns null: a missing list is replaced by a new empty ArrayList stored in the
         * field, so callers can add ids to the returned list and the bean keeps them.
         */
        public List<String> getExternalMessageIds() {
            if (externalMessageIds == null) {
                externalMessageIds = new ArrayList<>();
            }
            return externalMessageIds;
        }

        /**
         * Same lazy creation as getExternalMessageIds. Because equals, hashCode and toString call
         * this getter, even those methods can replace a null list with an empty one.
         */
        public List<SenderMetadata> getSenderMetadataList() {
            if (this.senderMetadataList == null) {
                this.senderMetadataList = new ArrayList<>();
            }
            return senderMetadataList;
        }

        public Platform getTestSystemPlatform() {
            return this.testSystemPlatform;
        }

        public String getTestSystemAgentId() {
            return this.testSystemAgentId;
        }

        public ProcessingType getTestCaseProcessingType() {
            return this.testCaseProcessingType;
        }

        public IntegrationObject.TestConfiguration getUsedTestConfiguration() {
            return this.usedTestConfiguration;
        }

        public String getUsedComparisonSettingsId() {
            return this.usedComparisonSettingsId;
        }

        public String getUsedComparisonSettingsTitle() {
            return this.usedComparisonSettingsTitle;
        }

        public ProMessagesRetrievingWay getProMessagesRetrievingWay() {
            return this.proMessagesRetrievingWay;
        }

        public String getAgentObjectId() {
            return this.agentObjectId;
        }

        public String getTestObjectId() {
            return this.testObjectId;
        }

        public MessageHeaderID getTargetTestObjectHeader() {
            return this.targetTestObjectHeader;
        }

        public CommunicationChannelID getTargetXiSenderChannel() {
            return this.targetXiSenderChannel;
        }

        public String getIdOfAgentToConnect() {
            return this.idOfAgentToConnect;
        }

        public String getSystemIdOfAgentToConnect() {
            return this.systemIdOfAgentToConnect;
        }

        public String getUrlOfAgentToConnect() {
            return this.urlOfAgentToConnect;
        }

        public boolean isJmsIntegrationEnabled() {
            return this.jmsIntegrationEnabled;
        }

        public ProMessagesDownloadingWay getProMessagesDownloadingWay() {
            return this.proMessagesDownloadingWay;
        }

        public Set<String> getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() {
            return this.inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
        }

        public String getTargetIFlowName() {
            return this.targetIFlowName;
        }

        public String getTargetIFlowPackageName() {
            return this.targetIFlowPackageName;
        }

        public String getDesignArtifactVersion() {
            return this.designArtifactVersion;
        }

        public String getRuntimeArtifactVersion() {
            return this.runtimeArtifactVersion;
        }

        public String getSenderIFlowName() {
            return this.senderIFlowName;
        }

        public String getSenderIFlowPackageName() {
            return this.senderIFlowPackageName;
        }

        public String getTaskId() {
            return this.taskId;
        }

        public String getWarning() {
            return this.warning;
        }

        public boolean isAtLeastOnePollingWasCompleted() {
            return this.atLeastOnePollingWasCompleted;
        }

        public void setTestSystemPlatform(final Platform testSystemPlatform) {
            this.testSystemPlatform = testSystemPlatform;
        }

        public void setTestSystemAgentId(final String testSystemAgentId) {
            this.testSystemAgentId = testSystemAgentId;
        }

        public void setTestCaseProcessingType(final ProcessingType testCaseProcessingType) {
            this.testCaseProcessingType = testCaseProcessingType;
        }

        public void setUsedTestConfiguration(final IntegrationObject.TestConfiguration usedTestConfiguration) {
            this.usedTestConfiguration = usedTestConfiguration;
        }

        public void setUsedComparisonSettingsId(final String usedComparisonSettingsId) {
            this.usedComparisonSettingsId = usedComparisonSettingsId;
        }

        public void setUsedComparisonSettingsTitle(final String usedComparisonSettingsTitle) {
            this.usedComparisonSettingsTitle = usedComparisonSettingsTitle;
        }

        public void setProMessagesRetrievingWay(final ProMessagesRetrievingWay proMessagesRetrievingWay) {
            this.proMessagesRetrievingWay = proMessagesRetrievingWay;
        }

        public void setAgentObjectId(final String agentObjectId) {
            this.agentObjectId = agentObjectId;
        }

        public void setTestObjectId(final String testObjectId) {
            this.testObjectId = testObjectId;
        }

        public void setExternalMessageIds(final List<String> externalMessageIds) {
            this.externalMessageIds = externalMessageIds;
        }

        public void setTargetTestObjectHeader(final MessageHeaderID targetTestObjectHeader) {
            this.targetTestObjectHeader = targetTestObjectHeader;
        }

        public void setTargetXiSenderChannel(final CommunicationChannelID targetXiSenderChannel) {
            this.targetXiSenderChannel = targetXiSenderChannel;
        }

        public void setIdOfAgentToConnect(final String idOfAgentToConnect) {
            this.idOfAgentToConnect = idOfAgentToConnect;
        }

        public void setSystemIdOfAgentToConnect(final String systemIdOfAgentToConnect) {
            this.systemIdOfAgentToConnect = systemIdOfAgentToConnect;
        }

        public void setUrlOfAgentToConnect(final String urlOfAgentToConnect) {
            this.urlOfAgentToConnect = urlOfAgentToConnect;
        }

        public void setJmsIntegrationEnabled(final boolean jmsIntegrationEnabled) {
            this.jmsIntegrationEnabled = jmsIntegrationEnabled;
        }

        public void setProMessagesDownloadingWay(final ProMessagesDownloadingWay proMessagesDownloadingWay) {
            this.proMessagesDownloadingWay = proMessagesDownloadingWay;
        }

        public void setInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically(
            final Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically) {
            this.inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
        }

        public void setTargetIFlowName(final String targetIFlowName) {
            this.targetIFlowName = targetIFlowName;
        }

        public void setTargetIFlowPackageName(final String targetIFlowPackageName) {
            this.targetIFlowPackageName = targetIFlowPackageName;
        }

        public void setDesignArtifactVersion(final String designArtifactVersion) {
            this.designArtifactVersion = designArtifactVersion;
        }

        public void setRuntimeArtifactVersion(final String runtimeArtifactVersion) {
            this.runtimeArtifactVersion = runtimeArtifactVersion;
        }

        public void setSenderIFlowName(final String senderIFlowName) {
            this.senderIFlowName = senderIFlowName;
        }

        public void setSenderIFlowPackageName(final String senderIFlowPackageName) {
            this.senderIFlowPackageName = senderIFlowPackageName;
        }

        public void setSenderMetadataList(final List<SenderMetadata> senderMetadataList) {
            this.senderMetadataList = senderMetadataList;
        }

        public void setTaskId(final String taskId) {
            this.taskId = taskId;
        }

        public void setWarning(final String warning) {
            this.warning = warning;
        }

        public void setAtLeastOnePollingWasCompleted(final boolean atLeastOnePollingWasCompleted) {
            this.atLeastOnePollingWasCompleted = atLeastOnePollingWasCompleted;
        }

        /**
         * Used by Jackson and by getDeserializedAdditionalData for blank input; only the default
         * of proMessagesRetrievingWay is set.
         */
        public AdditionalData() {
        }

        /**
         * Stores each argument as given, including nulls, so the AGENT_COMPONENT default does not
         * apply here and null lists stay null until their getters are called.
         */
        public AdditionalData(final Platform testSystemPlatform, final String testSystemAgentId, final ProcessingType testCaseProcessingType, final IntegrationObject.TestConfiguration usedTestConfiguration, final String usedComparisonSettingsId, final String usedComparisonSettingsTitle, final ProMessagesRetrievingWay proMessagesRetrievingWay, final String agentObjectId, final String testObjectId, final List<String> externalMessageIds, final MessageHeaderID targetTestObjectHeader, final CommunicationChannelID targetXiSenderChannel, final String idOfAgentToConnect, final String systemIdOfAgentToConnect, final String urlOfAgentToConnect, final boolean jmsIntegrationEnabled, final ProMessagesDownloadingWay proMessagesDownloadingWay, final Set<String> inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically, final String targetIFlowName, final String targetIFlowPackageName, final String designArtifactVersion, final String runtimeArtifactVersion, final String senderIFlowName, final String senderIFlowPackageName, final List<SenderMetadata> senderMetadataList, final String taskId, final String warning, final boolean atLeastOnePollingWasCompleted) {
            this.testSystemPlatform = testSystemPlatform;
            this.testSystemAgentId = testSystemAgentId;
            this.testCaseProcessingType = testCaseProcessingType;
            this.usedTestConfiguration = usedTestConfiguration;
            this.usedComparisonSettingsId = usedComparisonSettingsId;
            this.usedComparisonSettingsTitle = usedComparisonSettingsTitle;
            this.proMessagesRetrievingWay = proMessagesRetrievingWay;
            this.agentObjectId = agentObjectId;
            this.testObjectId = testObjectId;
            this.externalMessageIds = externalMessageIds;
            this.targetTestObjectHeader = targetTestObjectHeader;
            this.targetXiSenderChannel = targetXiSenderChannel;
            this.idOfAgentToConnect = idOfAgentToConnect;
            this.systemIdOfAgentToConnect = systemIdOfAgentToConnect;
            this.urlOfAgentToConnect = urlOfAgentToConnect;
            this.jmsIntegrationEnabled = jmsIntegrationEnabled;
            this.proMessagesDownloadingWay = proMessagesDownloadingWay;
            this.inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically;
            this.targetIFlowName = targetIFlowName;
            this.targetIFlowPackageName = targetIFlowPackageName;
            this.designArtifactVersion = designArtifactVersion;
            this.runtimeArtifactVersion = runtimeArtifactVersion;
            this.senderIFlowName = senderIFlowName;
            this.senderIFlowPackageName = senderIFlowPackageName;
            this.senderMetadataList = senderMetadataList;
            this.taskId = taskId;
            this.warning = warning;
            this.atLeastOnePollingWasCompleted = atLeastOnePollingWasCompleted;
        }

        /**
         * Compares field by field through the getters, not the fields. The two booleans are
         * checked first, then the objects with null-aware equals. Because the list getters never
         * return null, a null list and an empty list compare as equal.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof AdditionalData)) return false;
            final AdditionalData other = (AdditionalData) o;
            // canEqual lets a subclass that overrides it refuse equality with a plain
            // AdditionalData, so the relation stays symmetric.
            if (!other.canEqual((Object) this)) return false;
            if (this.isJmsIntegrationEnabled() != other.isJmsIntegrationEnabled()) return false;
            if (this.isAtLeastOnePollingWasCompleted() != other.isAtLeastOnePollingWasCompleted()) return false;
            final Object this$testSystemPlatform = this.getTestSystemPlatform();
            final Object other$testSystemPlatform = other.getTestSystemPlatform();
            if (this$testSystemPlatform == null ? other$testSystemPlatform != null : !this$testSystemPlatform.equals(other$testSystemPlatform))
                return false;
            final Object this$testSystemAgentId = this.getTestSystemAgentId();
            final Object other$testSystemAgentId = other.getTestSystemAgentId();
            if (this$testSystemAgentId == null ? other$testSystemAgentId != null : !this$testSystemAgentId.equals(other$testSystemAgentId))
                return false;
            final Object this$testCaseProcessingType = this.getTestCaseProcessingType();
            final Object other$testCaseProcessingType = other.getTestCaseProcessingType();
            if (this$testCaseProcessingType == null ? other$testCaseProcessingType != null : !this$testCaseProcessingType.equals(other$testCaseProcessingType))
                return false;
            final Object this$usedTestConfiguration = this.getUsedTestConfiguration();
            final Object other$usedTestConfiguration = other.getUsedTestConfiguration();
            if (this$usedTestConfiguration == null ? other$usedTestConfiguration != null : !this$usedTestConfiguration.equals(other$usedTestConfiguration))
                return false;
            final Object this$usedComparisonSettingsId = this.getUsedComparisonSettingsId();
            final Object other$usedComparisonSettingsId = other.getUsedComparisonSettingsId();
            if (this$usedComparisonSettingsId == null ? other$usedComparisonSettingsId != null : !this$usedComparisonSettingsId.equals(other$usedComparisonSettingsId))
                return false;
            final Object this$usedComparisonSettingsTitle = this.getUsedComparisonSettingsTitle();
            final Object other$usedComparisonSettingsTitle = other.getUsedComparisonSettingsTitle();
            if (this$usedComparisonSettingsTitle == null ? other$usedComparisonSettingsTitle != null : !this$usedComparisonSettingsTitle.equals(other$usedComparisonSettingsTitle))
                return false;
            final Object this$proMessagesRetrievingWay = this.getProMessagesRetrievingWay();
            final Object other$proMessagesRetrievingWay = other.getProMessagesRetrievingWay();
            if (this$proMessagesRetrievingWay == null ? other$proMessagesRetrievingWay != null : !this$proMessagesRetrievingWay.equals(other$proMessagesRetrievingWay))
                return false;
            final Object this$agentObjectId = this.getAgentObjectId();
            final Object other$agentObjectId = other.getAgentObjectId();
            if (this$agentObjectId == null ? other$agentObjectId != null : !this$agentObjectId.equals(other$agentObjectId))
                return false;
            final Object this$testObjectId = this.getTestObjectId();
            final Object other$testObjectId = other.getTestObjectId();
            if (this$testObjectId == null ? other$testObjectId != null : !this$testObjectId.equals(other$testObjectId))
                return false;
            // The null branch for this value and for senderMetadataList cannot be taken, since
            // their getters always return a list.
            final Object this$externalMessageIds = this.getExternalMessageIds();
            final Object other$externalMessageIds = other.getExternalMessageIds();
            if (this$externalMessageIds == null ? other$externalMessageIds != null : !this$externalMessageIds.equals(other$externalMessageIds))
                return false;
            final Object this$targetTestObjectHeader = this.getTargetTestObjectHeader();
            final Object other$targetTestObjectHeader = other.getTargetTestObjectHeader();
            if (this$targetTestObjectHeader == null ? other$targetTestObjectHeader != null : !this$targetTestObjectHeader.equals(other$targetTestObjectHeader))
                return false;
            final Object this$targetXiSenderChannel = this.getTargetXiSenderChannel();
            final Object other$targetXiSenderChannel = other.getTargetXiSenderChannel();
            if (this$targetXiSenderChannel == null ? other$targetXiSenderChannel != null : !this$targetXiSenderChannel.equals(other$targetXiSenderChannel))
                return false;
            final Object this$idOfAgentToConnect = this.getIdOfAgentToConnect();
            final Object other$idOfAgentToConnect = other.getIdOfAgentToConnect();
            if (this$idOfAgentToConnect == null ? other$idOfAgentToConnect != null : !this$idOfAgentToConnect.equals(other$idOfAgentToConnect))
                return false;
            final Object this$systemIdOfAgentToConnect = this.getSystemIdOfAgentToConnect();
            final Object other$systemIdOfAgentToConnect = other.getSystemIdOfAgentToConnect();
            if (this$systemIdOfAgentToConnect == null ? other$systemIdOfAgentToConnect != null : !this$systemIdOfAgentToConnect.equals(other$systemIdOfAgentToConnect))
                return false;
            final Object this$urlOfAgentToConnect = this.getUrlOfAgentToConnect();
            final Object other$urlOfAgentToConnect = other.getUrlOfAgentToConnect();
            if (this$urlOfAgentToConnect == null ? other$urlOfAgentToConnect != null : !this$urlOfAgentToConnect.equals(other$urlOfAgentToConnect))
                return false;
            final Object this$proMessagesDownloadingWay = this.getProMessagesDownloadingWay();
            final Object other$proMessagesDownloadingWay = other.getProMessagesDownloadingWay();
            if (this$proMessagesDownloadingWay == null ? other$proMessagesDownloadingWay != null : !this$proMessagesDownloadingWay.equals(other$proMessagesDownloadingWay))
                return false;
            final Object this$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = this.getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically();
            final Object other$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = other.getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically();
            if (this$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically == null ? other$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically != null : !this$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically.equals(other$inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically))
                return false;
            final Object this$targetIFlowName = this.getTargetIFlowName();
            final Object other$targetIFlowName = other.getTargetIFlowName();
            if (this$targetIFlowName == null ? other$targetIFlowName != null : !this$targetIFlowName.equals(other$targetIFlowName))
                return false;
            final Object this$targetIFlowPackageName = this.getTargetIFlowPackageName();
            final Object other$targetIFlowPackageName = other.getTargetIFlowPackageName();
            if (this$targetIFlowPackageName == null ? other$targetIFlowPackageName != null : !this$targetIFlowPackageName.equals(other$targetIFlowPackageName))
                return false;
            final Object this$designArtifactVersion = this.getDesignArtifactVersion();
            final Object other$designArtifactVersion = other.getDesignArtifactVersion();
            if (this$designArtifactVersion == null ? other$designArtifactVersion != null : !this$designArtifactVersion.equals(other$designArtifactVersion))
                return false;
            final Object this$runtimeArtifactVersion = this.getRuntimeArtifactVersion();
            final Object other$runtimeArtifactVersion = other.getRuntimeArtifactVersion();
            if (this$runtimeArtifactVersion == null ? other$runtimeArtifactVersion != null : !this$runtimeArtifactVersion.equals(other$runtimeArtifactVersion))
                return false;
            final Object this$senderIFlowName = this.getSenderIFlowName();
            final Object other$senderIFlowName = other.getSenderIFlowName();
            if (this$senderIFlowName == null ? other$senderIFlowName != null : !this$senderIFlowName.equals(other$senderIFlowName))
                return false;
            final Object this$senderIFlowPackageName = this.getSenderIFlowPackageName();
            final Object other$senderIFlowPackageName = other.getSenderIFlowPackageName();
            if (this$senderIFlowPackageName == null ? other$senderIFlowPackageName != null : !this$senderIFlowPackageName.equals(other$senderIFlowPackageName))
                return false;
            final Object this$senderMetadataList = this.getSenderMetadataList();
            final Object other$senderMetadataList = other.getSenderMetadataList();
            if (this$senderMetadataList == null ? other$senderMetadataList != null : !this$senderMetadataList.equals(other$senderMetadataList))
                return false;
            final Object this$taskId = this.getTaskId();
            final Object other$taskId = other.getTaskId();
            if (this$taskId == null ? other$taskId != null : !this$taskId.equals(other$taskId)) return false;
            final Object this$warning = this.getWarning();
            final Object other$warning = other.getWarning();
            if (this$warning == null ? other$warning != null : !this$warning.equals(other$warning)) return false;
            return true;
        }

        /**
         * Subclasses that add state should override this together with equals and hashCode.
         */
        protected boolean canEqual(final Object other) {
            return other instanceof AdditionalData;
        }

        /**
         * Uses every field that equals uses, read through the same getters, so equal beans get
         * equal hashes. A null list and an empty list hash alike because both read back as empty.
         */
        @Override
        public int hashCode() {
            // Starting from 1, each field multiplies the running value by 59 and adds its part: 79
            // for true, 97 for false, 43 for null, or the value's hashCode. With jms true and
            // polling false: 1*59+79 = 138, then 138*59+97 = 8239. Overflow simply wraps, which is
            // allowed for hash codes.
            final int PRIME = 59;
            int result = 1;
            result = result * PRIME + (this.isJmsIntegrationEnabled() ? 79 : 97);
            result = result * PRIME + (this.isAtLeastOnePollingWasCompleted() ? 79 : 97);
            final Object $testSystemPlatform = this.getTestSystemPlatform();
            result = result * PRIME + ($testSystemPlatform == null ? 43 : $testSystemPlatform.hashCode());
            final Object $testSystemAgentId = this.getTestSystemAgentId();
            result = result * PRIME + ($testSystemAgentId == null ? 43 : $testSystemAgentId.hashCode());
            final Object $testCaseProcessingType = this.getTestCaseProcessingType();
            result = result * PRIME + ($testCaseProcessingType == null ? 43 : $testCaseProcessingType.hashCode());
            final Object $usedTestConfiguration = this.getUsedTestConfiguration();
            result = result * PRIME + ($usedTestConfiguration == null ? 43 : $usedTestConfiguration.hashCode());
            final Object $usedComparisonSettingsId = this.getUsedComparisonSettingsId();
            result = result * PRIME + ($usedComparisonSettingsId == null ? 43 : $usedComparisonSettingsId.hashCode());
            final Object $usedComparisonSettingsTitle = this.getUsedComparisonSettingsTitle();
            result = result * PRIME + ($usedComparisonSettingsTitle == null ? 43 : $usedComparisonSettingsTitle.hashCode());
            final Object $proMessagesRetrievingWay = this.getProMessagesRetrievingWay();
            result = result * PRIME + ($proMessagesRetrievingWay == null ? 43 : $proMessagesRetrievingWay.hashCode());
            final Object $agentObjectId = this.getAgentObjectId();
            result = result * PRIME + ($agentObjectId == null ? 43 : $agentObjectId.hashCode());
            final Object $testObjectId = this.getTestObjectId();
            result = result * PRIME + ($testObjectId == null ? 43 : $testObjectId.hashCode());
            final Object $externalMessageIds = this.getExternalMessageIds();
            result = result * PRIME + ($externalMessageIds == null ? 43 : $externalMessageIds.hashCode());
            final Object $targetTestObjectHeader = this.getTargetTestObjectHeader();
            result = result * PRIME + ($targetTestObjectHeader == null ? 43 : $targetTestObjectHeader.hashCode());
            final Object $targetXiSenderChannel = this.getTargetXiSenderChannel();
            result = result * PRIME + ($targetXiSenderChannel == null ? 43 : $targetXiSenderChannel.hashCode());
            final Object $idOfAgentToConnect = this.getIdOfAgentToConnect();
            result = result * PRIME + ($idOfAgentToConnect == null ? 43 : $idOfAgentToConnect.hashCode());
            final Object $systemIdOfAgentToConnect = this.getSystemIdOfAgentToConnect();
            result = result * PRIME + ($systemIdOfAgentToConnect == null ? 43 : $systemIdOfAgentToConnect.hashCode());
            final Object $urlOfAgentToConnect = this.getUrlOfAgentToConnect();
            result = result * PRIME + ($urlOfAgentToConnect == null ? 43 : $urlOfAgentToConnect.hashCode());
            final Object $proMessagesDownloadingWay = this.getProMessagesDownloadingWay();
            result = result * PRIME + ($proMessagesDownloadingWay == null ? 43 : $proMessagesDownloadingWay.hashCode());
            final Object $inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically = this.getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically();
            result = result * PRIME + ($inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically == null ? 43 : $inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically.hashCode());
            final Object $targetIFlowName = this.getTargetIFlowName();
            result = result * PRIME + ($targetIFlowName == null ? 43 : $targetIFlowName.hashCode());
            final Object $targetIFlowPackageName = this.getTargetIFlowPackageName();
            result = result * PRIME + ($targetIFlowPackageName == null ? 43 : $targetIFlowPackageName.hashCode());
            final Object $designArtifactVersion = this.getDesignArtifactVersion();
            result = result * PRIME + ($designArtifactVersion == null ? 43 : $designArtifactVersion.hashCode());
            final Object $runtimeArtifactVersion = this.getRuntimeArtifactVersion();
            result = result * PRIME + ($runtimeArtifactVersion == null ? 43 : $runtimeArtifactVersion.hashCode());
            final Object $senderIFlowName = this.getSenderIFlowName();
            result = result * PRIME + ($senderIFlowName == null ? 43 : $senderIFlowName.hashCode());
            final Object $senderIFlowPackageName = this.getSenderIFlowPackageName();
            result = result * PRIME + ($senderIFlowPackageName == null ? 43 : $senderIFlowPackageName.hashCode());
            final Object $senderMetadataList = this.getSenderMetadataList();
            result = result * PRIME + ($senderMetadataList == null ? 43 : $senderMetadataList.hashCode());
            final Object $taskId = this.getTaskId();
            result = result * PRIME + ($taskId == null ? 43 : $taskId.hashCode());
            final Object $warning = this.getWarning();
            result = result * PRIME + ($warning == null ? 43 : $warning.hashCode());
            return result;
        }

        /**
         * Lists every field through the getters, so the two lists print as [] rather than null and
         * are created as a side effect of the call.
         */
        @Override
        public String toString() {
            return "TestRun.AdditionalData(testSystemPlatform=" + this.getTestSystemPlatform() + ", testSystemAgentId=" + this.getTestSystemAgentId() + ", testCaseProcessingType=" + this.getTestCaseProcessingType() + ", usedTestConfiguration=" + this.getUsedTestConfiguration() + ", usedComparisonSettingsId=" + this.getUsedComparisonSettingsId() + ", usedComparisonSettingsTitle=" + this.getUsedComparisonSettingsTitle() + ", proMessagesRetrievingWay=" + this.getProMessagesRetrievingWay() + ", agentObjectId=" + this.getAgentObjectId() + ", testObjectId=" + this.getTestObjectId() + ", externalMessageIds=" + this.getExternalMessageIds() + ", targetTestObjectHeader=" + this.getTargetTestObjectHeader() + ", targetXiSenderChannel=" + this.getTargetXiSenderChannel() + ", idOfAgentToConnect=" + this.getIdOfAgentToConnect() + ", systemIdOfAgentToConnect=" + this.getSystemIdOfAgentToConnect() + ", urlOfAgentToConnect=" + this.getUrlOfAgentToConnect() + ", jmsIntegrationEnabled=" + this.isJmsIntegrationEnabled() + ", proMessagesDownloadingWay=" + this.getProMessagesDownloadingWay() + ", inboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically=" + this.getInboundMessageIdsFromMessageGroupsWhoseMessagesMetadataShouldBeInitializedAutomatically() + ", targetIFlowName=" + this.getTargetIFlowName() + ", targetIFlowPackageName=" + this.getTargetIFlowPackageName() + ", designArtifactVersion=" + this.getDesignArtifactVersion() + ", runtimeArtifactVersion=" + this.getRuntimeArtifactVersion() + ", senderIFlowName=" + this.getSenderIFlowName() + ", senderIFlowPackageName=" + this.getSenderIFlowPackageName() + ", senderMetadataList=" + this.getSenderMetadataList() + ", taskId=" + this.getTaskId() + ", warning=" + this.getWarning() + ", atLeastOnePollingWasCompleted=" + this.isAtLeastOnePollingWasCompleted() + ")";
        }
    }
}
