/*
 * Exercises the change-tracking REST endpoints and Camel routes end to end against one shared
 * ORGANIZATION. Most tests seed tracked iFlows straight into the store through iFlow, which writes
 * a payload blob first and then a TrackedObject pointing at it. They then drive the HTTP API
 * through signIn, call and exchange from JobTestBase, and read the outcome back through the DAOs.
 * Tagging tests create rules with rule, start a run with processTagging and poll with
 * CttProcessesJobTest.await until tags appear. Others deploy iFlows through CloudStandInSupport,
 * synchronise them and open the returned Excel bytes with cells and text. Random group ids and
 * distinct agent system ids keep tests apart inside the shared organization.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.RecordingStatus;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.util.IrtCipher;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.apache.camel.CamelContext;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * Change-tracking jobs (J30, J38, J39, J41) through the service. Tracked objects, which a licensed
 * synchronisation would bring, are put in through the DAO wrappers, behind the licence check (the J30
 * scenario documentation is of an iFlow synchronised from just behind that check).
 */
@SuppressWarnings("unchecked")
class ChangeTrackingJobsTest extends JobTestBase {

    /**
     * Template with two %s slots: the first puts extra elements between the start and end events,
     * the second names the end event, so String.format(BPMN, "", "End") gives a bare process whose
     * endEvent is named End; tests vary these two slots to make payloads differ or match a rule.
     */
    private static final String BPMN = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\"><bpmn2:process id=\"Process_1\">"
        + "<bpmn2:startEvent id=\"StartEvent_1\" name=\"Start\"/>%s<bpmn2:endEvent id=\"EndEvent_1\" name=\"%s\"/></bpmn2:process></bpmn2:definitions>";

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TagDao tagDao;
    @Autowired
    private CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;

    @Test
    void j30ComparesTwoVersionsOfAnIFlow() {
        // One random group holds both revisions, so they count as two versions of the same object
        // and stay apart from data of other tests.
        String group = UUID.randomUUID().toString();
        // The two revisions differ only in the end event's name (End versus Stop), so the
        // comparison is expected to flag the endEvent as CHANGED; the agent id here is a plain
        // literal, not an inserted agent.
        TrackedObject first = iFlow("a-j30", group, "Flow_A", 1, String.format(BPMN, "", "End"));
        TrackedObject second = iFlow("a-j30", group, "Flow_A", 2, String.format(BPMN, "", "Stop"));

        // Revision 2 is passed as firstObjectId; the assertion reads only the printed response, so
        // it doesn't depend on which side each revision is on.
        Map<String, Object> comparison = data(call(HttpMethod.POST, "/api/tracked-object/compare", signIn(),
            Map.of("firstObjectId", second.getId(), "secondObjectId", first.getId())));

        assertThat(comparison.toString()).contains("endEvent").contains("CHANGED");
    }

    @Test
    void j30DeletingAGroupDeletesThePayloadOfItsServiceInterface() {
        String group = UUID.randomUUID().toString();
        // The helper always makes a CLOUD_INTEGRATION CPI_IFLOW, so the object is retyped to a
        // repository service interface and written back with update before the delete runs.
        TrackedObject serviceInterface = iFlow("a-j30d", group, "SI_Orders", 1, "<interface/>");
        serviceInterface.setRegistryType(RegistryType.REPOSITORY);
        serviceInterface.setObjectType(TrackedObjectType.SERVICE_INTERFACE);
        trackedObjectDao.update(serviceInterface);

        // The DELETE body is a list of group ids, not object ids.
        call(HttpMethod.DELETE, "/api/tracked-object", signIn(), List.of(group));

        // The payload blob is looked up by the id the tracked object held; null means deleting the
        // group also removed its stored payload.
        assertThat(blobStoreEntryDao.getById(serviceInterface.getPayloadId())).isNull();
    }

    @Test
    void j30ScenarioDocumentationAndMappingReportDescribeASynchronisedIFlow() throws Exception {
        // The deployed archive carries a Groovy script and a message mapping whose Total target is
        // built by concat from Net and Tax; later sheets of both workbooks are checked for these
        // names and paths.
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J30Doc");
        CloudStandInSupport.deployIFlow("J30Package", "J30_Orders", "/j30/orders", Map.of("src/main/resources/script/check.groovy", "def run() { 1 }",
            "src/main/resources/mapping/total.mmap", "<transformation><brick path=\"/ns0:Order/Total\"><arg><brick type=\"Func\" fname=\"concat\" fns=\"dflt\">"
                + "<arg><brick type=\"Src\" path=\"/ns0:Order/Net\"/></arg><arg><brick type=\"Src\" path=\"/ns0:Order/Tax\"/></arg></brick></arg></brick></transformation>"));
        // The filter narrows the synchronisation to this one iFlow and its package by name, so
        // only these objects are brought in for the agent.
        CttSynchronizationRequest synchronization = CttSynchronizationRequest.createRequestForCpiIflows();
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.addTrackedObjectName("J30_Orders", TrackedObjectType.CPI_IFLOW);
        filter.addTrackedObjectName("J30Package", TrackedObjectType.PACKAGE);
        synchronization.setTrackedObjectsSynchronizationFilter(filter);
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, synchronization);
        // isLastObjects(true) keeps the latest revision; get(0) throws if the synchronisation
        // produced no iFlow, failing the test early.
        TrackedObject iFlow = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.CPI_IFLOW)).isLastObjects(true).build(), false).get(0);

        String auth = signIn();
        // The scenario documentation comes back as the raw bytes of an xlsx workbook.
        byte[] document = exchange(HttpMethod.POST, "/api/tracked-object/scenario-documentation", auth, Map.of("trackedObjectId", iFlow.getId()), byte[].class).getBody();

        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(document))) {
            // Sheets and rows are zero-based indices into the generated workbook, so a change to
            // its layout moves these checks; row 3 of the first sheet should hold the package name
            // and row 4 the iFlow name.
            assertThat(cells(workbook.getSheetAt(0).getRow(3))).contains("J30Package");
            assertThat(cells(workbook.getSheetAt(0).getRow(4))).contains("J30_Orders");
            assertThat(cells(workbook.getSheetAt(1).getRow(4))).startsWith("Sender", "Sender");
            // Because cells skips undefined cells, get(4) is the fifth defined cell of the row,
            // not necessarily column E.
            assertThat(cells(workbook.getSheetAt(3).getRow(4)).get(4)).isEqualTo("startEvent");
            assertThat(cells(workbook.getSheetAt(3).getRow(5)).get(4)).isEqualTo("endEvent");
            assertThat(text(workbook.getSheetAt(5))).contains("check.groovy").contains("total.mmap");
            assertThat(text(workbook.getSheetAt(6))).contains("/ns0:Order/Total").contains("concat(").contains("/ns0:Order/Tax");
        }
        // The mapping is its own tracked object, produced by the same synchronisation as the
        // iFlow.
        TrackedObject mapping = trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.MAPPING)).isLastObjects(true).build(), false).get(0);
        // The mapping report is not fetched by object id but through a token generated for that id
        // and then put in the report path.
        String token = (String) call(HttpMethod.GET, "/api/token/generate-token-by-organization-id-and-id/" + mapping.getId(), auth, null).get("data");
        byte[] report = exchange(HttpMethod.GET, "/api/tracked-object/CPI/message-mapping-report/" + token, auth, null, byte[].class).getBody();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(report))) {
            // The report is checked for the Net source as well, whereas the documentation sheet
            // above was checked for Tax.
            assertThat(text(workbook.getSheetAt(0))).contains("/ns0:Order/Total").contains("concat(").contains("/ns0:Order/Net");
        }
    }

    /**
     * Joins each row's cell list on its own line, so an assertion can search a whole sheet with
     * contains.
     */
    private static String text(org.apache.poi.ss.usermodel.Sheet sheet) {
        StringBuilder text = new StringBuilder();
        sheet.forEach(row -> text.append(cells(row)).append('\n'));
        return text.toString();
    }

    /**
     * POI row iteration visits only cells that exist in the row, so blank columns leave no entry
     * and list positions can differ from column letters.
     */
    private static List<String> cells(Row row) {
        List<String> cells = new java.util.ArrayList<>();
        row.forEach(cell -> cells.add(cell.toString()));
        return cells;
    }

    @Test
    void j38TagsAreAttachedToGroupsAndImportedFromCsv() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J38");
        // Each flow gets its own random group, because tags attach to groups and the test needs to
        // tell the two flows apart.
        TrackedObject flowA = iFlow(agent.getId(), UUID.randomUUID().toString(), "J38_A", 1, String.format(BPMN, "", "End"));
        TrackedObject flowB = iFlow(agent.getId(), UUID.randomUUID().toString(), "J38_B", 1, String.format(BPMN, "", "End"));
        String token = signIn();

        // The create response is not read; the new tag's id is found by name afterwards.
        call(HttpMethod.POST, "/api/tag", token, Map.of("name", "J38Finance", "description", "finance"));
        Tag finance = tagDao.selectByNamesAndOrganizationId(java.util.Set.of("J38Finance"), ORGANIZATION, false).get(0);
        call(HttpMethod.POST, "/api/tag/attach", token, Map.of("tagIds", List.of(finance.getId()), "trackedObjectGroupIds", List.of(flowA.getGroupId())));
        assertThat(tagNames(flowA)).containsExactly("J38Finance");

        MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // Semicolon-separated CSV with a header row; two rows link J38Payments to existing flows
        // and the third names a flow that doesn't exist, which should be reported rather than fail
        // the import. getFilename is overridden so the multipart part goes out with a filename, as
        // a file upload does.
        form.add("csvPayload", new ByteArrayResource("Tag;IFlow\nJ38Payments;J38_A\nJ38Payments;J38_B\nJ38Payments;NoSuchFlow\n".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public String getFilename() {
                return "tags.csv";
            }
        });
        // The multipart request is built by hand on http, since it needs the form content type
        // instead of the body call sends.
        HttpHeaders headers = new HttpHeaders();
        headers.set(HttpHeaders.AUTHORIZATION, token);
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // hasHeader=true lets the columns be picked by their header names Tag and IFlow, and
        // agentSystemId=J38 ties the names to the agent inserted above.
        Map<String, Object> imported = http.exchange("/api/tag/import?previewMode=false&hasHeader=true&overwriteLinks=false&agentPlatform=CPI"
            + "&agentSystemId=J38&tagNameColumnNamesOrIndexes=Tag&integrationObjectNameColumnNamesOrIndexes=IFlow",
            HttpMethod.POST, new HttpEntity<>(form, headers), Map.class).getBody();

        // The import still counts as successful while listing the unknown flow name under
        // notFoundObjects.
        assertThat(data(imported)).containsEntry("importedSuccessfully", true).containsEntry("notFoundObjects", List.of("NoSuchFlow"));
        // With overwriteLinks=false the tag attached earlier stays next to the imported one, so
        // flowA ends with both tags.
        assertThat(tagNames(flowA)).containsExactlyInAnyOrder("J38Finance", "J38Payments");
        assertThat(tagNames(flowB)).containsExactly("J38Payments");
    }

    /** J38: renaming a tag to an empty name is refused and the tag keeps its name. */
    @Test
    void j38ATagIsNotRenamedToAnEmptyName() {
        String token = signIn();
        call(HttpMethod.POST, "/api/tag", token, Map.of("name", "J38Kept", "description", "kept"));
        Tag tag = tagDao.selectByNamesAndOrganizationId(java.util.Set.of("J38Kept"), ORGANIZATION, false).get(0);

        // exchange is used instead of call so that the status code of the refused update can be
        // checked.
        ResponseEntity<Map> update = exchange(HttpMethod.PUT, "/api/tag", token, Map.of("id", tag.getId(), "name", "", "description", "kept"), Map.class);

        assertThat(update.getStatusCode()).isNotEqualTo(HttpStatus.OK);
        // The tag is read again from the store to prove the stored name didn't change.
        assertThat(tagDao.selectByIdAndOrganizationId(tag.getId(), ORGANIZATION, false).getName()).isEqualTo("J38Kept");
    }

    @Test
    void j39TaggingRulesTagTheIFlowsWhosePayloadMatches() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J39");
        // withTask has a serviceTask and an end named Stop, and endsWithEnd has no task and an end
        // named End, so each should match exactly one of the two rules below.
        TrackedObject withTask = iFlow(agent.getId(), UUID.randomUUID().toString(), "J39_A", 1, String.format(BPMN, "<bpmn2:serviceTask id=\"T\"/>", "Stop"));
        TrackedObject endsWithEnd = iFlow(agent.getId(), UUID.randomUUID().toString(), "J39_B", 1, String.format(BPMN, "", "End"));
        String token = signIn();

        // A REGEX rule matches the raw payload text; the XPATH rule uses local-name() so it
        // matches whatever the namespace prefix is.
        rule(token, agent, "J39HasServiceTask", "REGEX", "serviceTask");
        rule(token, agent, "J39EndsWithEnd", "XPATH", "//*[local-name()='endEvent'][@name='End']");
        // Marker J39 selects only the two rules created here out of the organization's rule list.
        String processId = processTagging(token, "J39");

        // Tagging is polled until two tags exist in total; the exact checks that follow show each
        // tag went to the right flow, not both to one.
        CttProcessesJobTest.await(() -> tagNames(withTask).size() + tagNames(endsWithEnd).size() == 2);
        assertThat(tagNames(withTask)).containsExactly("J39HasServiceTask");
        assertThat(tagNames(endsWithEnd)).containsExactly("J39EndsWithEnd");
        // The run's result, fetched by the returned process id, should name the tagged flow J39_A.
        assertThat(call(HttpMethod.GET, "/api/tagging-rule/process-tagging/result/" + processId, token, null).toString()).contains("J39_A");
    }

    @Test
    void j39AnXPathRuleTestingAnAttributeAfterItsStepTagsTheIFlow() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "TagAttr");
        TrackedObject endsWithEnd = iFlow(agent.getId(), UUID.randomUUID().toString(), "TagAttr_B", 1, String.format(BPMN, "", "End"));
        String token = signIn();

        // The expression compares the end event's name attribute after the step instead of
        // filtering with a predicate; such a rule should still tag the flow.
        rule(token, agent, "TagAttrEnd", "XPATH", "//bpmn2:endEvent/@name='End'");
        processTagging(token, "TagAttr");

        CttProcessesJobTest.await(() -> !tagNames(endsWithEnd).isEmpty());
        assertThat(tagNames(endsWithEnd)).containsExactly("TagAttrEnd");
    }

    @Test
    void j39ARuleOnAnInternalPayloadThatAnIFlowLacksLeavesTheOtherRulesOfTheProcessTagging() {
        Agent lacking = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "TagInternalA");
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "TagInternalB");
        // The iFlow helper stores only the main payload, so this flow has nothing for a rule on
        // the internal payload to test.
        iFlow(lacking.getId(), UUID.randomUUID().toString(), "TagInternal_A", 1, String.format(BPMN, "", "End"));
        TrackedObject withTask = iFlow(agent.getId(), UUID.randomUUID().toString(), "TagInternal_B", 1, String.format(BPMN, "<bpmn2:serviceTask id=\"T\"/>", "Stop"));
        String token = signIn();

        // Built by hand instead of with rule because it sets applyConditionToInternalPayload, and
        // it is limited to the agent whose flow lacks that payload.
        call(HttpMethod.POST, "/api/tagging-rule", token, Map.of("tagName", "TagInternalEnd", "displayedName", "TagInternalEnd", "agentIds", List.of(lacking.getId()),
            "platform", "CPI", "conditionType", "REGEX", "condition", "End", "objectType", "CPI_IFLOW",
            "objectScopeCriteria", Map.of("type", "null-filter"), "applyConditionToInternalPayload", true));
        rule(token, agent, "TagInternalTask", "REGEX", "serviceTask");
        processTagging(token, "TagInternal");

        // The rule on the other agent must still tag its flow, even though the first rule of the
        // same run finds no internal payload.
        CttProcessesJobTest.await(() -> !tagNames(withTask).isEmpty());
        assertThat(tagNames(withTask)).containsExactly("TagInternalTask");
    }

    @Test
    void j41IFlowsOfUnfinishedRecordingsAreSetToTrace() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J41");
        // Trace-mode keeping is switched on with a timeout of 2 in the additional data, which must
        // be serialised before the update or the stored agent keeps the old settings.
        agent.getDeserializedAdditionalData().setKeepIflowInTraceModeForActiveRecordingAndTesting(true);
        agent.getDeserializedAdditionalData().setKeepIflowInTraceModeTimeout(2);
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
        CloudStandInSupport.deployIFlow("J41Package", "J41_Recorded", "/j41/recorded");
        CloudStandInSupport.deployIFlow("J41Package", "J41_Complete", "/j41/complete");
        // Both recordings are STARTED and differ only in message count: J41_Recorded has 2 and
        // J41_Complete has 0.
        recording(agent, "J41_Recorded", 2);
        recording(agent, "J41_Complete", 0);

        // Sends a null body to the status-updating route directly, with only the organization id
        // header, instead of waiting for a scheduled run.
        camelContext.createProducerTemplate().requestBodyAndHeader(Constants.CoreRoutes.CPI_IFLOW_STATUS_UPDATING_ROUTE.sourceChannel, null, "organizationId", ORGANIZATION);

        // A fresh message to each endpoint shows the log level its iFlow now runs with: TRACE only
        // for the flow whose recording has messages.
        assertThat(logLevelOfAMessageTo("/j41/recorded")).isEqualTo("TRACE");
        assertThat(logLevelOfAMessageTo("/j41/complete")).isEqualTo("INFO");
    }

    /** Starts the tagging process for the rules whose text holds the marker; gives back the process id. */
    private String processTagging(String token, String marker) {
        // A rule matches if the marker appears anywhere in its printed map, so the marker must be
        // unique among the organization's rules; J39, TagAttr and TagInternal don't overlap.
        List<String> ruleIds = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/tagging-rule", token, null).get("data")).stream()
            .filter(rule -> rule.toString().contains(marker)).map(rule -> (String) rule.get("id")).toList();
        // skipInitialSynchronization is true so the run works only on the tracked objects the test
        // inserted.
        return (String) call(HttpMethod.POST, "/api/tagging-rule/process-tagging", token,
            Map.of("taggingRuleIds", ruleIds, "skipInitialSynchronization", true)).get("data");
    }

    /**
     * Builds the chain a recording needs, each insert filling the id the next object refers to:
     * CpiIntegrationObjectData, then IntegrationObject through hcpObjectDataId, then
     * RecordingRequest through agentObjectId; reordering the inserts would leave those ids unset.
     */
    private void recording(Agent agent, String iFlow, int messageCount) {
        CpiIntegrationObjectData objectData = new CpiIntegrationObjectData();
        objectData.setTechnicalName(iFlow);
        objectData.setPackageName("J41Package");
        cpiIntegrationObjectDataMapper.insert(objectData);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObject.setHcpObjectDataId(objectData.getId());
        integrationObject.setObjectType(IntegrationObjectType.IFLOW);
        integrationObject.setTitle(iFlow);
        integrationObjectDao.insert(integrationObject, false);
        RecordingRequest recording = new RecordingRequest();
        recording.setOrganizationId(ORGANIZATION);
        recording.setAgentObjectId(integrationObject.getId());
        recording.setCreationDate(new java.util.Date());
        recording.setMessageCount(messageCount);
        recording.setState(RecordingStatus.STARTED);
        // The agent id is also written into the recording's additional data, and serialised before
        // the insert so it is stored.
        recording.getDeserializedAdditionalData().setAgentId(agent.getId());
        recording.serializeAdditionalData();
        recordingRequestDao.insert(recording, false);
    }

    private static String logLevelOfAMessageTo(String urlPath) {
        // orElseThrow fails the test if the response carries no SAP_MessageProcessingLogID header.
        String guid = CloudStandInSupport.send(urlPath, "<order/>", Map.of()).headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String log = CloudStandInSupport.call("GET", "/api/v1/MessageProcessingLogs('" + guid + "')", "").body();
        // (?s) lets .* span line breaks, so the whole body collapses to the LogLevel value; if the
        // pattern doesn't match, replaceAll returns the body unchanged and the level assertion
        // fails.
        return log.replaceAll("(?s).*\"LogLevel\"\\s*:\\s*\"(\\w+)\".*", "$1");
    }

    private void rule(String token, Agent agent, String tagName, String conditionType, String condition) {
        // Each rule covers CPI_IFLOW objects of one agent, with a null-filter object scope.
        call(HttpMethod.POST, "/api/tagging-rule", token, Map.of("tagName", tagName, "displayedName", tagName, "agentIds", List.of(agent.getId()),
            "platform", "CPI", "conditionType", conditionType, "condition", condition, "objectType", "CPI_IFLOW",
            "objectScopeCriteria", Map.of("type", "null-filter")));
    }

    private List<String> tagNames(TrackedObject trackedObject) {
        // Tags are read through the group id, so they follow the group and not a single revision.
        return tagDao.selectTagsByTrackedObjectGroupIdAndOrganizationId(trackedObject.getGroupId(), ORGANIZATION, false).stream().map(Tag::getName).toList();
    }

    /**
     * Inserts the payload blob first so its generated id can be used as payloadId; version is
     * derived from revision, so revision 2 gives "1.0.2", and the package name is always PkgA.
     */
    private TrackedObject iFlow(String agentId, String group, String name, int revision, String payload) {
        BlobStoreEntry blobStoreEntry = new BlobStoreEntry();
        blobStoreEntry.setOrganizationId(ORGANIZATION);
        blobStoreEntry.setEntryType(BlobStoreEntryType.TRACKED_OBJECT_PAYLOAD);
        blobStoreEntry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        blobStoreEntryDao.insert(blobStoreEntry);
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agentId);
        trackedObject.setGroupId(group);
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setName(name);
        trackedObject.setSwcName("PkgA");
        trackedObject.setVersion("1.0." + revision);
        trackedObject.setRevision(revision);
        trackedObject.setPayloadId(blobStoreEntry.getId());
        trackedObjectDao.insert(trackedObject);
        return trackedObject;
    }

    private static Map<String, Object> data(Map<String, Object> response) {
        // Unwraps the data entry of a response map; the cast is unchecked.
        return (Map<String, Object>) response.get("data");
    }

    // J30: the Git pipeline validation of an iFlow

    @Test
    void j30PipelineValidationIsReadFromTheFetchedBranchAndLeavesNoPackFileOpen(@TempDir Path directory) throws Exception {
        // Builds an origin repository on branch main with one commit holding
        // PkgG/IntegrationFlow/Flow_G/pipeline-validation.txt with exit code 0, then clones it
        // into a work directory.
        Path origin = directory.resolve("origin");
        try (Git git = Git.init().setInitialBranch("main").setDirectory(origin.toFile()).call()) {
            Files.writeString(Files.createDirectories(origin.resolve("PkgG/IntegrationFlow/Flow_G")).resolve("pipeline-validation.txt"), "Exit code: 0\n");
            git.add().addFilepattern(".").call();
            git.commit().setAuthor("IRT", "dev@mail.example").setCommitter("IRT", "dev@mail.example").setMessage("validation").call();
        }
        Path work = directory.resolve("work");
        Git.cloneRepository().setURI(origin.toUri().toString()).setDirectory(work.toFile()).call().close();
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J30Git");
        // Points the agent's Git settings at the origin and the local clone; the password is
        // stored encrypted with IrtCipher.
        Agent.AdditionalData git = agent.getDeserializedAdditionalData();
        git.setIntegrateWithGitPipelines(true);
        git.setGitRemoteUrl(origin.toUri().toString());
        git.setLocalPathToRepo(work.toString());
        git.setBranchName("main");
        git.setGitUsername("irt");
        git.setGitPassword(IrtCipher.encrypt("irt"));
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
        TrackedObject iFlow = iFlow(agent.getId(), UUID.randomUUID().toString(), "Flow_G", 1, "<flow/>");
        // The package technical name PkgG, together with the flow name, matches the folder path
        // committed above.
        iFlow.getDeserializedAdditionalData().setPackageTechnicalName("PkgG");
        iFlow.serializeAdditionalData();
        trackedObjectDao.update(iFlow);

        assertThat(data(call(HttpMethod.GET, "/api/tracked-object/" + iFlow.getId() + "/git-pipeline-validation", signIn(), null)))
            .containsEntry("status", "SUCCESS");
        // toRealPath resolves symbolic links so the prefix matches the paths that /proc reports.
        String repository = work.toRealPath().toString();
        // On Linux, /proc/self/fd lists this process's open descriptors; each link is read (a
        // failed read gives an empty string), and none may point inside the clone once validation
        // is done.
        try (Stream<Path> descriptors = Files.list(Path.of("/proc/self/fd"))) {
            assertThat(descriptors.map(descriptor -> {
                try {
                    return Files.readSymbolicLink(descriptor).toString();
                } catch (IOException e) {
                    return "";
                }
            }).filter(file -> file.startsWith(repository))).isEmpty();
        }
    }
}
