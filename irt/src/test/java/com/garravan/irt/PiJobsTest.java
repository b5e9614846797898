/*
 * Integration tests that drive the PI/PO features of the application against PiStandIn, the PI
 * system these tests run against, through REST endpoints, Spring services, Camel routes and DAOs.
 * Most tests make a PI agent with PiStandIn.agent, create the needed ICOs or channels on the PI
 * side through the directory clients, and send messages through proMessageSender. They then call
 * an endpoint or service and assert on what it answers, on what PI holds afterwards, or on what
 * was stored in the database. All rows are written under ORGANIZATION, and random suffixes keep
 * agent names, system ids and client names distinct between tests. Where a step reads an ICO
 * record or a preparation entry, the helper that creates it must run first.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.directory.CommunicationChannelClient;
import com.garravan.integration.directory.IntegratedConfigurationClient;
import com.garravan.integration.directory.dto.CommunicationChannel;
import com.garravan.integration.directory.dto.CommunicationChannelDirection;
import com.garravan.integration.directory.dto.ModuleProcess;
import com.garravan.integration.directory.dto.ModuleTypeCode;
import com.garravan.integration.directory.dto.ProcessStep;
import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.DesignObjectID;
import com.garravan.integration.directory.dto.IntegratedConfiguration;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverInterfaceRule;
import com.garravan.integration.directory.dto.IntegratedConfigurationReceiverRule;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.integration.directory.dto.ReceiverInterfaces;
import com.garravan.integration.directory.dto.Receivers;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.adapterframeworkdatabrowser.MessageVersion;
import com.garravan.irt.common.dto.criteria.MessageSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.GetMessageVersionsRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.ChannelInfo;
import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.common.model.Message;
import com.garravan.irt.common.model.RecordingRequest;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.ChannelDirection;
import com.garravan.irt.common.model.enumeration.Direction;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.dao.daowrapper.MessageDao;
import com.garravan.irt.dao.daowrapper.RecordingRequestDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.pro.dto.prodcomponent.AddProModuleRequest;
import com.garravan.irt.pro.dto.prodcomponent.ScenarioPreparationRequest;
import com.garravan.irt.pro.integration.jms.ProReceivedMessage;
import com.garravan.irt.pro.integration.recording.ProMessageHandler;
import com.garravan.irt.pro.integration.recording.RecordingClient;
import com.garravan.irt.pro.integration.recording.StoredMessageClient;
import com.garravan.irt.pro.integration.recording.ws.StoredMessage;
import com.garravan.irt.pro.integration.util.ChannelInfoUtils;
import com.garravan.irt.pro.integration.util.IntegrationConstants;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.service.ProRecordingService;
import com.garravan.irt.service.webpagescraping.AdapterFrameworkDataBrowserService;
import com.garravan.irt.service.messagesender.ProMessageSender;
import com.garravan.irt.testing.piscenariopreparation.PiScenarioPreparationService;
import com.garravan.irt.service.messagesender.dto.SendMessageResult;
import com.garravan.irt.util.ConnectionPropertiesUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/** The PI/PO jobs against the PI/PO stand-in (PiStandIn), with PI agents put in through the DAO. */
class PiJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private ProIntegrationObjectDataMapper proIntegrationObjectDataMapper;
    @Autowired
    private IntegratedConfigurationClient integratedConfigurationClient;
    @Autowired
    private ProMessageSender proMessageSender;
    @Autowired
    private CommunicationChannelClient communicationChannelClient;
    /**
     * The qualified Integration Directory marshaller turns the stored channel into the payload
     * bytes kept in the blob store for the tracked channel.
     */
    @Autowired
    @Qualifier("IntegrationDirectoryMarshaller")
    private Jaxb2Marshaller integrationDirectoryMarshaller;
    @Autowired
    private BlobStoreEntryDao blobStoreEntryDao;
    @Autowired
    private TrackedObjectDao trackedObjectDao;
    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;
    /**
     * Passed to CttSynchronizationSupport.synchronize together with the synchronization service.
     */
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private PiScenarioPreparationService piScenarioPreparationService;
    /**
     * Sends straight to the direct:piScenarioUpdateRoute endpoint; Camel runs a direct endpoint in
     * the caller's thread, so its work is done when the send returns.
     */
    @Autowired
    private ProducerTemplate producerTemplate;
    @Autowired
    private AlertMapper alertMapper;
    @Autowired
    private ProAlertMetadataMapper proAlertMetadataMapper;
    @Autowired
    private RecordingRequestDao recordingRequestDao;
    @Autowired
    private RecordingClient recordingClient;
    @Autowired
    private StoredMessageClient storedMessageClient;
    @Autowired
    private ProMessageHandler proMessageHandler;
    @Autowired
    private ProRecordingService proRecordingService;
    @Autowired
    private MessageDao messageDao;

    /** J01: the agent test reaches the simple query, the directory and the message monitoring of PI. */
    @Test
    void agentTestSucceedsForTheWebServiceChecks() {
        // The random six-character suffix keeps the agent's name distinct across tests and
        // repeated runs.
        Agent agent = PiStandIn.agent(agentDao, "PIT" + suffix());
        // One agent id is posted, so the answer's "entries" list holds one entry; index 0 is that
        // agent, and its "tests" list holds the individual checks.
        Map<String, Object> data = (Map<String, Object>) call(HttpMethod.POST, "/api/agent/test", signIn(), List.of(agent.getId())).get("data");
        List<Map<String, Object>> tests = (List) ((List<Map<String, Object>>) data.get("entries")).get(0).get("tests");
        // Statuses are keyed by check title; if two checks shared a title, the later one would
        // overwrite the earlier.
        Map<String, Object> statuses = new java.util.HashMap<>();
        tests.forEach(test -> statuses.put((String) test.get("title"), test.get("status")));
        // Only these three titles are asserted; the other checks in the list may end with any
        // status.
        assertThat(statuses).containsEntry("Simple Query API connection", "SUCCESS")
            .containsEntry("Integration Directory Access", "SUCCESS")
            .containsEntry("Polling WS for non invasive integration", "SUCCESS");
    }

    /** J01: the next runs of an agent's schedules are shown; a schedule that fires no more is told so beside the others. */
    @Test
    void j01NextRunsOfTheAgentSchedulesAreCalculated() {
        // The first expression fires every day at noon, so it always has a next run; the second
        // names one fire time in a past year, so it has none.
        Map<String, Object> data = (Map<String, Object>) call(HttpMethod.POST, "/api/agent/calculate-cron-expressions-next-run", signIn(),
            Map.of("pollingCronExpression", "0 0 12 * * ?", "synchronizationCronExpression", "0 0 12 1 1 ? 2020")).get("data");
        // The remaining time is expected as one or more number-and-unit groups, each optionally
        // followed by a space, such as "2h 15m 3s".
        assertThat((String) data.get("pollingNextRun")).matches("(\\d+[dhms] ?)+");
        assertThat((String) data.get("synchronizationNextRun")).contains("no future fire time");
    }

    /** J29: the Integration Directory of a PI system is synchronised into tracked objects, from just behind the licence check (CttSynchronizationSupport). */
    @Test
    void j29IcosAreSynchronisedIntoTrackedObjects() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIY" + suffix());
        // The ICO has to exist on the PI side before synchronization, since synchronization reads
        // it from there.
        createIco(agent, header("SI_Sync_Out"), "BS_RECV", "SI_Sync_In");

        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, CttSynchronizationRequest.createRequestForPiScenarioPreparation());

        // isLastObjects(true) limits the search to the latest version of each tracked ICO. The
        // expected name is header("SI_Sync_Out") joined with pipes: empty sender party, BS_SENDER,
        // SI_Sync_Out, urn:orders, then empty receiver party and component, giving
        // "|BS_SENDER|SI_Sync_Out|urn:orders||".
        assertThat(trackedObjectDao.searchByCriteria(TrackedObjectSearchCriteria.builder(ORGANIZATION).agentId(agent.getId())
            .objectTypes(List.of(TrackedObjectType.ICO)).isLastObjects(true).build(), false)).extracting(TrackedObject::getName)
            .contains("|BS_SENDER|SI_Sync_Out|urn:orders||");
    }

    /** J05: the receivers of an ICO are read from the directory. */
    @Test
    void receiversOfAnIcoAreListed() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIR" + suffix());
        MessageHeaderID header = header("SI_Order_Out");
        createIco(agent, header, "BS_RECV", "SI_Order_In");
        // The endpoint is addressed by the id of the database record for the ICO, while the
        // receivers it returns come from the ICO created on PI just before.
        IntegrationObject integrationObject = integrationObject(agent, header);

        List<Map<String, Object>> receivers = (List) call(HttpMethod.GET, "/api/integration-object/" + integrationObject.getId() + "/receivers",
            signIn(), null).get("data");
        // createIco writes one receiver rule with one component and one receiver interface, so
        // exactly one receiver is expected.
        assertThat(receivers).singleElement().satisfies(receiver -> {
            assertThat((Map<String, Object>) receiver.get("communicationComponentID")).containsEntry("componentID", "BS_RECV");
            assertThat((Map<String, Object>) receiver.get("designObjectID")).containsEntry("name", "SI_Order_In");
        });
    }

    /**
     * J06: the update step of PI scenario preparation (behind the licence check of the
     * synchronisation that starts it) adds the SAP log module to the sender channel of an ICO on PI,
     * in a change list that it activates.
     */
    @Test
    void logModuleIsAddedToTheSenderChannelOfAnIco() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIC" + suffix());
        ConnectionProperties properties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        // A sender channel with an empty party, as createIco and header also use.
        CommunicationChannelID channelId = CommunicationChannelID.builder().partyID("").componentID("BS_SENDER").channelID("SOAP_SENDER").build();
        CommunicationChannel channel = new CommunicationChannel();
        channel.setCommunicationChannelID(channelId);
        channel.setAdapterMetadata(DesignObjectID.builder().name("SOAP").namespace("http://sap.com/xi/XI/System").build());
        channel.setDirection(CommunicationChannelDirection.SENDER);
        channel.setModuleProcess(new ModuleProcess());
        // The channel starts with a single process step, the SOAP adapter bean, so the log module
        // can only be present later if the update step added it.
        channel.getModuleProcess().getProcessStep().add(ProcessStep.builder().moduleName("sap.com/com.sap.aii.af.soapadapter/XISOAPAdapterBean")
            .moduleType(ModuleTypeCode.LOCAL_ENTERPRISE_BEAN).parameterGroupID("soap").build());
        communicationChannelClient.saveOrUpdate(properties, List.of(channel), null, true);

        // The channel is read back so that the serialized payload and the ChannelInfo reflect what
        // the directory stores, not the object built above.
        CommunicationChannel stored = communicationChannelClient.read(properties, List.of(channelId)).get(0);
        BlobStoreEntry payload = new BlobStoreEntry();
        payload.setOrganizationId(ORGANIZATION);
        payload.setPayload(IntegrationDirectoryUtils.serializeDirectoryObject(stored, integrationDirectoryMarshaller));
        // The blob's id, read after the insert, is what links the tracked channel to this
        // serialized channel.
        blobStoreEntryDao.insert(payload);
        TrackedObject trackedChannel = new TrackedObject();
        trackedChannel.setOrganizationId(ORGANIZATION);
        trackedChannel.setAgentId(agent.getId());
        trackedChannel.setRegistryType(RegistryType.INTEGRATION_DIRECTORY);
        trackedChannel.setObjectType(TrackedObjectType.CHANNEL);
        // Tracked channel names follow the pipe form: empty party, component, channel id.
        trackedChannel.setName("|BS_SENDER|SOAP_SENDER");
        trackedChannel.setPayloadId(payload.getId());
        trackedObjectDao.insert(trackedChannel);
        ChannelInfo senderChannel = ChannelInfoUtils.buildChannelInfoFromCommunicationChannel(stored);
        // The ChannelInfo points at the tracked channel row, and it becomes the sender channel of
        // the ICO record made next.
        senderChannel.setTrackedObjectId(trackedChannel.getId());
        IntegrationObject ico = integrationObject(agent, header("SI_Module_Out"), senderChannel);

        // logModulePreparation creates the result entry and loads the agent model; the route below
        // needs both, keyed by the returned request id.
        String requestId = logModulePreparation(agent, ico.getId());
        producerTemplate.sendBodyAndHeaders("direct:piScenarioUpdateRoute", null,
            Map.of("requestId", requestId, "organizationId", ORGANIZATION, "batchMode", false));

        // Only the presence of the log module's title among the module names is checked; the other
        // steps of the channel are not asserted.
        assertThat(communicationChannelClient.read(properties, List.of(channelId)).get(0).getModuleProcess().getProcessStep())
            .extracting(ProcessStep::getModuleName).contains(IntegrationConstants.ModuleType.SAP_LOG_MODULE.getTitle());
    }

    /**
     * J06: a wildcard sender ICO with two sender agreements is prepared through one of its
     * agreements: its request becomes one result item, with that agreement as primary object and
     * the wildcard ICO as the additional one.
     */
    @Test
    void j06WildcardSenderIcoIsPreparedThroughOneSenderAgreement() {
        Agent agent = PiStandIn.agent(agentDao, "PIW" + suffix());
        String wildcardId = UUID.randomUUID().toString();
        String firstAgreementId = UUID.randomUUID().toString();
        String secondAgreementId = UUID.randomUUID().toString();
        // The wildcard ICO lists both agreement ids before the agreements exist; proObject sets
        // ids explicitly, so the links can be written in either order.
        proObject(agent, wildcardId, header("SI_Wildcard_Out"), IntegrationObjectType.ICO, data -> {
            data.setWildcard(true);
            data.setWildcardSide(ChannelDirection.SENDER);
            data.setRelatedAgreementIds(Set.of(firstAgreementId, secondAgreementId));
        });
        for (String agreementId : List.of(firstAgreementId, secondAgreementId)) {
            // Each agreement points back to the wildcard ICO. The first six characters of its id
            // give each one its own interface name, such as "SI_Agreement_" followed by six hex
            // digits.
            proObject(agent, agreementId, header("SI_Agreement_" + agreementId.substring(0, 6)), IntegrationObjectType.SENDER_AGREEMENT,
                data -> data.setRelatedWildcardIco(wildcardId));
        }

        String requestId = logModulePreparation(agent, wildcardId);
        // These two steps run in this order after logModulePreparation has created the entry and
        // loaded the agent model; the result entry is read only after both.
        piScenarioPreparationService.initSourceIntegrationObjectModel(requestId, ORGANIZATION, false);
        piScenarioPreparationService.enrichRequestsWithIntegrationObjectModel(requestId, ORGANIZATION, false);

        assertThat(piScenarioPreparationService.setScenarioUpdateStageAndReturnResultEntry(requestId).getResultItems()).singleElement()
            .satisfies(item -> {
                // Which of the two agreements becomes the primary object is not fixed, so either
                // id is accepted.
                assertThat(item.getRequestEntry().getIntegrationObject().getId()).isIn(firstAgreementId, secondAgreementId);
                assertThat(item.getRequestEntry().getAdditionalIntegrationObjects()).extracting(IntegrationObject::getId).containsExactly(wildcardId);
            });
    }

    /** J20: the message sender checks sent messages in PI's message monitoring (client token, send-messages). */
    @Test
    void sentMessagesAreChecked() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIS" + suffix());
        MessageHeaderID header = header("SI_Check_Out");
        createIco(agent, header, "BS_RECV", "SI_Check_In");
        // The message is sent through the ICO created above, so PI can route it to BS_RECV.
        SendMessageResult sent = send(agent, header, ProcessingType.EXACTLY_ONCE);

        String accessToken = senderAccessToken();
        // The first CSV line declares ";" as separator, the second is the header row, and the
        // single data row names the interface, system, message id, send time and expected status
        // 200.
        String csv = "sep=;\nIntegration Object;System Id;Message Id;Time Sent;Status Code\n"
            + String.join(";", "SI_Check_Out", agent.getSystemId(), sent.getMessageId(), sent.getTimeSent(), "200") + "\n";
        HttpHeaders check = new HttpHeaders();
        check.setBearerAuth(accessToken);
        check.setContentType(MediaType.TEXT_PLAIN);
        String report = http.postForObject("/api/v1/message-sender/check-messages-raw", new HttpEntity<>(csv, check), String.class);

        // The report line is expected to repeat the message id, time and status followed by
        // "success", and to show the ICO's sender, interface, namespace and its receiver BS_RECV.
        assertThat(report).contains(sent.getMessageId() + ";" + sent.getTimeSent() + ";200;success;")
            .contains(";BS_SENDER;SI_Check_Out;urn:orders;;BS_RECV");
    }

    /** J20: a send or check request that names a system no agent has is refused, naming that system. */
    @Test
    void requestsNamingAnUnknownSystemAreRefused() throws Exception {
        String accessToken = senderAccessToken();
        // The random suffix makes a system id that no agent created by these tests carries.
        String system = "NOSYS" + suffix();

        ByteArrayOutputStream archive = new ByteArrayOutputStream();
        // The archive is read only after the try block: closing the ZipOutputStream writes the end
        // of the zip, so the bytes taken inside the block would be incomplete.
        try (ZipOutputStream zip = new ZipOutputStream(archive)) {
            zip.putNextEntry(new ZipEntry("send-messages-request.csv"));
            zip.write(("sep=;\nIntegration Object;System Id;Payloads Folder\n|BS_SENDER|SI_Order_Out|urn:orders||;" + system + ";payloads\n")
                .getBytes(StandardCharsets.UTF_8));
        }
        MultiValueMap<String, Object> parts = new LinkedMultiValueMap<>();
        // ByteArrayResource has no file name by default; overriding getFilename makes Spring's
        // multipart writer send the part as a file named send-messages.zip.
        parts.add("requestPayload", new ByteArrayResource(archive.toByteArray()) {
            @Override
            public String getFilename() {
                return "send-messages.zip";
            }
        });
        HttpHeaders send = new HttpHeaders();
        send.setBearerAuth(accessToken);
        send.setContentType(MediaType.MULTIPART_FORM_DATA);
        // The refusal is checked by its wording and by the unknown system id appearing in the
        // body.
        assertThat(http.postForEntity("/api/v1/message-sender/send-messages", new HttpEntity<>(parts, send), String.class).getBody())
            .contains("are not defined in the tool", system);

        HttpHeaders check = new HttpHeaders();
        check.setBearerAuth(accessToken);
        check.setContentType(MediaType.TEXT_PLAIN);
        // A well-formed check row whose only problem is the unknown system, so the same refusal is
        // expected from the check endpoint.
        String csv = "sep=;\nIntegration Object;System Id;Message Id;Time Sent;Status Code\n"
            + String.join(";", "SI_Order_Out", system, UUID.randomUUID().toString(), "2024-01-02T03:04:05Z", "200") + "\n";
        assertThat(http.postForEntity("/api/v1/message-sender/check-messages-raw", new HttpEntity<>(csv, check), String.class).getBody())
            .contains("are not defined in the tool", system);
    }

    /** J46: message groups of an ICO are looked up; a message without a route is resent and cancelled from its alert. */
    @Test
    void messagesAreLookedUpResentAndCancelled() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIM" + suffix());
        String token = signIn();
        MessageHeaderID routed = header("SI_Group_Out");
        createIco(agent, routed, "BS_RECV", "SI_Group_In");
        SendMessageResult delivered = send(agent, routed, ProcessingType.EXACTLY_ONCE);
        // dateFrom is one hour back in milliseconds (3,600,000 ms), and at most ten root messages
        // are fetched, so the message just sent falls inside the window.
        Map<String, Object> lookup = (Map<String, Object>) call(HttpMethod.POST, "/api/pi-message-group/lookup", token, Map.of(
            "integrationObjectId", integrationObject(agent, routed).getId(), "dateFrom", System.currentTimeMillis() - 3_600_000,
            "maxRootMessagesToFetch", 10)).get("data");
        assertThat((List<Map<String, Object>>) lookup.get("messageGroupLookupResults"))
            .anySatisfy(group -> assertThat((Map<String, Object>) group.get("rootAfd")).containsEntry("messageId", delivered.getMessageId()));

        // No ICO is created for SI_Unrouted_Out, so this message is sent without a route.
        SendMessageResult failed = send(agent, header("SI_Unrouted_Out"), ProcessingType.EXACTLY_ONCE);
        // In the Java string each doubled backslash is one backslash, so the key is the message id
        // followed by \OUTBOUND\0\EO\0\, the same form monitoringLogs uses.
        String alertId = alert(agent, failed.getMessageId() + "\\OUTBOUND\\0\\EO\\0\\", "EO");
        Map<String, Object> operation = Map.of("alertId", alertId, "agentId", agent.getId());
        // Both operations take only the alert id and agent id; the message key comes from the
        // alert's metadata.
        call(HttpMethod.POST, "/api/pi-message/resend", token, operation);
        assertThat(monitoringLogs(agent, failed.getMessageId(), token)).contains("Message restarted by the administrator");
        // Cancel runs after the restart, and each step is checked by its own monitoring log entry.
        call(HttpMethod.POST, "/api/pi-message/cancel", token, operation);
        assertThat(monitoringLogs(agent, failed.getMessageId(), token)).contains("Message cancelled by the administrator");
    }

    /** J47: the adapter-framework data of a message and its log entries are read from PI. */
    @Test
    void adapterFrameworkDataAndLogEntriesAreRead() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "PIA" + suffix());
        // No ICO exists for SI_Afd_Out, so PI cannot route the message even though the send itself
        // returns 200.
        SendMessageResult sent = send(agent, header("SI_Afd_Out"), ProcessingType.EXACTLY_ONCE);
        List<Map<String, Object>> afd = (List) call(HttpMethod.POST, "/api/adapter-framework-data", signIn(),
            Map.of("agentId", agent.getId(), "afdId", sent.getMessageId())).get("data");
        // One adapter-framework record is expected, marked systemError, with the sent interface
        // name.
        assertThat(afd).singleElement().satisfies(data -> assertThat(data).containsEntry("status", "systemError")
            .containsEntry("interfaceName", "SI_Afd_Out"));
        assertThat(monitoringLogs(agent, sent.getMessageId(), signIn())).contains("No receiver could be determined");
    }

    /**
     * J07, J08 on PI/PO, from just behind the read of the web application id (it comes from the
     * product licence; the test uses one of its own): the steps of ProRecordingService.startRecording
     * and of ProWsPollingService's agent-component polling after that read activate the recording of
     * an ICO on the stand-in, the two messages sent through it are fetched and stored as recorded
     * messages, and stopRecording stops the recording.
     */
    @Test
    void j07j08IcoMessagesAreRecordedAndPolled() throws Exception {
        // A web application id made for this test only; the recording calls and stored-message
        // queries are all made with it.
        String webApplicationId = "webapp" + suffix();
        Agent agent = PiStandIn.agent(agentDao, "PIP" + suffix());
        ConnectionProperties properties = ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent);
        MessageHeaderID header = header("SI_Record_Out");
        createIco(agent, header, "BS_RECV", "SI_Record_In");
        IntegrationObject ico = integrationObject(agent, header);
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setOrganizationId(ORGANIZATION);
        recordingRequest.setAgentObjectId(ico.getId());
        recordingRequest.setCreationDate(new Date());
        recordingRequest.setCreatedBy("superUser");
        recordingRequest.setMessageCount(5);
        // The setters change the deserialized additional data, so serializeAdditionalData runs
        // after them and before the insert that stores the record.
        recordingRequest.getDeserializedAdditionalData().setAgentId(agent.getId());
        recordingRequest.getDeserializedAdditionalData().setUsedRecordingConfiguration(new IntegrationObject.RecordingConfiguration());
        recordingRequest.getDeserializedAdditionalData().setAgentObjectType(IntegrationObjectType.ICO);
        recordingRequest.serializeAdditionalData();
        recordingRequestDao.insert(recordingRequest, false);
        // The PI-side recording entry names the ICO by its hash and carries the count and id of
        // the database recording request, which links stored messages back to it.
        com.garravan.irt.pro.integration.recording.ws.RecordingRequest entry = new com.garravan.irt.pro.integration.recording.ws.RecordingRequest();
        entry.setHash(ico.getHash());
        entry.setMessageCount(recordingRequest.getMessageCount());
        entry.setRecordingRequestId(recordingRequest.getId());
        assertThat(recordingClient.activateRecording(properties, List.of(entry), webApplicationId).getResponseCode()).isEqualTo("SUCCESS");
        // Two messages are sent while the recording is active.
        List<String> sent = List.of(send(agent, header, ProcessingType.EXACTLY_ONCE).getMessageId(),
            send(agent, header, ProcessingType.EXACTLY_ONCE).getMessageId());

        List<String> handled = new ArrayList<>();
        // The stored messages are first listed by recording request id; each is then fetched again
        // on its own by message id, with the two flags set.
        for (StoredMessage listed : storedMessageClient.getStoredMessages(properties, webApplicationId, null, List.of(recordingRequest.getId()),
            new ArrayList<>(), false, false, null, null).getStoredMessages()) {
            StoredMessage stored = storedMessageClient.getStoredMessages(properties, webApplicationId, List.of(listed.getMessageId()), null, null,
                true, true, null, null).getStoredMessages().get(0);
            ProReceivedMessage received = proMessageHandler.transform(stored);
            // Each stored message is transformed and handled under ORGANIZATION, and handling must
            // report success.
            assertThat(proMessageHandler.handleMessage(received, ORGANIZATION).isSuccess()).isTrue();
            // External ids of handled messages are collected so they can be deleted from PI
            // afterwards.
            handled.add(received.getExternalId());
        }
        storedMessageClient.deleteStoredMessages(properties, handled);
        proRecordingService.stopRecording(Pair.of(agent, List.of(recordingRequest.getId())));
        // A third message is sent after the recording has stopped; it must not be recorded.
        send(agent, header, ProcessingType.EXACTLY_ONCE);

        MessageSearchCriteria criteria = new MessageSearchCriteria(ORGANIZATION);
        criteria.setRecordingRequestIds(List.of(recordingRequest.getId()));
        List<Message> messages = messageDao.searchByCriteria(criteria, false);
        // Four messages are expected: an inbound and an outbound record for each of the two
        // recorded sends. The third send, made after stopRecording, adds none.
        assertThat(messages).hasSize(4).extracting(Message::getDirection).containsOnly(Direction.INBOUND, Direction.OUTBOUND);
        assertThat(messages).extracting(message -> message.getDeserializedAdditionalData().getExternalId()).containsAll(sent);
        // Each stored payload, decompressed, must equal the body that send() posts.
        assertThat(messages).allSatisfy(message -> assertThat(new String(blobStoreEntryDao.getDecompressedEntry(message.getPayloadId(), ORGANIZATION)
            .getPayload())).isEqualTo("<Order><Id>1</Id></Order>"));
        // After stopRecording, PI no longer lists the recording id and holds no stored messages
        // for it.
        assertThat(recordingClient.query(properties).getRecordingRequestIds()).doesNotContain(recordingRequest.getId());
        assertThat(storedMessageClient.getStoredMessages(properties, webApplicationId, null, List.of(recordingRequest.getId()), null, false, false,
            null, null).getStoredMessages()).isEmpty();
    }

    /** J22: the old installation's test cases and testing templates are listed through its transfer service. */
    @Test
    void oldInstallationIsListed() {
        Agent agent = PiStandIn.agent(agentDao, "PIO" + suffix());
        String token = signIn();
        // Both transfer-data lists are empty for this new agent's system id.
        assertThat((List<?>) call(HttpMethod.GET, "/api/transfer-data/" + agent.getSystemId() + "/testcases", token, null).get("data")).isEmpty();
        assertThat((List<?>) call(HttpMethod.GET, "/api/transfer-data/" + agent.getSystemId() + "/testing-templates", token, null).get("data")).isEmpty();
    }

    /** Registers an OAuth client with the send-messages scope and answers the access token of its client-credentials grant. */
    @SuppressWarnings("unchecked")
    private String senderAccessToken() {
        // The new OAuth client is limited to the send-messages scope; its id and secret come back
        // in the answer.
        Map<String, Object> client = (Map<String, Object>) call(HttpMethod.POST, "/api/irt-oauth-client", signIn(),
            Map.of("clientName", "sender" + suffix(), "scopes", List.of("send-messages"))).get("data");
        HttpHeaders headers = new HttpHeaders();
        headers.setBasicAuth((String) client.get("clientId"), (String) client.get("clientSecret"));
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // The client id and secret go in a Basic header for the client-credentials grant, and the
        // token is taken from the access_token field.
        return (String) http.postForObject("/oauth/token", new HttpEntity<>("grant_type=client_credentials", headers), Map.class).get("access_token");
    }

    /** Starts a scenario preparation that adds the log module to the agent's integration object, with the agent's model loaded; answers its request id. */
    private String logModulePreparation(Agent agent, String integrationObjectId) {
        AddProModuleRequest request = new AddProModuleRequest();
        request.setAgentId(agent.getId());
        request.setIntegrationObjectId(integrationObjectId);
        request.setModuleType(IntegrationConstants.ModuleType.SAP_LOG_MODULE);
        ScenarioPreparationRequest preparation = new ScenarioPreparationRequest();
        preparation.getRequests().add(request);
        // A fresh random id names the preparation; the later preparation steps and the update
        // route use this id.
        String requestId = UUID.randomUUID().toString();
        piScenarioPreparationService.createScenarioPreparationResultEntry(requestId, ORGANIZATION, "superUser", true, preparation);
        // The agent model is loaded before returning, so callers can continue directly with the
        // later preparation steps or the update route.
        piScenarioPreparationService.initializeAgentModel(requestId, ORGANIZATION, false);
        return requestId;
    }

    /**
     * Returns the message-monitoring log data of a message as text. It builds the message key in
     * the same form as the alert in messagesAreLookedUpResentAndCancelled, so callers can search
     * it with contains.
     */
    private String monitoringLogs(Agent agent, String messageId, String token) {
        return call(HttpMethod.POST, "/api/adapter-framework-data/message-monitoring-logs", token,
            Map.of("agentId", agent.getId(), "messageKey", messageId + "\\OUTBOUND\\0\\EO\\0\\")).get("data").toString();
    }

    /** A message sent to PI's XI sender servlet the way irt sends test messages. */
    private SendMessageResult send(Agent agent, MessageHeaderID header, ProcessingType processingType) throws Exception {
        CommunicationChannelID channel = new CommunicationChannelID();
        channel.setPartyID("");
        channel.setComponentID("BS_SENDER");
        // Every test message goes through the XI_SENDER channel of BS_SENDER, with an empty party.
        channel.setChannelID("XI_SENDER");
        SendMessageResult result = proMessageSender.sendMessage(agent, channel, header, processingType, "<Order><Id>1</Id></Order>".getBytes());
        // Only the HTTP status is checked here; routing failures show later in PI's monitoring,
        // not in this status.
        assertThat(result.getStatusCode()).isEqualTo(200);
        return result;
    }

    /** A PRO message alert of the agent carrying the message's key, as alert handling stores it. */
    private String alert(Agent agent, String messageKey, String qualityOfService) {
        Alert alert = new Alert();
        alert.setOrganizationId(ORGANIZATION);
        alert.setAlertType(AlertType.PRO_MESSAGE_ALERT);
        alert.setAlertTime(new java.util.Date());
        alert.setCreationDate(new java.util.Date());
        // Agent and system ids go into the deserialized additional data, which is serialized
        // before the insert so the stored alert carries them.
        alert.getDeserializedAdditionalData().setAgentId(agent.getId());
        alert.getDeserializedAdditionalData().setSystemId(agent.getSystemId());
        alert.serializeAdditionalData();
        alertMapper.insert(alert);
        ProAlertMetadata metadata = new ProAlertMetadata();
        metadata.setOrganizationId(ORGANIZATION);
        // The metadata row refers to the alert by the id read after the alert's insert and carries
        // the message key and quality of service.
        metadata.setAlertId(alert.getId());
        metadata.setAlertType(AlertType.PRO_MESSAGE_ALERT);
        ProAlertMetadata.MessageMetadata messageMetadata = new ProAlertMetadata.MessageMetadata();
        messageMetadata.setMessageKey(messageKey);
        messageMetadata.setQualityOfService(qualityOfService);
        metadata.setMessageMetadata(messageMetadata);
        proAlertMetadataMapper.insert(metadata);
        return alert.getId();
    }

    /**
     * The first six characters of a UUID string come before its first hyphen (at index 8), so the
     * suffix is always six uppercase hex characters.
     */
    private static String suffix() {
        return UUID.randomUUID().toString().substring(0, 6).toUpperCase();
    }

    /**
     * Sender party, receiver party and receiver component are empty, so only the interface name
     * differs between the headers these tests use.
     */
    private static MessageHeaderID header(String interfaceName) {
        return MessageHeaderID.builder().senderPartyID("").senderComponentID("BS_SENDER").interfaceName(interfaceName)
            .interfaceNamespace("urn:orders").receiverPartyID("").receiverComponentID("").build();
    }

    /** An ICO made on the stand-in through the directory's create operation. */
    private void createIco(Agent agent, MessageHeaderID header, String receiverComponent, String receiverInterface) throws Exception {
        // One component serves as both the receiver in the receiver rule and the receiver whose
        // interface rule names the inbound interface.
        CommunicationComponentID receiver = CommunicationComponentID.builder().partyID("").componentID(receiverComponent).build();
        IntegratedConfiguration ico = new IntegratedConfiguration();
        ico.setIntegratedConfigurationID(header);
        Receivers receivers = new Receivers();
        IntegratedConfigurationReceiverRule rule = new IntegratedConfigurationReceiverRule();
        // The ICO gets one receiver rule with one receiver and one receiver-interface rule with
        // one interface, both in urn:orders.
        rule.getReceiver().add(receiver);
        receivers.getReceiverRule().add(rule);
        ico.setReceivers(receivers);
        ReceiverInterfaces receiverInterfaces = new ReceiverInterfaces();
        receiverInterfaces.setReceiver(receiver);
        IntegratedConfigurationReceiverInterfaceRule interfaceRule = new IntegratedConfigurationReceiverInterfaceRule();
        interfaceRule.getInterface().add(DesignObjectID.builder().name(receiverInterface).namespace("urn:orders").build());
        receiverInterfaces.getReceiverInterfaceRule().add(interfaceRule);
        ico.getReceiverInterfaces().add(receiverInterfaces);
        // The ICO is written through the agent's connection properties, so it lands on the PI
        // system that agent points to.
        integratedConfigurationClient.saveOrUpdate(ConnectionPropertiesUtils.extractConnectionPropertiesFromAgent(agent), List.of(ico), null, true);
    }

    /** The integration object of an ICO as synchronisation stores it (exactly once). */
    private IntegrationObject integrationObject(Agent agent, MessageHeaderID header) {
        // No sender channel is given for ICOs made through createIco.
        return integrationObject(agent, header, null);
    }

    /** A PI integration object of the given type and id (exactly once), its data filled by the caller. */
    private void proObject(Agent agent, String id, MessageHeaderID header, IntegrationObjectType type,
                           Consumer<ProIntegrationObjectData.AdditionalData> data) {
        ProIntegrationObjectData objectData = new ProIntegrationObjectData();
        objectData.setHeader(header);
        // Every object is marked exactly once, both in its short name and in the scenario
        // processing type.
        objectData.setProcessingTypeShortName(ProcessingType.EXACTLY_ONCE.getShortName());
        ProIntegrationObjectData.AdditionalData additionalData = new ProIntegrationObjectData.AdditionalData();
        additionalData.setScenarioProcessingType(ProcessingType.EXACTLY_ONCE);
        additionalData.setWildcard(false);
        // The caller's consumer runs after the defaults, so it can override the wildcard flag or
        // add wildcard and agreement links.
        data.accept(additionalData);
        objectData.setAdditionalData(ProIntegrationObjectData.serializeAdditionalData(additionalData));
        proIntegrationObjectDataMapper.insert(objectData);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setId(id);
        integrationObject.setOrganizationId(agent.getOrganizationId());
        integrationObject.setAgentId(agent.getId());
        // The object data row is inserted first because the integration object refers to it by its
        // id.
        integrationObject.setProObjectDataId(objectData.getId());
        integrationObject.setObjectType(type);
        integrationObject.setTitle(ProIntegrationObjectData.getStringifiedHeader(header));
        // Title and hash both come from the header, so an object made here matches one
        // synchronised from the same header.
        integrationObject.setHash(ProIntegrationObjectData.buildHash(header));
        integrationObjectDao.insert(integrationObject, false);
    }

    private IntegrationObject integrationObject(Agent agent, MessageHeaderID header, ChannelInfo senderChannel) {
        // Delegates to PiStandIn.integrationObject with a null argument and an empty set, adding
        // only the sender channel.
        return PiStandIn.integrationObject(proIntegrationObjectDataMapper, integrationObjectDao, agent, header, null, senderChannel, Set.of());
    }

    // J47: the times of a message's versions

    @Autowired
    private AdapterFrameworkDataBrowserService adapterFrameworkDataBrowserService;

    /** J47: a message version's time shown in 12-hour form with PM is read as an afternoon time. */
    @Test
    void j47MessageVersionTimeMarkedPmIsReadAsAfternoon() {
        Agent agent = PiStandIn.agent(agentDao, "PIV" + suffix());
        // With the agent's timezone set to UTC, the parsed time can be compared with an instant
        // given in UTC.
        agent.getDeserializedAdditionalData().setTimezone("UTC");
        // getDateValue is not public, so it is called by reflection. "03:30:00 PM" must come out
        // as 15:30, not 03:30.
        Date startTime = ReflectionTestUtils.invokeMethod(adapterFrameworkDataBrowserService, "getDateValue", agent, "01/15/2024 03:30:00 PM");
        assertThat(startTime).isEqualTo(Date.from(Instant.parse("2024-01-15T15:30:00Z")));
    }

    /** J47: a message with more versions than the table's first page shows gets the later ones by scrolling, in the same signed-in session. */
    @Test
    void j47VersionsPastTheFirstPageOfTheTableAreRead() throws Exception {
        // Port 0 lets the OS choose a free port on the loopback address; the agent is pointed at
        // it below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean get = "GET".equals(exchange.getRequestMethod());
            // GET requests need only an Authorization header. Any other request also needs the
            // session=1 cookie set by an earlier response. String.valueOf turns a missing cookie
            // into "null", which does not match.
            boolean signedIn = exchange.getRequestHeaders().containsKey("Authorization")
                && (get || String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("session=1"));
            // A GET answers version 0 and any other request version 1; "%1$d" reuses the first
            // argument, so a POST gets a span whose id and text both end in 1.
            byte[] page = String.format("<span id=\"TableView.InputVersion.%d\">%1$d</span>", get ? 0 : 1).getBytes();
            // Every response sets the session cookie, so a follow-up request that keeps cookies is
            // accepted.
            exchange.getResponseHeaders().add("Set-Cookie", "session=1");
            // A refused request gets 401 with length -1, which tells HttpServer there is no
            // response body.
            exchange.sendResponseHeaders(signedIn ? 200 : 401, signedIn ? page.length : -1);
            exchange.getResponseBody().write(signedIn ? page : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            Agent agent = PiStandIn.agent(agentDao, "PIS" + suffix());
            agent.setPort(server.getAddress().getPort());
            // The new port is saved, so the service connects to the local server.
            agentDao.update(agent, false);
            GetMessageVersionsRequest request = new GetMessageVersionsRequest();
            request.setAgentId(agent.getId());
            request.setMessageKey("m1");
            // Exactly "0" then "1" proves the first page came from the GET and the second from a
            // later request that carried the session cookie; without the cookie that request would
            // get 401.
            assertThat(adapterFrameworkDataBrowserService.getMessageVersions(request, ORGANIZATION)).extracting(MessageVersion::getVersion)
                .containsExactly("0", "1");
        } finally {
            // The server is stopped in finally so its port is released even when the assertion
            // fails.
            server.stop(0);
        }
    }
}
