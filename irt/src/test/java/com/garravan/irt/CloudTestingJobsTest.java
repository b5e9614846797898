package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.diff.core.enumeration.FileType;
import com.garravan.integration.common.entity.RequestContext;
import com.garravan.integration.cpi.client.CpiIntegrationFlowClient;
import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.integration.cpi.entity.message_processing.MessageProcessingLogRunStep;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.criteria.IntegrationObjectSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.response.TestCaseRunningPreparationResult;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.integration.dto.ReceivedMessage;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.MessageData;
import com.garravan.irt.common.model.MessageRun;
import com.garravan.irt.common.model.PropertyType;
import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.cpiobjectmodel.SenderMetadata;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.MessageProcessingStage;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;
import com.garravan.irt.common.routes.CpiTracePayloadsDownloadRouter;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.hcp.integration.CpiMessageHandler;
import com.garravan.irt.hcp.integration.dto.CpiReceivedMessage;
import com.garravan.irt.service.CpiTestScenarioManagementService;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.ScenarioMappingService;
import com.garravan.irt.service.TestCaseRunner;
import com.garravan.irt.service.testcase.CommonTestCaseCreationService;
import com.garravan.irt.service.testcase.entry.TestCaseCreationService;
import com.garravan.irt.service.testcase.request.TestCaseCreationRequest;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.quartz.QuartzEndpoint;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.transaction.support.TransactionTemplate;

/** The CPI testing jobs against the cloud stand-in: J11 test case runs, J12 partial scheduled runs, J25 mock data, J27 artifact transformation. */
@SuppressWarnings("unchecked")
class CloudTestingJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private MessageDao messageDao;
    @Autowired
    private MessageDataMapper messageDataMapper;
    @Autowired
    private MessageRunDao messageRunDao;
    @Autowired
    private TestCaseRunner testCaseRunner;
    @Autowired
    private TestCaseDao testCaseDao;
    @Autowired
    private CommonTestCaseCreationService commonTestCaseCreationService;
    @Autowired
    private IntegrationObjectService integrationObjectService;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    @Autowired
    private CpiTestScenarioManagementService cpiTestScenarioManagementService;
    @Autowired
    private CpiIntegrationFlowClient cpiIntegrationFlowClient;
    @Autowired
    private MessageProcessingLogClient messageProcessingLogClient;
    @Autowired
    private RequestContextCreationService requestContextCreationService;
    @Autowired
    private ScenarioMappingService scenarioMappingService;
    @Autowired
    private CpiMessageHandler cpiMessageHandler;
    /**
     * Used to look up the per-agent partial-run scheduler route in J12 and to hand to the
     * synchronisation helper.
     */
    @Autowired
    private CamelContext camelContext;
    /**
     * Sends bodies straight into direct routes: the scheduler update notifier, the sending route
     * and the trace payload download route.
     */
    @Autowired
    private ProducerTemplate producerTemplate;
    /**
     * runTestCases is run inside this template so the test runs and message runs it writes are
     * committed before the sending route reads them.
     */
    @Autowired
    private TransactionTemplate transactionTemplate;
    /**
     * Gives access to the testMessageGroupDataQueue map, where partial runs keep their unsent
     * messages per agent id.
     */
    @Autowired
    private HazelcastInstance hazelcastInstance;

    /**
     * J25: a CPI test run sends the recorded inbound message to the iFlow and registers its
     * correlation id; the iFlow then asks for the mock data of a step and gets the recorded result
     * of the next step, with the properties the step changed as headers.
     */
    @Test
    void j25MockDataOfAStepIsTheNextRecordedStepOfTheRunsMessageGroup() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J25");
        // The HTTP sender path /j25 must match the URL in the sender metadata below, or
        // sendMessage cannot reach the deployed iFlow.
        CloudStandInSupport.deployIFlow("PkgJ25", "FlowJ25", "/j25");
        // The shared group id makes the three recorded messages one message group, so the mock
        // data lookup can find the step after CallActivity_1.
        String groupId = UUID.randomUUID().toString();
        // The inbound message has no child count, so it is stored as INBOUND; the two steps get
        // child counts 1 and 2 and are OUTBOUND. Their header values record that orderStatus
        // changed from new to shipped at CallActivity_2.
        Message inbound = message(groupId, "StartEvent_1", null, null, "<Order/>", Map.of("orderStatus", "new"));
        message(groupId, "CallActivity_1", 1, "processExchange", "<Order/>", Map.of("orderStatus", "new"));
        message(groupId, "CallActivity_2", 2, "processExchange", "<Order status=\"shipped\"/>", Map.of("orderStatus", "shipped"));

        // The technical name, component type, URL and start event id describe the deployed
        // FlowJ25, so the runner sends the inbound message to /http/j25.
        SenderMetadata sender = new SenderMetadata();
        sender.setIFlowTechnicalName("FlowJ25");
        sender.setComponentType("HTTPS");
        sender.setUrl("/j25");
        sender.setIdsRelatedToThisProcess(List.of("StartEvent_1"));
        // Every field is set on the deserialized additional data, which only reaches the stored
        // form when serializeAdditionalData runs at the end.
        TestRun testRun = new TestRun();
        testRun.setId(UUID.randomUUID().toString());
        testRun.setOrganizationId(ORGANIZATION);
        testRun.getDeserializedAdditionalData().setTestSystemPlatform(Platform.CPI);
        testRun.getDeserializedAdditionalData().setTestSystemAgentId(agent.getId());
        testRun.getDeserializedAdditionalData().setUsedTestConfiguration(new IntegrationObject.TestConfiguration());
        testRun.getDeserializedAdditionalData().setSenderMetadataList(List.of(sender));
        testRun.serializeAdditionalData();
        // The message run ties the test run, the inbound message and the group together and is
        // inserted before sending, so the correlation id the send registers can be resolved to
        // this group.
        MessageRun messageRun = new MessageRun();
        messageRun.setOrganizationId(ORGANIZATION);
        messageRun.setTestRunId(testRun.getId());
        messageRun.setInboundMessageId(inbound.getId());
        messageRun.setMessageGroupId(groupId);
        messageRunDao.insert(messageRun, false);
        testCaseRunner.sendMessage(testRun, inbound);

        // The correlation id has the form IRT|inboundMessageId|testRunId, for example IRT|a1|b2,
        // and split-index is sent empty. CallActivity_1 is asked for, and the expected answer is
        // the step recorded after it.
        ResponseEntity<String> mock = http.postForEntity("/api/cpi-testing-mock-data/step/CallActivity_1?split-index=&correlation-id={id}", null,
            String.class, "IRT|" + inbound.getId() + "|" + testRun.getId());
        // The response body is attached as the assertion description, so a failing status shows
        // the server's message.
        assertThat(mock.getStatusCode()).as(mock.getBody()).isEqualTo(HttpStatus.OK);
        // This payload and header come from CallActivity_2, child count 2, and not from the
        // requested CallActivity_1, whose payload was still <Order/>.
        assertThat(mock.getBody()).isEqualTo("<Order status=\"shipped\"/>");
        assertThat(mock.getHeaders().getFirst("orderStatus")).isEqualTo("shipped");
    }

    /** A recorded CPI XML message of the group (outbound when it has a child count) with its traced headers, stored as recording stores it. */
    private Message message(String groupId, String stepId, Integer childCount, String activity, String payload, Map<String, String> headers) {
        // The payload is stored as a blob first so that the message can refer to it by the
        // generated id.
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        entry.getDeserializedAdditionalData().setFileType(FileType.XML);
        entry.serializeAdditionalData();
        blobStoreEntryDao.insert(entry);
        Message message = new Message();
        message.setOrganizationId(ORGANIZATION);
        message.setGroupId(groupId);
        message.setOrderNumber("1");
        message.setObjectType(IntegrationObjectType.IFLOW);
        message.setMessageType(FileType.XML);
        message.setProcessingType(ProcessingType.UNDEFINED);
        message.setStage(MessageProcessingStage.NONE);
        message.setPayloadId(entry.getId());
        // The direction follows only from childCount: null, as for StartEvent_1, gives INBOUND,
        // and any number, as for CallActivity_1 with 2, gives OUTBOUND.
        message.setDirection(childCount == null ? Direction.INBOUND : Direction.OUTBOUND);
        Message.AdditionalData data = message.getDeserializedAdditionalData();
        data.setSourceSystemPlatform(Platform.CPI);
        data.setModelStepId(stepId);
        data.setChildCount(childCount);
        data.setBranchId("1");
        data.setActivity(activity);
        // Each header becomes a TRACE_MESSAGE_HEADER run step property, and the whole list is
        // serialized into the additional data, as the headers of a traced step are kept.
        data.setSerializedTraceMessageProperties(Message.AdditionalData.serializeTraceMessageProperties(headers.entrySet().stream()
            .map(header -> new RunStepProperty(PropertyType.TRACE_MESSAGE_HEADER, header.getKey(), header.getValue())).collect(Collectors.toList())));
        // The additional data is serialized before the message data is built from it. The message
        // data is inserted first so that its id can be set on the message before the message
        // itself is inserted.
        message.serializeAdditionalData();
        MessageData messageData = data.buildMessageData();
        messageDataMapper.insert(messageData);
        message.setMessageDataId(messageData.getId());
        messageDao.insert(message);
        return message;
    }

    /**
     * J11: two test cases of an iFlow whose Groovy step marks an order shipped, the second one recorded
     * while the script still marked it new, are run against the stand-in from just behind the licence
     * checks of TestCaseService.runTestCases (its CPI preparation, TestCaseRunner, the sending route);
     * the traced steps of each run are handed on where polling hands them on after its licence check
     * (the web application id). The run whose output equals the recorded one succeeds; the other fails
     * with the difference.
     */
    @Test
    void j11TestCaseRunsAreComparedWithTheRecordedOutput() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J11");
        IntegrationObject iFlow = ordersIFlow(agent, "J11");
        // The script turns <Order> into <Order status="shipped">. The test case recorded with
        // shipped therefore matches the new output, while the one recorded with new differs at its
        // first line.
        Message same = testCase(agent, iFlow, "shipped");
        Message changed = testCase(agent, iFlow, "new");
        // The assertions assume the ids come back in the order of the inbound messages: index 0
        // belongs to same and index 1 to changed.
        List<String> testRunIds = run(agent, iFlow, same, changed);
        receive(agent, iFlow, testRunIds.get(0), same);
        receive(agent, iFlow, testRunIds.get(1), changed);

        // The run statuses and results are read through the REST API, which needs the signed-in
        // token.
        String token = signIn();
        assertThat(status(token, testRunIds.get(0))).isEqualTo("SUCCESS");
        assertThat(status(token, testRunIds.get(1))).isEqualTo("ERROR");
        // The failed run has two results, one for each outbound step handed on by receive (the
        // script step and the end event), and both recorded outputs carry status new.
        List<Map<String, Object>> failed = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/test-run-result/search", token,
            Map.of("testRunIds", List.of(testRunIds.get(1)))).get("data");
        assertThat(failed).extracting(result -> result.get("resultStatus")).containsExactly("ERROR", "ERROR");
        for (Map<String, Object> result : failed) {
            // returnEncodedPayload=false makes the comparison return plain source lines, so the
            // XML line can be matched as text.
            Map<String, Object> differences = (Map<String, Object>) ((Map<String, Object>) call(HttpMethod.GET, "/api/test-run-result/" + result.get("id")
                + "/comparison-result?returnEncodedPayload=false", token, null).get("data")).get("differences");
            // The old version is the recorded output and the new version is the output of this
            // run. The first changed line of each is the Order start tag.
            assertThat(((List<Map<String, Object>>) differences.get("oldVersion")).get(0)).containsEntry("diffType", "CHANGED")
                .containsEntry("sourceLine", "<Order status=\"new\">");
            assertThat(((List<Map<String, Object>>) differences.get("newVersion")).get(0)).containsEntry("diffType", "CHANGED")
                .containsEntry("sourceLine", "<Order status=\"shipped\">");
        }
    }

    /**
     * J12: a CPI agent runs test cases partially, one message an interval, on its own schedule (its settings put in through
     * the DAO as the licence-checked agent update leaves them, then handed on as the update hands them on). Two test cases run
     * as in J11: the run queues both messages and sends one; the agent's scheduled turn sends the other; both runs succeed.
     */
    @Test
    void j12PartialRunSendsTheQueuedMessagesOneAScheduledTurn() throws Exception {
        // The agent is first inserted as a plain CPI agent; its partial-running settings are added
        // afterwards with an update, as an agent update would store them.
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J12");
        // The settings send one message per interval on the Quartz cron 0 0 3 * * ?, which means
        // daily at 03:00. The schedule therefore does not fire during the test, and its job is
        // triggered by hand below.
        agent.getDeserializedAdditionalData().setPartialTestCaseRunningSettings(new Agent.PartialTestCaseRunningSettings(1, "0 0 3 * * ?"));
        agent.serializeAdditionalData();
        agentDao.update(agent, false);
        // Notifying the scheduler update route makes the agent's own scheduler route, whose id
        // ends with the agent id, available for the lookup below.
        producerTemplate.sendBody("direct:agentTestCaseRunningSchedulerUpdateNotifier", agent);
        IntegrationObject iFlow = ordersIFlow(agent, "J12");
        // Both test cases are recorded with shipped, so both runs can only succeed once each
        // message has actually been sent.
        Message[] inbound = {testCase(agent, iFlow, "shipped"), testCase(agent, iFlow, "shipped")};
        List<String> testRunIds = run(agent, iFlow, inbound);

        IMap<String, List<TestMessageGroupData>> queue = hazelcastInstance.getMap("testMessageGroupDataQueue");
        // With one message per interval, the run sends one of the two messages at once and leaves
        // exactly one queued under the agent id.
        assertThat(queue.get(agent.getId())).hasSize(1);
        // late is the index of the queued run. For example, if the queue holds testRunIds[1], late
        // is 1, so testRunIds[0] and inbound[0] are received first.
        int late = testRunIds.indexOf(queue.get(agent.getId()).get(0).getTestRunId());
        receive(agent, iFlow, testRunIds.get(1 - late), inbound[1 - late]);
        assertThat(messageRunDao.selectByTestRunIdAndInboundMessageId(testRunIds.get(late), inbound[late].getId(), false).getExternalMessageId()).isNull();

        // The scheduler route id is the core route id plus "-" plus the agent id, and its endpoint
        // is a Quartz endpoint that holds the trigger key.
        QuartzEndpoint schedule = (QuartzEndpoint) camelContext.getRoute(Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE.routeId + "-" + agent.getId()).getEndpoint();
        // Triggering the job under the trigger's name and group runs the scheduled turn now
        // instead of at 03:00.
        schedule.getComponent().getScheduler().triggerJob(JobKey.jobKey(schedule.getTriggerKey().getName(), schedule.getTriggerKey().getGroup()));
        receive(agent, iFlow, testRunIds.get(late), inbound[late]);
        // After the scheduled turn has sent the late message, the agent's queue list is empty.
        assertThat(queue.get(agent.getId())).isEmpty();
        String token = signIn();
        assertThat(List.of(status(token, testRunIds.get(0)), status(token, testRunIds.get(1)))).containsOnly("SUCCESS");
    }

    /** The orders iFlow of the job (its Groovy step marks an order shipped) deployed on the stand-in and synchronised as the agent's integration object. */
    private IntegrationObject ordersIFlow(Agent agent, String job) throws Exception {
        // The bundle holds the Groovy script and an iflw whose HTTPS sender listens on
        // /job/orders. The script step CallActivity_1 rewrites <Order><Id>11</Id></Order> into
        // <Order status="shipped"><Id>11</Id></Order>.
        CloudStandInSupport.deploy(job + "Package", job + "_Orders", Map.of("src/main/resources/script/mark.groovy",
            "def processData(message) { message.setBody(message.getBody(String).replace('<Order>', '<Order status=\"shipped\">')); message }",
            "src/main/resources/scenarioflows/integrationflow/" + job + "_Orders.iflw", "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" "
            + "xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"D\"><bpmn2:collaboration id=\"C\"><bpmn2:extensionElements><ifl:property><key>namespaceMapping</key><value/>"
            + "</ifl:property></bpmn2:extensionElements><bpmn2:participant id=\"P\" ifl:type=\"EndpointSender\" name=\"Sender\"/>"
            + "<bpmn2:messageFlow id=\"M\" name=\"HTTPS\" sourceRef=\"P\" targetRef=\"StartEvent_1\"><bpmn2:extensionElements><ifl:property><key>ComponentType</key>"
            + "<value>HTTPS</value></ifl:property><ifl:property><key>urlPath</key><value>/" + job + "/orders</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow>"
            + "</bpmn2:collaboration><bpmn2:process id=\"Process_1\"><bpmn2:extensionElements><ifl:property><key>transactionTimeout</key>"
            + "<value>30</value></ifl:property></bpmn2:extensionElements><bpmn2:startEvent id=\"StartEvent_1\"><bpmn2:messageEventDefinition id=\"MED\"/></bpmn2:startEvent>"
            + "<bpmn2:callActivity id=\"CallActivity_1\" name=\"Mark\"><bpmn2:extensionElements><ifl:property><key>activityType</key><value>Script</value></ifl:property>"
            + "<ifl:property><key>script</key><value>mark.groovy</value></ifl:property></bpmn2:extensionElements></bpmn2:callActivity><bpmn2:endEvent id=\"EndEvent_1\"/>"
            + "<bpmn2:sequenceFlow id=\"F1\" sourceRef=\"StartEvent_1\" targetRef=\"CallActivity_1\"/><bpmn2:sequenceFlow id=\"F2\" sourceRef=\"CallActivity_1\" "
            + "targetRef=\"EndEvent_1\"/></bpmn2:process></bpmn2:definitions>"));
        CttSynchronizationRequest synchronization = new CttSynchronizationRequest();
        synchronization.setSynchronizationId(UUID.randomUUID().toString());
        synchronization.setTrackedObjectTypes(List.of(TrackedObjectType.PACKAGE, TrackedObjectType.CPI_IFLOW));
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        filter.setTrackedObjectNames(Set.of(job + "Package"), TrackedObjectType.PACKAGE);
        filter.setTrackedObjectNames(Set.of(job + "_Orders"), TrackedObjectType.CPI_IFLOW);
        synchronization.setTrackedObjectsSynchronizationFilter(filter);
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, synchronization);
        // The search is limited to this test's agent and loads the object data and test
        // configuration that run and testCase need. The first hit is taken as the iFlow.
        IntegrationObjectSearchCriteria criteria = new IntegrationObjectSearchCriteria(ORGANIZATION);
        criteria.setAgentId(agent.getId());
        criteria.setInitObjectData(true);
        criteria.setInitTestConfiguration(true);
        return integrationObjectService.searchByCriteria(criteria, false).get(0);
    }

    /**
     * What TestCaseService.runTestCases does for the test cases of the inbound messages of a CPI test object after its licence
     * checks (its CPI preparation, TestCaseRunner, the sending route); gives the test run ids.
     */
    private List<String> run(Agent agent, IntegrationObject iFlow, Message... inbound) throws Exception {
        // what TestCaseService prepares for a CPI test object after validateTestCaseRunning, then runs
        iFlow.getCpiIntegrationObjectData().setIntegrationObject(iFlow);
        // The test integration flow is checked and updated for normal data before anything is
        // sent, as the service does before running.
        cpiTestScenarioManagementService.checkAndUpdateIfNeedsTestIntegrationFlow(agent, iFlow.getCpiIntegrationObjectData(), SourceOfDataForTestCaseRunning.RUN_WITH_NORMAL_DATA);
        cpiIntegrationFlowClient.setTraceLogLevelForIFlows(requestContextCreationService.createRequestContext(agent), List.of(iFlow.getCpiIntegrationObjectData().getTechnicalName()));
        // The preparation result is filled by hand with the agent, the iFlow and the test cases,
        // keyed by id, as the service's CPI preparation would fill it.
        TestCaseRunningPreparationResult prepared = new TestCaseRunningPreparationResult();
        prepared.setOrganizationId(ORGANIZATION);
        prepared.getIdToAgentMap().put(agent.getId(), agent);
        prepared.getIdToIntegrationObjectMap().put(iFlow.getId(), iFlow);
        TestCaseSearchCriteria testCases = new TestCaseSearchCriteria(ORGANIZATION);
        // The test case ids are read from the inbound messages, which carry them only because
        // testCase re-reads each message after test case creation.
        testCases.setTestCaseIds(Arrays.stream(inbound).map(Message::getTestCaseId).collect(Collectors.toList()));
        testCaseDao.searchByCriteria(testCases, false).forEach(testCase -> {
            prepared.getIdToTestCaseMap().put(testCase.getId(), testCase);
            prepared.getTestCaseIdToTestIntegrationObjectIdsMap().put(testCase.getId(), List.of(iFlow.getId()));
        });
        prepared.setTestCaseIdsWhichShouldBeRun(Arrays.stream(inbound).map(Message::getTestCaseId).collect(Collectors.toList()));
        // The scenario mapping of the organisation is loaded as the service passes it, and the run
        // is made in the name of superUser.
        List<String> testRunIds = transactionTemplate.execute(status -> testCaseRunner.runTestCases(prepared, "superUser",
            scenarioMappingService.getScenarioMapping(ORGANIZATION, true)));
        // disableAutomaticPolling is true, so the sent messages are not polled by the application;
        // receive does that work instead.
        producerTemplate.sendBodyAndHeaders("direct:testing/sendRegressionTestMessageForTestRunsAndSubstituteBeReceiverChannelsIfNecessary", testRunIds,
            Map.of("organizationId", ORGANIZATION, "batchMode", false, "disableAutomaticPolling", true));
        return testRunIds;
    }

    /**
     * A test case made as J10 makes it from a recorded order and the iFlow's traced steps for it (the
     * headers of a message sent as the runner sends it), its order marked with the given status.
     */
    private Message testCase(Agent agent, IntegrationObject iFlow, String status) {
        // Each test case gets its own recorded group, so the two test cases of one iFlow do not
        // share messages.
        String groupId = UUID.randomUUID().toString();
        // For status new this gives <Order status="new"><Id>11</Id></Order>, the expected output
        // of both outbound steps.
        String output = "<Order status=\"" + status + "\"><Id>11</Id></Order>";
        Map<String, String> traced = Map.of("Content-Type", "application/xml", "Accept-encoding", "gzip,deflate");
        // The start event has no child count and is stored as the inbound message, while the
        // script step (2) and the end event (3) are outbound. The outbound steps carry the traced
        // headers of a message sent as the runner sends it.
        List<Message> messages = List.of(message(groupId, "StartEvent_1", null, null, "<Order><Id>11</Id></Order>", Map.of("Content-Type", "application/xml")),
            message(groupId, "CallActivity_1", 2, "Script", output, traced), message(groupId, "EndEvent_1", 3, "EndEvent", output, traced));
        commonTestCaseCreationService.createTestCases(TestCaseCreationRequest.builder()
            .filteredGroupedMessagesForTestcaseCreation(TestCaseCreationService.groupAndFilterMessages(messages, 1, true, iFlow))
            .agentObjectId(iFlow.getId()).testObjectIds(List.of(iFlow.getId())).agent(agent).creatorUserName("superUser")
            .testcaseTitle("J11 " + status).testcaseType(TestCaseType.REGRESSION).groupId(UUID.randomUUID().toString()).build());
        // The inbound message is read again because test case creation stores the test case id on
        // it, and run needs that id.
        return messageDao.selectByIdAndOrganizationId(messages.get(0).getId(), ORGANIZATION);
    }

    /**
     * What polling does with a sent test message after its licence check: each traced step of its
     * message processing log after the first goes to the payload download route and the handler.
     */
    private void receive(Agent agent, IntegrationObject iFlow, String testRunId, Message inbound) throws InterruptedException {
        // The message run's external id is set once the sending route has delivered the message.
        MessageRun messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inbound.getId(), false);
        // The loop polls at most 60 times at 500 ms, about 30 seconds, and stops early once either
        // an external id or an error message is stored.
        for (int i = 0; i < 60 && messageRun.getExternalMessageId() == null && messageRun.getErrorMessage() == null; i++) {
            Thread.sleep(500);
            messageRun = messageRunDao.selectByTestRunIdAndInboundMessageId(testRunId, inbound.getId(), false);
        }
        // A missing external id fails the test with the run's error message as its description.
        assertThat(messageRun.getExternalMessageId()).as(messageRun.getErrorMessage()).isNotNull();
        RequestContext context = requestContextCreationService.createRequestContext(agent);
        // The first run recorded for the message processing log is taken, and its steps are read
        // in the order the client returns them.
        String runId = messageProcessingLogClient.getRunsMetadata(context, messageRun.getExternalMessageId()).get(0).getId();
        List<MessageProcessingLogRunStep> steps = messageProcessingLogClient.getRunSteps(context, runId);
        // The first step is skipped and the remaining steps are handed on as outbound test
        // results, to be compared with the recorded outbound messages.
        for (MessageProcessingLogRunStep step : steps.subList(1, steps.size())) {
            step.setMessageProcessingLogId(messageRun.getExternalMessageId());
            CpiReceivedMessage received = new CpiReceivedMessage();
            received.setType(ReceivedMessage.Type.TESTING_RESULT);
            // The external id joins the run id and the step's trace id with a bar, for example
            // run1|trace7.
            received.setExternalId(runId + "|" + step.getTraceId());
            received.setGroupId(inbound.getGroupId());
            received.setDirection(Direction.OUTBOUND);
            received.setStage(MessageProcessingStage.NONE);
            received.setOrderNum("1");
            received.setMessageProcessingLogId(messageRun.getExternalMessageId());
            received.setRunId(runId);
            received.setModelStepId(step.getModelStepId());
            received.setChildCount(step.getChildCount());
            received.setBranchId(step.getBranchId());
            received.setActivity(step.getActivity());
            received.setRelatesToFirstMpl(true);
            received.setTestRunId(testRunId);
            received.setInboundMessageId(inbound.getId());
            received.setRecordedRunStep(step);
            received.setIflowTechnicalName(iFlow.getCpiIntegrationObjectData().getTechnicalName());
            // The download route is given the list with the agent as a header, and only then is
            // the handler called; the handler must report no error.
            producerTemplate.sendBodyAndHeader(CpiTracePayloadsDownloadRouter.CPI_TRACE_PAYLOADS_DOWNLOADING_ROUTER_SOURCE_CHANNEL, List.of(received), "agent", agent);
            assertThat(cpiMessageHandler.handleMessage(received, ORGANIZATION).getErrorMessage()).isNull();
        }
    }

    /** The status the test case report generation gives the test run once it is no longer unfinished. */
    private String status(String token, String testRunId) throws InterruptedException {
        // The run's status is polled at most 120 times at 500 ms, about 60 seconds, and the first
        // read happens only after the first sleep.
        Map<String, Object> testRun = null;
        for (int i = 0; i < 120 && (testRun == null || "UNFINISHED".equals(testRun.get("status"))); i++) {
            Thread.sleep(500);
            testRun = (Map<String, Object>) call(HttpMethod.GET, "/api/test-run/" + testRunId, token, null).get("data");
        }
        // If the report has not finished in time, the last status read, UNFINISHED, is returned
        // and the caller's assertion fails.
        return (String) testRun.get("status");
    }

    /** J27: a REST and a SOAP API of the tenant are listed, turned into iFlows of the same names, and the APIs are removed. */
    @Test
    void j27RestAndSoapApisAreTransformedIntoIFlows() throws Exception {
        // The J27 agent only has to exist for the transformation endpoints, which are addressed by
        // its id.
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J27");
        CloudStandInSupport.call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"PkgJ27\",\"Name\":\"PkgJ27\"}");
        Map<String, String> kinds = Map.of("RestJ27", "RestApi", "SoapJ27", "SoapApi");
        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            ByteArrayOutputStream bundle = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
                // The manifest names the bundle type and symbolic name. Its lines end in CRLF and
                // a blank line closes the main section, as the JAR manifest format requires.
                zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
                zip.write(("Manifest-Version: 1.0\r\nSAP-BundleType: " + (kind.getValue().equals("RestApi") ? "RestAPIProvider" : "SOAPAPIProvider")
                    + "\r\nBundle-SymbolicName: " + kind.getKey() + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + kind.getKey() + ".iflw"));
                // The bundle's iflw is only an empty definitions element. The manifest alone marks
                // the bundle as a REST or SOAP provider.
                zip.write("<bpmn2:definitions/>".getBytes(StandardCharsets.UTF_8));
            }
            CloudStandInSupport.call("POST", "/api/v1/" + kind.getValue() + "DesigntimeArtifacts", "{\"Id\":\"" + kind.getKey() + "\",\"Name\":\""
                + kind.getKey() + "\",\"PackageId\":\"PkgJ27\",\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(bundle.toByteArray()) + "\"}");
        }
        String token = signIn();

        List<Map<String, Object>> apis = (List) call(HttpMethod.GET, "/api/cpi-artifact-transformation/" + agent.getId(), token, null).get("data");
        apis.removeIf(api -> !kinds.containsKey(api.get("technicalName")));
        // Each API must be recognised with its tracked object type, REST_API for RestJ27 and
        // SOAP_API for SoapJ27.
        assertThat(apis).extracting(api -> api.get("trackedObjectType")).containsExactlyInAnyOrder("REST_API", "SOAP_API");
        // deleteInitialArtifacts true asks the transformation to remove the source APIs once the
        // iFlows exist.
        call(HttpMethod.POST, "/api/cpi-artifact-transformation/" + agent.getId() + "/transform", token,
            Map.of("cpiArtifacts", apis, "deleteInitialArtifacts", true));

        for (Map.Entry<String, String> kind : kinds.entrySet()) {
            // The transformed iFlow keeps the API's id, so its content is fetched under the same
            // id and read as a JAR to check its manifest.
            try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(get("/api/v1/IntegrationDesigntimeArtifacts(Id='" + kind.getKey()
                + "',Version='active')/$value").body()))) {
                assertThat(jar.getManifest().getMainAttributes().getValue("SAP-BundleType")).isEqualTo("IntegrationFlow");
            }
            // The API endpoint for the old id must now answer 404. get is used for this check
            // because CloudStandInSupport.call would also accept a 404 without failing.
            assertThat(get("/api/v1/" + kind.getValue() + "DesigntimeArtifacts(Id='" + kind.getKey() + "',Version='active')").statusCode()).isEqualTo(404);
        }
    }

    /**
     * Unlike CloudStandInSupport.call, this is a plain GET with basic authentication and no CSRF
     * token, and it returns the body as bytes so that binary bundle content stays intact.
     */
    private static HttpResponse<byte[]> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CloudStandInSupport.url() + path)).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((CloudStandInSupport.USER + ":" + CloudStandInSupport.PASSWORD).getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
