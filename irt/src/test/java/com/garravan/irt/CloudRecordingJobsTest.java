/*
 * Sets up, mostly on the CloudStandIn tenant, the rows each recording and testing job needs, then
 * checks the job through its endpoint or service. The jobs covered are starting and polling
 * recordings, showing a recorded message, creating test cases from recordings, archives and
 * alerts, and the edge cases of empty payloads and unpushed Groovy test data. The record helper is
 * the common starting point: it deploys the iFlow, then inserts its tracked object, object data,
 * integration object and recording request in that order, each needing the id of the one before,
 * and finally starts the request on the route. Where storing or creating would reach the licence
 * check, recordedMessage and direct service calls put the rows in place instead. Tests stay apart
 * by giving each agent and iFlow its own label.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.request.CreateTestcasesManuallyRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.diff.core.enumeration.FileType;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.TicketMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TestRunResultDao;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntry;
import com.garravan.irt.pro.dto.recording.StartRecordingRequestEntryItem;
import com.garravan.irt.rest.utils.ZipHelper;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.GroovyScriptGeneratorService;
import com.garravan.irt.service.testcase.CommonTestCaseCreationService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.service.testcase.request.TestCaseCreationRequest;
import com.garravan.irt.util.IrtCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.ProducerTemplate;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The recording and testing jobs of a CPI iFlow against the cloud stand-in. Recording requests
 * are licence-gated: they are put in through the DAO and started where RecordingRequestService
 * hands them on after its check (direct:startRecordingRequests).
 */
@SuppressWarnings("unchecked")
class CloudRecordingJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private CpiIntegrationObjectDataMapper cpiIntegrationObjectDataMapper;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    /**
     * Used only by record, to start stored recording requests on the route without a licence
     * check.
     */
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private CommonTestCaseCreationService commonTestCaseCreationService;
    @Autowired
    private TestRunMapper testRunMapper;
    @Autowired
    private TestRunResultDao testRunResultDao;
    @Autowired
    private GroovyScriptGeneratorService groovyScriptGeneratorService;

    /** J07: starting a recording request sets the iFlow's log level to trace, so its next message is traced. */
    @Test
    void j07RecordingTracesTheIFlow() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J07");
        // record deploys J07_Orders at /j07/orders and starts its recording, so the message sent
        // next passes through an iFlow already set to trace.
        record(agent, "J07_Orders", "/j07/orders");
        String guid = CloudStandInSupport.send("/j07/orders", "<order/>", Map.of())
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        // The tenant's log entry is looked up by the id from the send's response header, and its
        // JSON must show LogLevel TRACE.
        assertThat(CloudStandInSupport.call("GET", "/api/v1/MessageProcessingLogs('" + guid + "')", "").body()).contains("\"LogLevel\":\"TRACE\"");
    }

    /**
     * J08: polling a recording request finds the traced message of the iFlow; storing it needs the
     * web application id of the product licence, so the message stops there (no licence is made).
     */
    @Test
    void j08PollingFindsTheTracedMessage() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J08");
        RecordingRequest recordingRequest = record(agent, "J08_Orders", "/j08/orders");
        String guid = CloudStandInSupport.send("/j08/orders", "<order>J08</order>", Map.of("Content-Type", "application/xml"))
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String token = signIn();
        // The first response may already report finished; if not, its pollingRequestId is used to
        // fetch later results.
        Map<String, Object> polling = (Map<String, Object>) call(HttpMethod.POST, "/api/polling/poll-messages", token,
            Map.of("recordingRequestIds", List.of(recordingRequest.getId()))).get("data");
        // This allows up to 60 rounds of 500 ms, about 30 seconds; if polling is still unfinished
        // after that, the assertions below run on the last result fetched.
        for (int i = 0; i < 60 && !Boolean.TRUE.equals(polling.get("finished")); i++) {
            Thread.sleep(500);
            polling = (Map<String, Object>) call(HttpMethod.GET, "/api/polling/result/" + polling.get("pollingRequestId"), token, null).get("data");
        }
        // Takes the first agent request and its first integration object request; with one agent
        // and one recorded object in the polling, these are the entries for this iFlow.
        Map<String, Object> objectPolling = (Map<String, Object>) ((List<Map<String, Object>>) ((List<Map<String, Object>>) polling
            .get("agentPollingRequests")).get(0).get("integrationObjectPollingRequests")).get(0);
        // The message is skipped rather than stored: its entry names the log id and this recording
        // request, and its additional message carries the licence exception.
        assertThat((List<Map<String, Object>>) objectPolling.get("skippedMessageEntryPollingRequests")).singleElement().satisfies(entry -> {
            assertThat(entry).containsEntry("messageEntryId", guid).containsEntry("ownerEntityId", recordingRequest.getId());
            assertThat((String) entry.get("additionalMessage")).contains("LicenseException");
        });
    }

    /**
     * J08: a traced message without the mark of a test run, polled for a recording request beside an
     * unfinished regression test run of the same iFlow, is left to the recording request alone; the
     * test run neither skips it nor takes it.
     */
    @Test
    void j08MessageWithoutTestRunMarkIsLeftToTheRecordingRequest() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J08T");
        RecordingRequest recordingRequest = record(agent, "J08T_Orders", "/j08t/orders");
        // The test run is built by hand for the same integration object and agent as the recording
        // request and marked REGRESSION, so polling has two owners for one iFlow.
        TestRun testRun = new TestRun();
        testRun.setOrganizationId(ORGANIZATION);
        testRun.setTestCaseId("test-case-J08T");
        testRun.setTestObjectId(recordingRequest.getAgentObjectId());
        testRun.setTestCaseType(TestCaseType.REGRESSION);
        testRun.setRunDate(new Date());
        testRun.setRunBy("superUser");
        testRun.getDeserializedAdditionalData().setTestSystemPlatform(Platform.CPI);
        testRun.getDeserializedAdditionalData().setTestSystemAgentId(agent.getId());
        testRun.getDeserializedAdditionalData().setUsedTestConfiguration(new IntegrationObject.TestConfiguration());
        // This is called after all additional data is set and before the insert, as for every
        // entity built in this class.
        testRun.serializeAdditionalData();
        testRunMapper.insert(testRun);
        // This NOT_RECEIVED result makes the test run one that is still waiting for messages.
        TestRunResult notReceived = new TestRunResult();
        notReceived.setOrganizationId(ORGANIZATION);
        notReceived.setTestRunId(testRun.getId());
        notReceived.setRunStatus(RunStatus.NOT_RECEIVED);
        testRunResultDao.insert(notReceived, false);
        String guid = CloudStandInSupport.send("/j08t/orders", "<order>J08T</order>", Map.of("Content-Type", "application/xml"))
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String token = signIn();
        // The recording request and the test run are polled together in a single request.
        Map<String, Object> polling = (Map<String, Object>) call(HttpMethod.POST, "/api/polling/poll-messages", token,
            Map.of("recordingRequestIds", List.of(recordingRequest.getId()), "testRunIds", List.of(testRun.getId()))).get("data");
        for (int i = 0; i < 60 && !Boolean.TRUE.equals(polling.get("finished")); i++) {
            Thread.sleep(500);
            polling = (Map<String, Object>) call(HttpMethod.GET, "/api/polling/result/" + polling.get("pollingRequestId"), token, null).get("data");
        }
        Map<String, Object> objectPolling = (Map<String, Object>) ((List<Map<String, Object>>) ((List<Map<String, Object>>) polling
            .get("agentPollingRequests")).get(0).get("integrationObjectPollingRequests")).get(0);
        // singleElement also rules out a second skipped entry owned by the test run.
        assertThat((List<Map<String, Object>>) objectPolling.get("skippedMessageEntryPollingRequests")).singleElement()
            .satisfies(entry -> assertThat(entry).containsEntry("messageEntryId", guid).containsEntry("ownerEntityId", recordingRequest.getId()));
    }

    /** J09: a recorded message (stored as polling stores it, behind the licence) is shown with its payload. */
    @Test
    void j09RecordedMessageIsShownWithItsPayload() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J09");
        RecordingRequest recordingRequest = record(agent, "J09_Orders", "/j09/orders");
        // The message is inserted directly, because polling stops at the licence before it can
        // store it.
        Message message = recordedMessage(recordingRequest, "<order>J09</order>");

        // With returnEncodedPayload=false, the assertion expects the payload's plain text in
        // stringifiedPayload.
        Map<String, Object> shown = (Map<String, Object>) call(HttpMethod.GET, "/api/message/" + message.getId() + "?returnEncodedPayload=false",
            signIn(), null).get("data");
        assertThat((Map<String, Object>) shown.get("payloadEntry")).containsEntry("stringifiedPayload", "<order>J09</order>");
        assertThat(shown).containsEntry("recordingRequestId", recordingRequest.getId());
    }

    /**
     * J10: a test case is created from a recorded message where TestCaseCreationService hands the
     * grouped messages on after its licence check, and is listed with the message linked; creation
     * through the endpoint stops at that check.
     */
    @Test
    void j10TestCaseIsCreatedFromTheRecordedMessage() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J10");
        RecordingRequest recordingRequest = record(agent, "J10_Orders", "/j10/orders");
        Message message = recordedMessage(recordingRequest, "<order>J10</order>");
        String objectId = recordingRequest.getAgentObjectId();
        String token = signIn();
        // exchange reads the refusal body as a String; the endpoint answers with a licence error
        // instead of creating a test case.
        ResponseEntity<String> refused = exchange(HttpMethod.POST, "/api/test-case/create-from-recordings", token, List.of(Map.of(
            "recordingRequestId", recordingRequest.getId(), "testCaseType", "REGRESSION", "testObjectIds", List.of(objectId),
            "countOfMessagesForTestCase", 1)), String.class);
        assertThat(refused.getBody()).contains("Cannot find License");

        // The message is found again by its recording request id, and the 1 passed to
        // groupAndFilterMessages matches the countOfMessagesForTestCase of the refused request.
        MessageSearchCriteria criteria = new MessageSearchCriteria(ORGANIZATION);
        criteria.setRecordingRequestIds(List.of(recordingRequest.getId()));
        // createTestCases returns a map, and the first value is taken as the test case created
        // from this one group.
        TestCase testCase = commonTestCaseCreationService.createTestCases(TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(TestCaseCreationService.groupAndFilterMessages(
                messageDao.searchByCriteria(criteria, false), 1, true, recordingRequest.getAgentObject()))
            .agentObjectId(objectId).testObjectIds(List.of(objectId)).agent(agent).creatorUserName("superUser")
            .testcaseTitle("default").testcaseType(TestCaseType.REGRESSION).groupId(UUID.randomUUID().toString())
            .build()).values().iterator().next();

        // The stored message now points at the new test case and still has its original payload
        // id.
        assertThat(messageDao.selectByIdAndOrganizationId(message.getId(), ORGANIZATION)).satisfies(linked -> {
            assertThat(linked.getTestCaseId()).isEqualTo(testCase.getId());
            assertThat(linked.getPayloadId()).isEqualTo(message.getPayloadId());
        });
        // The search row shows the message name Orders, which recordedMessage set in the message's
        // additional data, and one received inbound message.
        assertThat((List<Map<String, Object>>) call(HttpMethod.POST, "/api/test-case/search", token,
            Map.of("testCaseIds", List.of(testCase.getId()))).get("data")).singleElement().satisfies(listed -> assertThat(listed)
            .containsEntry("agentObjectId", objectId).containsEntry("message", "Orders").containsEntry("receivedInboundCount", 1));
    }

    /**
     * J10: the archive of a manual test case creation is read into its packages: the files that one template matches
     * go to the packages in the archive's order, and an inbound message's dynamic configuration is found though the
     * outbound message of its package has none.
     */
    @Test
    void j10ArchiveFilesGoToThePackagesInArchiveOrder() throws Exception {
        // Each package lists an inbound message whose payload is the pattern order-.* with dc.xml
        // as its dynamic configuration, and an outbound confirmation.xml with none.
        String messages = "{\"messages\":[{\"payload\":\"order-.*\",\"dc\":\"dc.xml\",\"direction\":\"INBOUND\",\"interfaceName\":\"SI_Order_Out\"},"
            + "{\"payload\":\"confirmation.xml\",\"direction\":\"OUTBOUND\",\"interfaceName\":\"SI_Order_In\"}]}";
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            // package-info.json holds two copies of the same package, and the archive lists
            // order-2.xml before order-1.xml, so the pattern's two matches are dealt out in
            // archive order rather than name order.
            for (String[] file : new String[][] {{"package-info.json", "[" + messages + "," + messages + "]"}, {"order-2.xml", "<order>2</order>"},
                {"order-1.xml", "<order>1</order>"}, {"dc.xml", "<dc/>"}, {"confirmation.xml", "<confirmation/>"}}) {
                zip.putNextEntry(new ZipEntry(file[0]));
                zip.write(file[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        CreateTestcasesManuallyRequest request = new CreateTestcasesManuallyRequest();
        ZipHelper.extractArchiveAndFillRequest(new ByteArrayInputStream(archive.toByteArray()), request);

        // The first package gets order-2.xml and the second gets order-1.xml.
        assertThat(request.getMessagesPackageDtos()).extracting(messagesPackage -> messagesPackage.getMessages().get(0).getPayload().getTitle())
            .containsExactly("order-2.xml", "order-1.xml");
        // dc.xml and confirmation.xml each match one file, and that file is given to every
        // package.
        assertThat(request.getMessagesPackageDtos()).allSatisfy(messagesPackage -> {
            assertThat(messagesPackage.getMessages().get(0).getDynamicConfiguration().getTitle()).isEqualTo("dc.xml");
            assertThat(messagesPackage.getMessages().get(1).getPayload().getTitle()).isEqualTo("confirmation.xml");
        });
    }

    /** J10: Groovy test data that the agent's repository (one without a remote) can't take by push is not taken as uploaded. */
    @Test
    void j10GroovyTestDataThatIsNotPushedFailsTheUpload(@TempDir Path directory) throws Exception {
        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            // The archive holds only the test script's path; the entry is opened and closed
            // without any bytes written.
            zip.putNextEntry(new ZipEntry("P/IntegrationFlow/F/src/test/groovy/GroovyScriptsTest.groovy"));
        }
        // The agent is never stored; it only carries git credentials, with the password encrypted
        // by IrtCipher.
        Agent agent = new Agent();
        agent.getDeserializedAdditionalData().setGitUsername("irt");
        agent.getDeserializedAdditionalData().setGitPassword(IrtCipher.encrypt("irt"));
        TrackedObject iFlow = new TrackedObject();
        iFlow.setName("F");
        // Git.init creates a repository in the temporary directory with no remote configured, so a
        // push has nowhere to go.
        try (Git git = Git.init().setDirectory(directory.toFile()).call()) {
            // unpackAndCommit is called through ReflectionTestUtils on the work tree path
            // P/IntegrationFlow/F; the exception thrown must have a GitAPIException as its cause.
            assertThatThrownBy(() -> ReflectionTestUtils.invokeMethod(groovyScriptGeneratorService, "unpackAndCommit", agent, iFlow, git,
                git.getRepository().getWorkTree().toPath().resolve("P/IntegrationFlow/F"), archive.toByteArray())).hasCauseInstanceOf(GitAPIException.class);
        }
    }

    /** A recorded inbound message of the request with its payload, stored as polling stores it. */
    private Message recordedMessage(RecordingRequest recordingRequest, String payloadText) {
        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(ORGANIZATION);
        payload.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        payload.setPayload(payloadText.getBytes());
        // The size is taken from the bytes just set, so the size and the payload agree.
        payload.setPayloadSize(payload.getPayload().length);
        payload.setCreationDate(new Date());
        // The payload is inserted first so that payload.getId() holds the id the message refers
        // to.
        blobStoreEntryDao.insert(payload);
        Message message = new Message();
        message.setOrganizationId(ORGANIZATION);
        message.setRecordingRequestId(recordingRequest.getId());
        message.setGroupId(recordingRequest.getId());
        message.setOrderNumber("1");
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setDirection(Direction.INBOUND);
        message.setMessageType(FileType.XML);
        message.setCreationDate(new Date());
        message.setPayloadId(payload.getId());
        // The message name Orders set here is what the test case search in the J10 test later
        // shows.
        message.getDeserializedAdditionalData().setMessage("Orders");
        message.serializeAdditionalData();
        messageDao.insert(message);
        return message;
    }

    /** An iFlow deployed on the stand-in, its integration object, and a started recording request of it. */
    private RecordingRequest record(Agent agent, String iFlow, String urlPath) {
        // The package name is the iFlow name plus Package, the same value objectData records
        // below.
        CloudStandInSupport.deployIFlow(iFlow + "Package", iFlow, urlPath);
        TrackedObject trackedObject = new TrackedObject();
        trackedObject.setOrganizationId(ORGANIZATION);
        trackedObject.setAgentId(agent.getId());
        // The group id joins the agent id and the iFlow name; the integration object refers to the
        // tracked object by this group id.
        trackedObject.setGroupId(agent.getId() + iFlow);
        trackedObject.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        trackedObject.setObjectType(TrackedObjectType.CPI_IFLOW);
        trackedObject.setName(iFlow);
        trackedObjectDao.insert(trackedObject);
        CpiIntegrationObjectData objectData = new CpiIntegrationObjectData();
        // The object data refers back to the tracked object through its additional data, so the
        // tracked object must be inserted first to have an id.
        objectData.getDeserializedAdditionalData().setTrackedObjectId(trackedObject.getId());
        objectData.setExternalId(iFlow);
        objectData.setTechnicalName(iFlow);
        objectData.setDisplayedName(iFlow);
        objectData.setPackageName(iFlow + "Package");
        objectData.setDeployed(true);
        objectData.serializeAdditionalData();
        cpiIntegrationObjectDataMapper.insert(objectData);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObject.setTrackedObjectGroupId(trackedObject.getGroupId());
        // Hash and title are copied from objectData only after it is serialized and inserted.
        integrationObject.setHash(objectData.getHash());
        integrationObject.setTitle(objectData.getTitle());
        integrationObject.setHcpObjectDataId(objectData.getId());
        // The object is set on the integration object alongside its id, and the integration object
        // is likewise set on the request, so callers read them without another lookup.
        integrationObject.setObjectData(objectData);
        integrationObject.setObjectType(IntegrationObjectType.IFLOW);
        integrationObjectDao.insert(integrationObject, false);

        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(ORGANIZATION);
        recordingRequest.setAgentObjectId(integrationObject.getId());
        recordingRequest.setAgentObject(integrationObject);
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy("superUser");
        // Each request records one message.
        recordingRequest.setMessageCount(1);
        recordingRequest.getDeserializedAdditionalData().setAgentId(agent.getId());
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(IntegrationObjectType.IFLOW);
        recordingRequest.serializeAdditionalData();
        recordingRequestDao.insert(recordingRequest, false);
        // The request is wrapped in the entry-and-item structure the route takes, listing this
        // integration object as the one to record.
        StartRecordingRequestEntry entry = new StartRecordingRequestEntry(agent);
        StartRecordingRequestEntryItem item = new StartRecordingRequestEntryItem(recordingRequest);
        item.getIntegrationObjectsToRecord().add(integrationObject);
        entry.getStartRecordingRequestEntryItems().add(item);
        // This is sent only after the request is inserted, so the request already has its id;
        // batchMode true goes along as a header.
        producerTemplate.sendBodyAndHeader("direct:startRecordingRequests", List.of(entry), "batchMode", true);
        return recordingRequest;
    }

    // J09: a payload entry without payload bytes

    /** J09: an entry whose payload was never set is stringified and truncated without failing, by the entry and by the service. */
    @Test
    void j09EntryWithoutPayloadIsStringifiedAndTruncated() {
        BlobStoreEntry entry = new BlobStoreEntry();
        // The entry's own method and BlobStoreService's method are both called on the same entry
        // with no payload, and neither may throw.
        entry.strigifyAndTruncatePayload();
        // BlobStoreService is built with null, which this call must not need.
        new BlobStoreService(null).strigifyAndTruncatePayload(entry);
        // With no bytes there is nothing to stringify, so the text stays null and the entry is not
        // marked truncated.
        assertThat(entry.getStringifiedPayload()).isNull();
        assertThat(entry.isTruncated()).isFalse();
    }

    // --- J10: test case created from the alert of a CPI message ---

    @Autowired
    private TestCaseCreationService testCaseCreationService;
    @Autowired
    private TicketMapper ticketMapper;

    /**
     * J10: a test case is created from the alert of a failed CPI message (as a ticket that creates
     * test cases automatically asks for it), with the ticket's inbound message as its payload.
     */
    @Test
    void j10TestCaseIsCreatedFromTheAlertOfACpiMessage() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J10A");
        // record supplies an integration object with an id, which the alert's scenario metadata
        // then points to.
        IntegrationObject iFlow = record(agent, "J10A_Orders", "/j10a/orders").getAgentObject();
        Alert alert = new Alert();
        alert.setOrganizationId(ORGANIZATION);
        alert.setCreationDate(new Date());
        alert.getDeserializedAdditionalData().setAgentId(agent.getId());
        CpiAlertMetadata metadata = new CpiAlertMetadata();
        // The scenario metadata names the iFlow, a version, the package as record named it, and
        // the integration object id.
        metadata.setScenarioMetadata(new CpiAlertMetadata.ScenarioMetadata("J10A_Orders", "1.0.0", "J10A_OrdersPackage", iFlow.getId()));
        alert.setAlertMetadata(metadata);
        Ticket ticket = new Ticket();
        ticket.setOrganizationId(ORGANIZATION);
        ticket.setName("J10 incident");
        ticket.setTicketType(TicketType.INCIDENT);
        ticket.setStatus(TicketStatus.PREPARED);
        ticket.setTechnicalTicketId("T-" + UUID.randomUUID());
        ticket.setCreatedBy("superUser");
        ticket.setCreationDate(new Date());
        // The ticket is inserted before its inbound message is set, so that message exists only on
        // the in-memory ticket passed to createFromAlert.
        ticketMapper.insert(ticket);
        ticket.setInboundMessage("<order>J10A</order>");

        // An authenticated superUser is placed in the security context for the call and cleared in
        // finally, so it does not carry into later tests on the thread.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("superUser", null, List.of()));
        try {
            TestCase testCase = testCaseCreationService.createFromAlert(alert, ticket, ORGANIZATION).get(0);
            // The test case belongs to the integration object named in the alert's metadata.
            assertThat(testCase.getAgentObjectId()).isEqualTo(iFlow.getId());
        } finally {
            SecurityContextHolder.clearContext();
        }
    }
}
