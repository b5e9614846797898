/*
 * Integration tests for consumers, alert rules, alerts and external integrations. They run against
 * the CloudStandInSupport server and a JDK HttpServer webhook, started before each test on a free
 * local port. Helpers insert consumers through the mapper, create an HTTP integration pointing at
 * the webhook, deploy an iFlow whose script always throws, and queue a consumer poll, then search
 * alerts until the expected ones are fully handled. Tests mostly use REST calls with a signed-in
 * token, and in places call services and mappers directly to do what scheduled jobs do past their
 * licence checks. Each body the webhook receives goes into hooked, which tests count to see how
 * many notifications went out.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.enumeration.BlobStoreEntryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.supporttool.Alert;
import com.garravan.irt.common.model.supporttool.AlertType;
import com.garravan.irt.common.model.supporttool.Consumer;
import com.garravan.irt.common.model.supporttool.ConsumerType;
import com.garravan.irt.common.model.supporttool.Reprocess;
import com.garravan.irt.dao.AlertMapper;
import com.garravan.irt.dao.BlobStoreEntryMapper;
import com.garravan.irt.dao.ConsumerMapper;
import com.garravan.irt.dao.ReprocessMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.monitoring.alert.request.PollAlertsByConsumerRequest;
import com.garravan.irt.service.CpiSupportToolService;
import com.garravan.irt.service.LicenseService;
import com.garravan.irt.service.supporttool.AlertService;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J42 consumers and rules, J43 alerts, J44 external integrations: alerts of failed cloud messages sent to a webhook on this machine. */
@SuppressWarnings("unchecked")
class AlertJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private ConsumerMapper consumerMapper;

    @Autowired
    private ProducerTemplate producerTemplate;

    @Autowired
    private LicenseService licenseService;

    @Autowired
    private ReprocessMapper reprocessMapper;

    @Autowired
    private AlertMapper alertMapper;

    @Autowired
    private AlertService alertService;

    @Autowired
    private BlobStoreEntryMapper blobStoreEntryMapper;

    @Autowired
    private CpiSupportToolService cpiSupportToolService;

    @Autowired
    private TrackedObjectsSynchronizationService synchronizationService;

    @Autowired
    private CamelContext camelContext;

    /** Bodies posted to the webhook. */
    private final List<String> hooked = new CopyOnWriteArrayList<>();

    private HttpServer webhook;

    @BeforeEach
    void startWebhook() throws IOException {
        // Port 0 picks a free port and backlog 0 takes the system default; with no executor set,
        // requests are handled on the server's own thread.
        webhook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        webhook.createContext("/hook", exchange -> {
            hooked.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends no response body; close ends the exchange.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        webhook.start();
    }

    @AfterEach
    void stopWebhook() {
        // Delay 0 stops the server at once without waiting for open exchanges.
        webhook.stop(0);
    }

    private String webhookUrl() {
        // Reads the port actually bound, since it was only chosen at start.
        return "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook";
    }

    /** Consumer creation is licence-checked: the consumer goes in through the mapper. */
    private Consumer insertConsumer(Agent agent, String name, String condition) {
        Consumer consumer = new Consumer();
        consumer.setOrganizationId(ORGANIZATION);
        consumer.setName(name);
        consumer.setAgentId(agent.getId());
        consumer.setConsumerType(ConsumerType.POLLING_CONSUMER);
        consumer.setCreationDate(new Date());
        consumer.setCreatedBy("superUser");
        // The condition may be null, as the J42 test passes, and is then set by a later update.
        consumer.getDeserializedAdditionalData().setCondition(condition);
        consumer.serializeAdditionalData();
        consumerMapper.insert(consumer);
        return consumer;
    }

    private String createWebhookIntegration(String token, String name) {
        // The POST result isn't read; the GET below finds the new integration by name and returns
        // its id, so names must be unique among stored integrations or findFirst may return
        // another one.
        call(HttpMethod.POST, "/api/external-integration", token, Map.of("name", name, "integrationType", "HTTP",
            "additionalData", "{\"url\":\"" + webhookUrl() + "\",\"basicAuth\":true,\"username\":\"hook\",\"password\":\"hookpw\"}"));
        return ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/external-integration/http", token, null).get("data")).stream()
            .filter(integration -> name.equals(integration.get("name"))).findFirst().orElseThrow().get("id").toString();
    }

    /**
     * An iFlow with an HTTPS sender whose one step, a script, saves the message (body and headers)
     * as the log attachment IRTSAVE and throws: every message to it fails and can be sent again.
     */
    private static void deployFailingIFlow(String iFlowId, String urlPath) throws IOException {
        // BPMN model of the iFlow: one HTTPS sender on urlPath, then start event, the fail.groovy
        // script step and an end event.
        String iflw = "<bpmn2:definitions xmlns:bpmn2=\"http://www.omg.org/spec/BPMN/20100524/MODEL\" xmlns:ifl=\"http:///com.sap.ifl.model/Ifl.xsd\" id=\"D\">"
            + "<bpmn2:collaboration id=\"C\"><bpmn2:extensionElements><ifl:property><key>namespaceMapping</key><value/></ifl:property></bpmn2:extensionElements><bpmn2:participant id=\"P\" ifl:type=\"EndpointSender\" name=\"Sender\"/>"
            + "<bpmn2:messageFlow id=\"M\" name=\"HTTPS\" sourceRef=\"P\" targetRef=\"S\"><bpmn2:extensionElements>"
            + "<ifl:property><key>ComponentType</key><value>HTTPS</value></ifl:property><ifl:property><key>urlPath</key><value>" + urlPath
            + "</value></ifl:property></bpmn2:extensionElements></bpmn2:messageFlow></bpmn2:collaboration><bpmn2:process id=\"Process_1\">"
            + "<bpmn2:startEvent id=\"S\"><bpmn2:messageEventDefinition/></bpmn2:startEvent><bpmn2:callActivity id=\"Fail\"><bpmn2:extensionElements>"
            + "<ifl:property><key>activityType</key><value>Script</value></ifl:property><ifl:property><key>script</key><value>fail.groovy</value></ifl:property>"
            + "</bpmn2:extensionElements></bpmn2:callActivity><bpmn2:endEvent id=\"E\"/><bpmn2:sequenceFlow id=\"F1\" sourceRef=\"S\" targetRef=\"Fail\"/>"
            + "<bpmn2:sequenceFlow id=\"F2\" sourceRef=\"Fail\" targetRef=\"E\"/></bpmn2:process></bpmn2:definitions>";
        ByteArrayOutputStream bundle = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bundle)) {
            // Each putNextEntry closes the entry before it, so the model and then the script are
            // written as two separate entries.
            zip.putNextEntry(new ZipEntry("src/main/resources/scenarioflows/integrationflow/" + iFlowId + ".iflw"));
            zip.write(iflw.getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("src/main/resources/script/fail.groovy"));
            // The script writes the body as Base64 and each header as a string into JSON, attaches
            // it as IRTSAVE, then throws, so every message ends failed with the text Order
            // rejected.
            zip.write(("def processData(message) { def saved = [body: message.getBody(String).bytes.encodeBase64().toString()]\n"
                + "message.getHeaders().each { name, value -> saved[name] = String.valueOf(value) }\n"
                + "messageLogFactory.getMessageLog(message).addAttachmentAsString('IRTSAVE', groovy.json.JsonOutput.toJson(saved), 'application/json')\n"
                + "throw new IllegalStateException('Order rejected') }").getBytes(StandardCharsets.UTF_8));
        }
        // The package is posted first because the artifact below names J43Package; the artifact
        // carries the zip in Base64 and is then deployed as version active.
        CloudStandInSupport.call("POST", "/api/v1/IntegrationPackages", "{\"Id\":\"J43Package\",\"Name\":\"J43Package\"}");
        CloudStandInSupport.call("POST", "/api/v1/IntegrationDesigntimeArtifacts", "{\"Id\":\"" + iFlowId + "\",\"Name\":\"" + iFlowId
            + "\",\"PackageId\":\"J43Package\",\"ArtifactContent\":\"" + Base64.getEncoder().encodeToString(bundle.toByteArray()) + "\"}");
        CloudStandInSupport.call("POST", "/api/v1/DeployIntegrationDesigntimeArtifact?Id='" + iFlowId + "'&Version='active'", "");
    }

    /**
     * What the scheduled alert handling queues after its licence checks: a poll of the consumer;
     * waits until the consumer has that many alerts, all handled to the end (notifications sent or not).
     */
    private List<Map<String, Object>> handleAlerts(Agent agent, Consumer consumer, String token, int count) throws InterruptedException {
        // transferExchange=true carries the whole exchange through the Hazelcast queue; the
        // request names the agent and the consumer to poll.
        producerTemplate.sendBody("hazelcast-seda:monitoring/alert/lookupAndProcessAlertsForConsumer?transferExchange=true",
            new PollAlertsByConsumerRequest(agent, consumer));
        // Search by consumer, up to 10 alerts on the page.
        Map<String, Object> search = Map.of("consumerId", consumer.getId(), "alertFilterRequest", Map.of("countOfObjectsOnPage", 10));
        List<Map<String, Object>> alerts = List.of();
        // Polls every 200 ms, at most 100 times, about 20 seconds, while the count differs or any
        // alert is still NOTIFICATIONS_WILL_BE_SENT; with count 0 the empty start list already
        // matches and no search runs.
        for (int i = 0; i < 100 && (alerts.size() != count || alerts.stream().anyMatch(alert -> "NOTIFICATIONS_WILL_BE_SENT".equals(alert.get("notificationsStatus")))); i++) {
            Thread.sleep(200);
            alerts = (List<Map<String, Object>>) ((Map<String, Object>) call(HttpMethod.POST, "/api/alert/search", token, search).get("data")).get("alerts");
        }
        // Fails here if the wait ran out before the count was reached.
        assertThat(alerts).hasSize(count);
        return alerts;
    }

    @Test
    void j42ConsumersAndRulesAreKeptAndTestedAgainstTheCloudSystemAndTheWebhook() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J42");
        Consumer consumer = insertConsumer(agent, "J42 consumer", null);
        String token = signIn();

        // Renames the consumer and sets its condition; the GET reads both back, the condition from
        // the stored additionalData.
        call(HttpMethod.PUT, "/api/consumer", token, Map.of("id", consumer.getId(), "consumerName", "J42 failures", "condition", "Status eq 'FAILED'"));
        assertThat((Map<String, Object>) call(HttpMethod.GET, "/api/consumer/" + consumer.getId(), token, null).get("data"))
            .containsEntry("name", "J42 failures").extractingByKey("additionalData").asString().contains("Status eq 'FAILED'");
        call(HttpMethod.POST, "/api/consumer/test-condition", token, Map.of("agentId", agent.getId(), "condition", "Status eq 'FAILED'"));
        // An incomplete condition must not get a 2xx status; exchange is used so the failure comes
        // back as a response.
        assertThat(exchange(HttpMethod.POST, "/api/consumer/test-condition", token,
            Map.of("agentId", agent.getId(), "condition", "Status eq"), Map.class).getStatusCode().is2xxSuccessful()).isFalse();

        Map<String, Object> examples = (Map<String, Object>) call(HttpMethod.GET, "/api/rule/test-xml-examples/CPI", token, null).get("data");
        // The subject's ${/alert/agentSystemId} placeholder must be filled in: the result starts
        // with Alert and has more after it.
        Map<String, Object> tried = (Map<String, Object>) call(HttpMethod.POST, "/api/rule/test-rule-message", token, Map.of("consumerId", consumer.getId(),
            "xpath", "/*", "subject", "Alert ${/alert/agentSystemId}", "message", "m", "testXml", examples.get("CPI_MESSAGE_ALERT"))).get("data");
        assertThat(tried).containsEntry("status", true).extractingByKey("subject").asString().startsWith("Alert ").isNotEqualTo("Alert ");

        String hook = createWebhookIntegration(token, "J42 hook");
        // BASE64_STRING is the webhook attachment type; the example XML goes along as the rule's
        // test input.
        Map<String, Object> rule = (Map<String, Object>) call(HttpMethod.POST, "/api/rule", token, Map.of("consumerId", consumer.getId(), "xpath", "/*",
            "subject", "J42 rule", "message", "m", "externalIntegrationIds", List.of(hook),
            "additionalData", "{\"webHookAttachmentType\":\"BASE64_STRING\"}", "testXml", examples.get("CPI_MESSAGE_ALERT"))).get("data");
        assertThat((List<Map<String, Object>>) call(HttpMethod.GET, "/api/rule/consumer-id/" + consumer.getId(), token, null).get("data"))
            .singleElement().satisfies(stored -> assertThat(stored).containsEntry("subject", "J42 rule"));
        // Tests the HTTPS integration with the stored rule's id and a message holding a
        // placeholder, which the webhook must receive filled in as Look at SYS.
        List<Map<String, Object>> results = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/rule/test-https-integration", token,
            Map.of("id", rule.get("id"), "consumerId", consumer.getId(), "xpath", "/*", "subject", "J42 rule", "message", "Look at ${/alert/agentSystemId}",
                "externalIntegrationIds", List.of(hook), "additionalData", "{\"webHookAttachmentType\":\"BASE64_STRING\"}",
                "testXml", examples.get("CPI_MESSAGE_ALERT"))).get("data");
        assertThat(results).singleElement().satisfies(result -> assertThat(result).containsEntry("status", "SUCCESS"));
        assertThat(hooked).singleElement().asString().contains("\"notificationMessage\" : \"Look at SYS\"");

        call(HttpMethod.DELETE, "/api/rule/" + rule.get("id"), token, null);
        call(HttpMethod.DELETE, "/api/consumer/" + consumer.getId(), token, null);
        // exchange is used because the deleted consumer comes back with a body whose data is null.
        assertThat(exchange(HttpMethod.GET, "/api/consumer/" + consumer.getId(), token, null, Map.class).getBody().get("data")).isNull();
    }

    /** J42: a rule id the organisation doesn't hold (e.g. of a deleted rule) is reported as not found. */
    @Test
    void j42UnknownRuleIsReportedAsNotFound() {
        // A random UUID, so no stored rule holds it.
        String ruleId = UUID.randomUUID().toString();
        assertThat(exchange(HttpMethod.GET, "/api/rule/" + ruleId, signIn(), null, Map.class).getBody())
            .containsEntry("errorType", "ApplicationException").containsEntry("message", "Cannot find rule with id " + ruleId);
    }

    @Test
    void j44ExternalIntegrationsKeepTheirPasswordsSecured() {
        String token = signIn();
        String id = createWebhookIntegration(token, "J44 hook");
        // The password is sent as the literal SECURED; the stored data must keep SECURED and never
        // show hookpw, while name and url change.
        call(HttpMethod.PUT, "/api/external-integration/" + id, token, Map.of("name", "J44 hook 2", "integrationType", "HTTP",
            "additionalData", "{\"url\":\"" + webhookUrl() + "2\",\"basicAuth\":true,\"username\":\"hook\",\"password\":\"SECURED\"}"));

        Map<String, Object> stored = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/external-integration", token, null).get("data"))
            .stream().filter(integration -> id.equals(integration.get("id"))).findFirst().orElseThrow();
        assertThat(stored).containsEntry("name", "J44 hook 2");
        assertThat(stored.get("additionalData").toString()).contains(webhookUrl() + "2", "SECURED").doesNotContain("hookpw");

        call(HttpMethod.DELETE, "/api/external-integration/" + id, token, null);
        // After deletion the id appears nowhere in the listed data.
        assertThat(call(HttpMethod.GET, "/api/external-integration", token, null).get("data").toString()).doesNotContain(id);
    }

    @Test
    void j43AlertsOfFailedMessagesAreStoredSearchedNotifiedAndCleaned() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J43");
        deployFailingIFlow("J43_Broken", "/j43/broken");
        // The message fails before any consumer exists; status 500 shows the script threw.
        assertThat(CloudStandInSupport.send("/j43/broken", "<order/>", Map.of()).statusCode()).isEqualTo(500);
        Consumer consumer = insertConsumer(agent, "J43 consumer", "Status eq 'FAILED' and IntegrationFlowName eq 'J43_Broken'");
        String token = signIn();
        String hook = createWebhookIntegration(token, "J43 hook");
        call(HttpMethod.POST, "/api/rule", token, Map.of("consumerId", consumer.getId(), "xpath", "/*", "criticality", 2,
            "subject", "J43 failed", "message", "Failed message", "externalIntegrationIds", List.of(hook),
            "additionalData", "{\"webHookAttachmentType\":\"BASE64_STRING\"}"));

        // the scheduled handling refuses at its licence check; behind it, it queues a poll request per consumer
        assertThatThrownBy(() -> licenseService.validateNumberOfSystemsForMonitoring(ORGANIZATION, false)).isInstanceOf(LicenseException.class);
        // Exactly one alert is awaited; its id is used by every step below.
        String alertId = handleAlerts(agent, consumer, token, 1).get(0).get("id").toString();
        // One webhook call for the rule, carrying the subject and the script's error text.
        assertThat(hooked).singleElement().asString().contains("J43 failed", "Order rejected");

        call(HttpMethod.PUT, "/api/alert/status", token, Map.of("alertIds", List.of(alertId), "alertStatus", "DONE"));
        Map<String, Object> alert = (Map<String, Object>) call(HttpMethod.GET, "/api/alert/" + alertId, token, null).get("data");
        assertThat(alert).containsEntry("status", "DONE");
        assertThat(alert.get("alertMetadataInXmlFormat").toString()).contains("J43_Broken");

        // Sending by hand adds a second webhook body, so hooked grows from 1 to 2.
        call(HttpMethod.POST, "/api/alert/send-notifications-manually", token, List.of(alertId));
        assertThat(hooked).hasSize(2);

        // the alerts cleaner, behind its licence check, removes the alerts older than their lifetime (90 days unless set)
        Alert aged = alertMapper.getById(alertId);
        // Alert time moved 91 days back so the 90-day cut-off below selects it; the call returns
        // 1, the one alert removed.
        aged.setAlertTime(DateUtils.addDays(new Date(), -91));
        alertMapper.update(aged);
        assertThat(alertService.removeAlertsOlderThan(DateUtils.addDays(new Date(), -90), ORGANIZATION)).isEqualTo(1);
        assertThat(alertMapper.getById(alertId)).isNull();
    }

    /**
     * J43 support tool: a failed message whose log holds its saved copy (IRTSAVE) gets an alert that
     * can be sent again; the scheduled reprocessing (from just behind its licence check) resends it
     * to the iFlow's sender address, found in the iFlow's tracked object; the alert of the resent
     * message, failing again (its notification muted as similar), is resent by hand. The cloud
     * stand-in logs each resent message under the first alert's correlation id.
     */
    @Test
    void j43ReprocessingAndResendSendTheSavedMessageAgain() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J43R");
        deployFailingIFlow("J43_Resend", "/j43/resend");
        // The OrderNumber header 7 goes into the saved copy, so the resent message carries it
        // again, as the last check reads from its custom header properties.
        assertThat(CloudStandInSupport.send("/j43/resend", "<order>7</order>", Map.of("OrderNumber", "7")).statusCode()).isEqualTo(500);
        CttSynchronizationRequest synchronization = CttSynchronizationRequest.createRequestForCpiIflows();
        CpiTrackedObjectsSynchronizationFilter filter = new CpiTrackedObjectsSynchronizationFilter();
        // The filter limits the synchronisation to this iFlow and its package.
        filter.addTrackedObjectName("J43_Resend", TrackedObjectType.CPI_IFLOW);
        filter.addTrackedObjectName("J43Package", TrackedObjectType.PACKAGE);
        synchronization.setTrackedObjectsSynchronizationFilter(filter);
        CttSynchronizationSupport.synchronize(synchronizationService, camelContext, agent, synchronization);
        Consumer consumer = insertConsumer(agent, "J43 resend consumer", "Status eq 'FAILED' and IntegrationFlowName eq 'J43_Resend'");
        String token = signIn();
        // notifications of similar alerts muted for an hour: the alert of the resent message notifies no one but can be resent
        call(HttpMethod.POST, "/api/rule", token, Map.of("consumerId", consumer.getId(), "xpath", "/*", "subject", "J43 resend",
            "message", "m", "action", "REPROCESS", "maxReprocessRetries", 2, "muteSimilarNotificationsPeriod", 60,
            "externalIntegrationIds", List.of(createWebhookIntegration(token, "J43 resend hook")), "additionalData", "{\"webHookAttachmentType\":\"BASE64_STRING\"}"));

        Map<String, Object> first = handleAlerts(agent, consumer, token, 1).get(0);
        // CAN_BE_SENT_AGAIN shows the IRTSAVE copy was found for the failed message.
        assertThat(first).containsEntry("reprocessingState", "CAN_BE_SENT_AGAIN");
        // what the reprocessing job does behind its licence check: each reprocess entry of the agent
        for (Reprocess reprocess : reprocessMapper.selectByOrganizationId(ORGANIZATION)) {
            if (agent.getId().equals(reprocess.getDeserializedAdditionalData().getAgentId())) {
                cpiSupportToolService.reprocessMessage(agent, reprocess);
            }
        }
        // The entry tied to the first alert by correlation id has one retry after the resend,
        // under the rule's limit of 2.
        assertThat(reprocessMapper.selectByOrganizationId(ORGANIZATION)).filteredOn(reprocess -> first.get("id").equals(reprocess.getCorrelationId()))
            .singleElement().satisfies(reprocess -> assertThat(reprocess.getRetries()).isEqualTo(1));

        // The reprocessed message fails again, so the next poll must yield two alerts.
        List<Map<String, Object>> alerts = handleAlerts(agent, consumer, token, 2);
        // The second alert is whichever one has an id other than the first's.
        Map<String, Object> second = alerts.stream().filter(alert -> !first.get("id").equals(alert.get("id"))).findFirst().orElseThrow();
        assertThat(second).containsEntry("correlationId", first.get("id")).containsEntry("reprocessingState", "CAN_BE_SENT_AGAIN")
            .containsEntry("notificationsStatus", "NOTIFICATIONS_SHOULD_NOT_BE_SENT");
        // Still one webhook body: the second alert's notification was muted within the 60-minute
        // period.
        assertThat(hooked).hasSize(1);
        // Resends the second alert by hand; the result keeps the first alert's id as its
        // correlation id.
        Map<String, Object> resent = (Map<String, Object>) call(HttpMethod.POST, "/api/alert/" + second.get("id") + "/resend-cpi-message", token, null).get("data");
        assertThat(resent).containsEntry("correlationId", first.get("id"));

        // Logs filtered by that correlation id: the reprocessed and the resent message, one
        // MessageGuid each.
        String logs = CloudStandInSupport.call("GET", "/api/v1/MessageProcessingLogs?$format=json&$filter=CorrelationId%20eq%20'" + first.get("id") + "'", "").body();
        assertThat(logs).contains(resent.get("messageProcessingLogId").toString(), "J43_Resend");
        assertThat(StringUtils.countMatches(logs, "\"MessageGuid\"")).as("the reprocessed and the resent message").isEqualTo(2);
        assertThat(CloudStandInSupport.call("GET", "/api/v1/MessageProcessingLogs('" + resent.get("messageProcessingLogId")
            + "')/CustomHeaderProperties?$format=json", "").body()).contains("\"7\"");
        // Both alerts are marked WAS_SENT_AGAIN once their messages went out again.
        for (Map<String, Object> alert : List.of(first, second)) {
            assertThat((Map<String, Object>) call(HttpMethod.GET, "/api/alert/" + alert.get("id"), token, null).get("data"))
                .containsEntry("reprocessingState", "WAS_SENT_AGAIN");
        }
    }

    // ---- J43 alert attachments

    /** J43: an alert's attachment is read through its alert only; another alert of the organisation doesn't give it. */
    @Test
    void j43AttachmentIsReadOnlyThroughItsOwnAlert() {
        BlobStoreEntry attachment = new BlobStoreEntry();
        attachment.setOrganizationId(ORGANIZATION);
        attachment.setEntryType(BlobStoreEntryType.ALERT_ATTACHMENT);
        attachment.setPayload("<order>J43</order>".getBytes(StandardCharsets.UTF_8));
        attachment.serializeAdditionalData();
        blobStoreEntryMapper.insert(attachment);
        // Two alerts of the same organisation; only the first is linked to the attachment below.
        String[] alertIds = new String[2];
        for (int i = 0; i < 2; i++) {
            Alert alert = new Alert();
            alert.setOrganizationId(ORGANIZATION);
            alert.setAlertType(AlertType.CPI_MESSAGE_ALERT);
            alert.setAlertTime(new Date());
            alertMapper.insert(alert);
            alertIds[i] = alert.getId();
        }
        alertMapper.addLinkBetweenAlertAndAttachment(alertIds[0], attachment.getId());

        // The linked alert gets the attachment, and its payload reads back unchanged.
        assertThat(alertService.getAlertAttachmentWithoutPayloadById(alertIds[0], attachment.getId()).getStringifiedPayload()).isEqualTo("<order>J43</order>");
        // The unlinked alert gets IllegalArgumentException naming its own id, though both alerts
        // belong to the organisation.
        assertThatThrownBy(() -> alertService.getAlertAttachmentWithoutPayloadById(alertIds[1], attachment.getId()))
            .isInstanceOf(IllegalArgumentException.class).hasMessage("Attachment for Alert with id " + alertIds[1] + " wasn't found!");
    }

    // --- J43: error hash of an alert whose saved copy (IRTSAVE) names the cause ---

    /**
     * J43: two messages of one iFlow fail at the same step with the same error, but their saved
     * copies (IRTSAVE) carry different Cause fields; each alert takes its cause as error, so their
     * error hashes differ too.
     */
    @Test
    void j43ErrorHashFollowsTheCauseOfTheSavedCopy() throws Exception {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J43C");
        deployFailingIFlow("J43_Cause", "/j43/cause");
        // Two failed messages that differ only in the Cause header, which the script saves into
        // IRTSAVE.
        for (String cause : List.of("Credit limit exceeded", "Customer blocked")) {
            assertThat(CloudStandInSupport.send("/j43/cause", "<order/>", Map.of("Cause", cause)).statusCode()).isEqualTo(500);
        }
        Consumer consumer = insertConsumer(agent, "J43 cause consumer", "Status eq 'FAILED' and IntegrationFlowName eq 'J43_Cause'");
        String token = signIn();
        call(HttpMethod.POST, "/api/rule", token, Map.of("consumerId", consumer.getId(), "xpath", "/*", "subject", "J43 cause",
            "message", "m", "externalIntegrationIds", List.of(createWebhookIntegration(token, "J43 cause hook")),
            "additionalData", "{\"webHookAttachmentType\":\"BASE64_STRING\"}"));

        // Waits for both alerts, then reloads each through the mapper to read its error hash.
        List<Alert> alerts = handleAlerts(agent, consumer, token, 2).stream().map(alert -> alertMapper.getById(alert.get("id").toString())).toList();
        // Both hashes are set, and they differ from each other.
        assertThat(alerts).extracting(Alert::getErrorHash).doesNotContainNull().doesNotHaveDuplicates();
    }
}
