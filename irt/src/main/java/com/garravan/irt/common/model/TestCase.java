/*
 * Models a test case: its own fields, a JSON text of extra data with a cached parsed copy, and
 * counts and related objects attached afterwards. The static fill methods take a batch of test
 * cases plus related objects, counters or link records, index both sides by id, and attach
 * whatever matches. Additional data has two forms: the additionalData string is the stored form,
 * getDeserializedAdditionalData parses it once and caches the result, setAdditionalData drops that
 * cache, and serializeAdditionalData writes the cached object back to text. The 30-day checks read
 * their flags and dates from the parsed form.
 */
package com.garravan.irt.common.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.garravan.commons.Utils;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.exception.DataDeserializationException;
import com.garravan.irt.common.model.exception.DataSerializationException;
import com.garravan.irt.common.model.projection.Counter;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.json.JSONObject;

@Getter
@Setter
@ToString(callSuper = true, of = {"agentObjectId", "creationDate", "processingType", "title", "testCaseType", "hasConfidentialData"})
public class TestCase extends AbstractEntity {

    private String agentObjectId;
    private Date creationDate;
    private String createdBy;
    private ProcessingType processingType;
    private String title;
    // New instances start as REGRESSION unless a setter or deserializer replaces it.
    private TestCaseType testCaseType = TestCaseType.REGRESSION;
    private boolean hasConfidentialData;
    private String agentSystemId;
    private String message;
    private String partner;
    // Jackson ignores this property, so organizationId is neither written to nor read from JSON.
    @JsonIgnore
    private String organizationId;
    private String landscapeId;
    // Raw JSON text; the stored form that deserializedAdditionalData is parsed from.
    private String additionalData;

    // Cache of the parsed additionalData; null means not parsed yet. Kept out of JSON so the data
    // is not emitted twice.
    @JsonIgnore
    private AdditionalData deserializedAdditionalData;

    private IntegrationObject agentObject;
    private TrimmedAgentObject agentObjectTrimmedData;

    // Set by fillInboundCount; a test case with no matching counter keeps its current value, 0 on
    // a new instance.
    private int receivedInboundCount;
    private int receivedOutboundCount;

    private int testRunsCount;
    private int testObjectsCount;
    private int testSuitesCount;

    private ResultStatus lastTestRunStatus;
    private int lastTestRunDuration;

    @Deprecated
    private List<IntegrationObject> testObjects;
    private List<TrimmedData> testObjectsTrimmedDataList;
    @Deprecated
    private List<TestingTemplate> testSuites;
    private List<TrimmedData> testSuitesTrimmedDataList;

    private LandscapeShortInfo landscape;


    // Jackson's checked exception is wrapped in DataSerializationException, with the object's
    // toString in the message.
    public static String serializeAdditionalData(AdditionalData additionalData) {
        try {
            return jsonMapper.writeValueAsString(additionalData);
        } catch (JsonProcessingException ex) {
            throw new DataSerializationException(
                    String.format("Error occurred while serializing additional data %s for TestCase model.", additionalData),
                    ex
            );
        }
    }

    // Null input gives a fresh empty AdditionalData, so callers never get null back; malformed
    // JSON surfaces as DataDeserializationException.
    public static AdditionalData deserializeAdditionalData(String serializedAdditionalData) {
        try {
            return serializedAdditionalData != null
                    ? jsonMapper.readValue(serializedAdditionalData, AdditionalData.class)
                    : new AdditionalData();
        } catch (IOException ex) {
            throw new DataDeserializationException(
                    String.format("Error occurred while deserializing additional data %s for TestCase model.", serializedAdditionalData),
                    ex
            );
        }
    }

    public static void fillAgentObjects(List<TestCase> testCases, List<IntegrationObject> integrationObjects) {
        // A test case whose agentObjectId matches no given object gets agentObject set to null,
        // overwriting any earlier value.
        Map<String, IntegrationObject> idToIntegrationObjectMap = Utils.buildIdToObjectMap(integrationObjects, AbstractEntity::getId);
        for (TestCase testCase : testCases) {
            testCase.setAgentObject(idToIntegrationObjectMap.get(testCase.getAgentObjectId()));
        }
    }

    public static void fillInboundCount(List<TestCase> testCases, List<Counter> inboundCounters) {
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        // Counters for ids outside the batch are skipped, and test cases with no counter are left
        // unchanged rather than reset to 0.
        for (Counter counter : inboundCounters) {
            if (idToTestCaseMap.containsKey(counter.getEntityId())) {
                idToTestCaseMap.get(counter.getEntityId()).setReceivedInboundCount(counter.getCount());
            }
        }
    }

    public static void fillOutboundCount(List<TestCase> testCases, List<Counter> outboundCounters) {
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        for (Counter counter : outboundCounters) {
            if (idToTestCaseMap.containsKey(counter.getEntityId())) {
                idToTestCaseMap.get(counter.getEntityId()).setReceivedOutboundCount(counter.getCount());
            }
        }
    }

    public static void fillTestObjects(List<TestCase> testCases, List<IntegrationObject> testObjects, List<TestObjectToTestCaseLink> testObjectToTestCaseLinks) {
        // Each list is replaced by a new empty one first, so repeated calls do not pile up entries
        // and unlinked test cases end with an empty list rather than null.
        for (TestCase testCase : testCases) {
            testCase.setTestObjects(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, IntegrationObject> idToTestObjectMap = Utils.buildIdToObjectMap(testObjects, AbstractEntity::getId);
        for (TestObjectToTestCaseLink testObjectToTestCaseLink : testObjectToTestCaseLinks) {
            // A link counts only when both its test case and its test object are among the given
            // lists; the same pair linked twice is added twice.
            if (idToTestCaseMap.containsKey(testObjectToTestCaseLink.getTestCaseId())
                    && idToTestObjectMap.containsKey(testObjectToTestCaseLink.getTestIntegrationObjectId())) {
                idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId()).getTestObjects().add(idToTestObjectMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId()));
            }
        }
    }

    public static void fillTestObjectsTrimmedDataList(List<TestCase> testCases, List<IntegrationObject> testObjects, List<TestObjectToTestCaseLink> testObjectToTestCaseLinks) {
        for (TestCase testCase : testCases) {
            testCase.setTestObjectsTrimmedDataList(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        // One TrimmedData per test object, holding its id and entity title; every test case linked
        // to that object gets the same instance.
        Map<String, TrimmedData> idToTestObjectMap = new HashMap<>();
        for (IntegrationObject testObject : testObjects) {
            idToTestObjectMap.put(testObject.getId(), new TrimmedData(testObject.getId(), testObject.getEntityTitle()));
        }
        for (TestObjectToTestCaseLink testObjectToTestCaseLink : testObjectToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testObjectToTestCaseLink.getTestCaseId())
                    && idToTestObjectMap.containsKey(testObjectToTestCaseLink.getTestIntegrationObjectId())) {
                idToTestCaseMap.get(testObjectToTestCaseLink.getTestCaseId()).getTestObjectsTrimmedDataList().add(idToTestObjectMap.get(testObjectToTestCaseLink.getTestIntegrationObjectId()));
            }
        }
    }

    // Same reset-then-link pattern as fillTestObjects, applied to testing templates and the
    // testSuites list.
    public static void fillTestingTemplates(List<TestCase> testCases, List<TestingTemplate> testingTemplates, List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        for (TestCase testCase : testCases) {
            testCase.setTestSuites(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        Map<String, TestingTemplate> idToTestingTemplateMap = Utils.buildIdToObjectMap(testingTemplates, AbstractEntity::getId);
        for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : testingTemplateToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId())
                    && idToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
                idToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getTestSuites().add(idToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()));
            }
        }
    }

    public static void fillTestSuitesTrimmedDataList(List<TestCase> testCases, List<TestingTemplate> testingTemplates, List<TestingTemplateToTestCaseLink> testingTemplateToTestCaseLinks) {
        for (TestCase testCase : testCases) {
            testCase.setTestSuitesTrimmedDataList(new ArrayList<>());
        }
        Map<String, TestCase> idToTestCaseMap = Utils.buildIdToObjectMap(testCases, AbstractEntity::getId);
        // Here TrimmedData takes the template's getTitle, while test objects use getEntityTitle.
        Map<String, TrimmedData> idToTestingTemplateMap = new HashMap<>();
        for (TestingTemplate testingTemplate : testingTemplates) {
            idToTestingTemplateMap.put(testingTemplate.getId(), new TrimmedData(testingTemplate.getId(), testingTemplate.getTitle()));
        }
        for (TestingTemplateToTestCaseLink testingTemplateToTestCaseLink : testingTemplateToTestCaseLinks) {
            if (idToTestCaseMap.containsKey(testingTemplateToTestCaseLink.getTestCaseId())
                    && idToTestingTemplateMap.containsKey(testingTemplateToTestCaseLink.getTestingTemplateId())) {
                idToTestCaseMap.get(testingTemplateToTestCaseLink.getTestCaseId()).getTestSuitesTrimmedDataList().add(idToTestingTemplateMap.get(testingTemplateToTestCaseLink.getTestingTemplateId()));
            }
        }
    }

    // Ignored by Jackson so serialization does not follow this self-reference.
    @JsonIgnore
    public TestCase getSelf() {
        return this;
    }

    // True for any test case not flagged as migrated; a migrated one passes only when its relevant
    // creation date is more than 30 days before currentDate.
    public boolean isNotMigratedFromPiOrSourceTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        return !deserializedAdditionalData.isMigratedFromProToCpi()
                || isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate);
    }

    // The migrated-only counterpart of the method above: both the flag and the age check must
    // hold.
    public boolean isMigratedFromPiButSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        return deserializedAdditionalData.isMigratedFromProToCpi()
                && isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(currentDate);
    }

    // Uses the source creation date when the additional data has one, else this test case's
    // creationDate, which must then be set. Example: currentDate is day 40, so the cutoff is day
    // 10; a date on day 5 gives true, while a date on day 10 gives false because before() is
    // strict.
    private boolean isSourcePiTestCaseOrCurrentTestCaseCreatedEarlierThan30DaysAgo(Date currentDate) {
        Date date30daysAgo = DateUtils.addDays(currentDate, -30);
        AdditionalData deserializedAdditionalData = getDeserializedAdditionalData();
        if (deserializedAdditionalData.getSourcePiTestCaseCreationDate() != null) {
            return deserializedAdditionalData.getSourcePiTestCaseCreationDate().before(date30daysAgo);
        } else {
            return creationDate.before(date30daysAgo);
        }
    }

    // org.json's optString returns an empty string for a missing key, so these fields become ""
    // rather than null. After the copy, additionalData is rewritten from the parsed AdditionalData
    // object.
    public void copyAdditionalDataFieldsToTheModel() {
        JSONObject jsonObject = new JSONObject(additionalData);
        setAgentSystemId(jsonObject.optString("agentSystemId"));
        setMessage(jsonObject.optString("message"));
        setPartner(jsonObject.optString("partner"));
        serializeAdditionalData();
    }

    // The first call parses additionalData and later calls return the same object, so changes made
    // to it last until setAdditionalData clears it; serializeAdditionalData writes them back to
    // the text.
    public AdditionalData getDeserializedAdditionalData() {
        if (deserializedAdditionalData == null) {
            deserializedAdditionalData = deserializeAdditionalData(additionalData);
        }
        return deserializedAdditionalData;
    }

    // Clears the cache before storing the new text, so the next getDeserializedAdditionalData
    // parses this text instead of returning the old object.
    public void setAdditionalData(String additionalData) {
        this.deserializedAdditionalData = null;
        this.additionalData = additionalData;
    }

    // Parses first if nothing is cached yet; with null additionalData, the text becomes the JSON
    // of an empty AdditionalData.
    public void serializeAdditionalData() {
        this.additionalData = serializeAdditionalData(getDeserializedAdditionalData());
    }

    // Only agentObjectId, message and partner are compared; title, dates, counts and the other
    // fields do not affect the result.
    public boolean areMergingFieldsEqual(TestCase that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        if (!Objects.equals(this.agentObjectId, that.agentObjectId))
            return false;
        if (!Objects.equals(this.message, that.message))
            return false;
        return Objects.equals(this.partner, that.partner);
    }

    @Override
    public String getEntityTitle() {
        return title;
    }

    // StringUtils.join writes null elements as empty text. Example: agentSystemId "S", no
    // agentObject, title "T", message null and partner "P" give "S||T||P".
    public String getEnhancedTitle() {
        return StringUtils.join(Arrays.asList(
                agentSystemId,
                agentObject != null ? agentObject.getTitle() : null,
                title,
                message,
                partner
        ), "|");
    }

    // Payload held in additionalData; Lombok generates accessors, value equality, constructors and
    // a builder.
    @Getter
    @Setter
    @ToString
    @EqualsAndHashCode
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class AdditionalData implements Serializable {

        private String agentId;
        private String sourceArchivePath;
        /**
         * Builder.Default keeps false as the value when the builder does not set the flag.
         */
        @Builder.Default
        private boolean migratedFromProToCpi = false;
        private Date sourcePiTestCaseCreationDate;
        private SourceOfData sourceOfData;

    }
}
