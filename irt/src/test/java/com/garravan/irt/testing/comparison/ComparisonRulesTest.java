package com.garravan.irt.testing.comparison;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ResultStatus;
import com.garravan.irt.common.util.encoding.PayloadEncoder;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The comparison rules of a test run (J11, J15): which comparison settings apply, how the actual
 * output is compared with the expected one, and how ignore rules leave differences out.
 */
class ComparisonRulesTest extends JobTestBase {

    @Autowired
    private TestingResultsComparisonService comparisonService;
    @Autowired
    private MessagePropertiesComparisonService propertiesComparisonService;
    @Autowired
    private AgentDao agentDao;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private TestCaseDao testCaseDao;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;

    /** An item ignore expression (XPath) leaves its element out; a payload of another type than expected is not compared. */
    @Test
    void itemIgnoreExpressionsLeaveTheirDifferencesOut() {
        String expected = "<Order><Id>1</Id><Date>2024-01-01</Date></Order>";
        String actual = "<Order><Id>1</Id><Date>2025-02-02</Date></Order>";

        assertThat(compare(expected, actual, FileType.XML, null).getResultStatus()).isEqualTo(ResultStatus.ERROR);
        assertThat(compare(expected, actual, FileType.XML, "/Order/Missing;/Order/Date").getResultStatus()).isEqualTo(ResultStatus.SUCCESS);
        assertThat(compare("<Order><Id>1</Id></Order>", "<Order><Id>2</Id></Order>", FileType.XML, "/Order/Date").getResultStatus())
            .isEqualTo(ResultStatus.ERROR);

        TestRunResult otherType = compare(expected, "{\"Order\":{\"Id\":1}}", FileType.JSON, null);
        assertThat(otherType.getResultStatus()).isEqualTo(ResultStatus.NOT_COMPARED);
        assertThat(otherType.getDeserializedAdditionalData().getComparisonError())
            .contains("Expected payload file type XML doesn't match actual payload file type JSON");
    }

    /**
     * Properties match by name whatever the case; ignore rules are name prefixes (case aside), "*" ignores all, and
     * the run's own technical properties are always left out.
     */
    @Test
    void messagePropertiesAreComparedByNameAndIgnoredByPrefix() {
        Map<String, String> expected = Map.of("Content-Type", "text/xml", "OrderNo", "1", "X-Trace-Id", "a", "SAP_MplCorrelationId", "c1");
        Map<String, String> actual = Map.of("content-type", "text/xml", "OrderNo", "2", "x-trace-id", "b", "Partner", "Shop", "SAP_MplCorrelationId", "c2");

        assertThat(propertiesComparisonService.compareMessageProperties(expected, actual, List.of("X-Trace"))).containsExactly(
            "Property Partner was found only in the actual message.", "Property OrderNo has different values: '1' (expected) and '2' (actual).");
        assertThat(propertiesComparisonService.compareMessageProperties(expected, actual, List.of("*"))).isEmpty();
    }

    /** Settings of the test case come first, then those of the object (message and partner, partner, message, none), then the shared ones. */
    @Test
    void mostSpecificComparisonSettingsApply() {
        List<ComparisonSettings> settings = List.of(settings("Order", null, null, null), settings(null, "Shop", null, null),
            settings("Order", null, null, "io"), settings(null, null, null, "io"), settings(null, null, "tc", null));

        assertThat(ComparisonSettings.getMostSuitableComparisonSettings(settings, "Order", "Shop", "tc", "io")).isSameAs(settings.get(4));
        assertThat(ComparisonSettings.getMostSuitableComparisonSettings(settings, "Order", "Shop", "other", "io")).isSameAs(settings.get(2));
        assertThat(ComparisonSettings.getMostSuitableComparisonSettings(settings, "Invoice", "Shop", null, "io")).isSameAs(settings.get(3));
        assertThat(ComparisonSettings.getMostSuitableComparisonSettings(settings, "Order", "Shop", null, "other")).isSameAs(settings.get(1));
        assertThat(ComparisonSettings.getMostSuitableComparisonSettings(settings, "Invoice", "Bank", null, null)).isNull();
    }

    /** J11: EDI messages are paired by the component of the message correlation key, a released separator kept in it. */
    @Test
    void ediMessagesArePairedByAComponentWithAReleasedSeparator() {
        String first = "UNH+1+ORDERS'BGM+220+A?:1:9'UNT+3+1'";
        String second = "UNH+2+ORDERS'BGM+220+A?:2:9'UNT+3+2'";
        IntegrationObject.TestConfiguration configuration = new IntegrationObject.TestConfiguration();
        configuration.setEdiMessageCorrelationKey("BGM.2.1");

        assertThat(compare(first + second, FileType.EDIFACT, second + first, FileType.EDIFACT, configuration).getResultStatus())
            .isEqualTo(ResultStatus.SUCCESS);
    }

    private TestRunResult compare(String expectedPayload, String actualPayload, FileType actualType, String itemIgnoreExpressions) {
        IntegrationObject.TestConfiguration configuration = new IntegrationObject.TestConfiguration();
        configuration.setItemIgnoreExpressions(itemIgnoreExpressions);
        return compare(expectedPayload, FileType.XML, actualPayload, actualType, configuration);
    }

    /** The expected message of a test case and a result of a run with the test configuration, compared as a run compares them. */
    private TestRunResult compare(String expectedPayload, FileType expectedType, String actualPayload, FileType actualType,
                                  IntegrationObject.TestConfiguration configuration) {
        Agent agent = insertAgent(agentDao, Platform.CPI);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObjectDao.insert(integrationObject, false);
        TestCase testCase = new TestCase();
        testCase.setOrganizationId(ORGANIZATION);
        testCase.setAgentObjectId(integrationObject.getId());
        testCaseDao.insert(testCase, false);

        Message expected = new Message();
        expected.setOrganizationId(ORGANIZATION);
        expected.setTestCaseId(testCase.getId());
        expected.setDirection(Direction.OUTBOUND);
        expected.setMessageType(expectedType);
        expected.setCreationDate(new Date());
        expected.setPayloadId(payload(expectedPayload, expectedType).getId());
        expected.getDeserializedAdditionalData().setSourceSystemPlatform(Platform.CPI);
        expected.serializeAdditionalData();
        messageDao.insert(expected);

        TestRun testRun = new TestRun();
        testRun.setOrganizationId(ORGANIZATION);
        testRun.setTestCaseId(testCase.getId());
        testRun.getDeserializedAdditionalData().setUsedTestConfiguration(configuration);
        TestRunResult result = new TestRunResult();
        result.setOrganizationId(ORGANIZATION);
        result.setExpectedMessageId(expected.getId());
        result.setPayloadId(payload(actualPayload, actualType).getId());

        comparisonService.processComparison(testRun, result);
        return result;
    }

    private BlobStoreEntry payload(String text, FileType fileType) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(text.getBytes(StandardCharsets.UTF_8));
        entry.setCreationDate(new Date());
        entry.getDeserializedAdditionalData().setFileType(fileType);
        entry.serializeAdditionalData();
        blobStoreEntryDao.insert(entry);
        return entry;
    }

    private static ComparisonSettings settings(String message, String partner, String testCaseId, String integrationObjectId) {
        ComparisonSettings settings = new ComparisonSettings();
        settings.setMessage(message);
        settings.setPartner(partner);
        settings.setTestCaseId(testCaseId);
        settings.setIntegrationObjectId(integrationObjectId);
        return settings;
    }

    // J11: the masking of confidential results (PayloadEncoder)

    /** J11: a dynamic configuration difference has its values masked, also where the property name holds the same text. */
    @Test
    void j11DynamicConfigurationDifferenceMasksTheValuesNotThePropertyName() {
        List<String> differences = new ArrayList<>(List.of("Property FileName has different values: 'File' (expected) and 'Name' (actual)."));
        PayloadEncoder.encodeDynamicConfigurationDifferences(differences);
        assertThat(differences).containsExactly("Property FileName has different values: 'Xxxx' (expected) and 'Xxxx' (actual).");
    }

    /** J11: a JSON payload with a ten-digit int and a nineteen-digit long identifier is masked digit by digit. */
    @Test
    void j11JsonWithTenAndNineteenDigitIdentifiersIsMasked() {
        String encoded = new String(PayloadEncoder.encodeJson("{\"id\":1234567890,\"key\":1234567890123456789}".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertThat(encoded).contains("\"id\": 9999999999", "\"key\": 9999999999999999999");
    }

    /** J11: a JSON array payload of several objects and a number, ending in a newline, is masked item by item. */
    @Test
    void j11JsonArrayOfSeveralItemsIsMasked() {
        String encoded = new String(PayloadEncoder.encodeJson("[{\"id\":\"Ab1\"},{\"id\":\"Cd2\"},7]\n".getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
        assertThat(new JSONArray(encoded).toList()).containsExactly(Map.of("id", "Xx9"), Map.of("id", "Xx9"), 9);
    }
}
