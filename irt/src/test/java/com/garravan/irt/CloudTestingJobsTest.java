package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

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
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.MessageDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.MessageRunDao;
import com.garravan.irt.service.TestCaseRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** The CPI testing jobs against the cloud stand-in: J25 mock data, J27 artifact transformation. */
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

    /**
     * J25: a CPI test run sends the recorded inbound message to the iFlow and registers its
     * correlation id; the iFlow then asks for the mock data of a step and gets the recorded result
     * of the next step, with the properties the step changed as headers.
     */
    @Test
    void j25MockDataOfAStepIsTheNextRecordedStepOfTheRunsMessageGroup() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J25");
        CloudStandInSupport.deployIFlow("PkgJ25", "FlowJ25", "/j25");
        String groupId = UUID.randomUUID().toString();
        Message inbound = message(groupId, "StartEvent_1", null, "<Order/>", "new");
        message(groupId, "CallActivity_1", 1, "<Order/>", "new");
        message(groupId, "CallActivity_2", 2, "<Order status=\"shipped\"/>", "shipped");

        SenderMetadata sender = new SenderMetadata();
        sender.setIFlowTechnicalName("FlowJ25");
        sender.setComponentType("HTTPS");
        sender.setUrl("/j25");
        sender.setIdsRelatedToThisProcess(List.of("StartEvent_1"));
        TestRun testRun = new TestRun();
        testRun.setId(UUID.randomUUID().toString());
        testRun.setOrganizationId(ORGANIZATION);
        testRun.getDeserializedAdditionalData().setTestSystemPlatform(Platform.CPI);
        testRun.getDeserializedAdditionalData().setTestSystemAgentId(agent.getId());
        testRun.getDeserializedAdditionalData().setUsedTestConfiguration(new IntegrationObject.TestConfiguration());
        testRun.getDeserializedAdditionalData().setSenderMetadataList(List.of(sender));
        testRun.serializeAdditionalData();
        MessageRun messageRun = new MessageRun();
        messageRun.setOrganizationId(ORGANIZATION);
        messageRun.setTestRunId(testRun.getId());
        messageRun.setInboundMessageId(inbound.getId());
        messageRun.setMessageGroupId(groupId);
        messageRunDao.insert(messageRun, false);
        testCaseRunner.sendMessage(testRun, inbound);

        ResponseEntity<String> mock = http.postForEntity("/api/cpi-testing-mock-data/step/CallActivity_1?split-index=&correlation-id={id}", null,
            String.class, "IRT|" + inbound.getId() + "|" + testRun.getId());
        assertThat(mock.getStatusCode()).as(mock.getBody()).isEqualTo(HttpStatus.OK);
        assertThat(mock.getBody()).isEqualTo("<Order status=\"shipped\"/>");
        assertThat(mock.getHeaders().getFirst("orderStatus")).isEqualTo("shipped");
    }

    /** A recorded CPI message of the group (a processExchange trace message when it has a child count), stored as recording stores it. */
    private Message message(String groupId, String stepId, Integer childCount, String payload, String orderStatus) {
        BlobStoreEntry entry = new BlobStoreEntry();
        entry.setOrganizationId(ORGANIZATION);
        entry.setEntryType(BlobStoreEntryType.MESSAGE_PAYLOAD);
        entry.setPayload(payload.getBytes(StandardCharsets.UTF_8));
        blobStoreEntryDao.insert(entry);
        Message message = new Message();
        message.setOrganizationId(ORGANIZATION);
        message.setGroupId(groupId);
        message.setPayloadId(entry.getId());
        message.setDirection(childCount == null ? Direction.INBOUND : Direction.OUTBOUND);
        Message.AdditionalData data = message.getDeserializedAdditionalData();
        data.setSourceSystemPlatform(Platform.CPI);
        data.setModelStepId(stepId);
        data.setChildCount(childCount);
        data.setBranchId("1");
        data.setActivity(childCount == null ? null : "processExchange");
        data.setSerializedTraceMessageProperties(Message.AdditionalData.serializeTraceMessageProperties(
            List.of(new RunStepProperty(PropertyType.TRACE_MESSAGE_HEADER, "orderStatus", orderStatus))));
        message.serializeAdditionalData();
        MessageData messageData = data.buildMessageData();
        messageDataMapper.insert(messageData);
        message.setMessageDataId(messageData.getId());
        messageDao.insert(message);
        return message;
    }

    /** J27: a REST API of the tenant is listed, turned into an iFlow of the same name, and the API is removed. */
    @Test
    void j27RestApiIsTransformedIntoAnIFlow() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J27");
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nSAP-BundleType: RestAPIProvider\r\nBundle-SymbolicName: RestJ27\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/RestJ27.iflw"));
            zip.write("<bpmn2:definitions/>".getBytes(StandardCharsets.UTF_8));
        }
        CloudStandInSupport.call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"PkgJ27\",\"Name\":\"PkgJ27\"}");
        CloudStandInSupport.call("POST", "/api/v1/RestApiDesigntimeArtifacts", "{\"Id\":\"RestJ27\",\"Name\":\"REST J27\",\"PackageId\":\"PkgJ27\","
            + "\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(bundle.toByteArray()) + "\"}");
        String token = signIn();

        List<Map<String, Object>> apis = (List) call(HttpMethod.GET, "/api/cpi-artifact-transformation/" + agent.getId(), token, null).get("data");
        Map<String, Object> api = apis.stream().filter(a -> "RestJ27".equals(a.get("technicalName"))).findFirst().orElseThrow();
        call(HttpMethod.POST, "/api/cpi-artifact-transformation/" + agent.getId() + "/transform", token,
            Map.of("cpiArtifacts", List.of(api), "deleteInitialArtifacts", true));

        try (JarInputStream jar = new JarInputStream(new ByteArrayInputStream(get("/api/v1/IntegrationDesigntimeArtifacts(Id='RestJ27',Version='active')/$value").body()))) {
            assertThat(jar.getManifest().getMainAttributes().getValue("SAP-BundleType")).isEqualTo("IntegrationFlow");
        }
        assertThat(get("/api/v1/RestApiDesigntimeArtifacts(Id='RestJ27',Version='active')").statusCode()).isEqualTo(404);
    }

    private static HttpResponse<byte[]> get(String path) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(CloudStandInSupport.url() + path)).header("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((CloudStandInSupport.USER + ":" + CloudStandInSupport.PASSWORD).getBytes())).build(), HttpResponse.BodyHandlers.ofByteArray());
    }
}
