/*
 * Drives the landscape, composite landscape, comparison settings, mapping configuration,
 * monitoring and message statistics endpoints over HTTP and checks what they store and give back.
 * Fixtures are written directly: agents come from JobTestBase.insertAgent or
 * CloudStandInSupport.insertCpiAgent. iFlows come from the iFlow helper, which inserts a
 * CpiIntegrationObjectData row and then an IntegrationObject pointing at it by id. The monitoring
 * and statistics tests also deploy an iFlow and send a message through CloudStandInSupport. They
 * then start processing over HTTP and retry until the result shows, or call
 * MonitoredMessageService or MplStatisticsService directly. Agents from insertAgent get random
 * system ids, and landscape names reuse them, so tests stay apart in the shared database.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.IntegrationObjectType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.cpimessagestatistics.service.MplStatisticsService;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.CpiIntegrationObjectDataDao;
import com.garravan.irt.dao.daowrapper.IntegrationObjectDao;
import com.garravan.irt.monitoring.service.MonitoredMessageService;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * Jobs that rest on the persistence rules (entity ids, JSON columns, agent search, result maps)
 * through the whole service. Agents and integration objects are put in through the DAO wrappers,
 * behind the licence check that agent creation and synchronisation pass through.
 */
class PersistenceJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private IntegrationObjectDao integrationObjectDao;
    @Autowired
    private CpiIntegrationObjectDataDao cpiIntegrationObjectDataDao;
    /**
     * Called directly so that a statistics collection runs inside the test, on demand.
     */
    @Autowired
    private MplStatisticsService mplStatisticsService;
    /**
     * Called directly to read a monitored message's run steps and to run the cleanup.
     */
    @Autowired
    private MonitoredMessageService monitoredMessageService;

    /** J52: a landscape created with two ordinary (not secured) systems reads back with both. */
    @Test
    void landscapeIsCreatedAndReadBackWithItsSystems() {
        String token = signIn();
        Agent dev = insertAgent(agentDao, Platform.PRO);
        Agent prd = insertAgent(agentDao, Platform.PRO);
        // The new landscape's id comes back as a string in data, and its two items place the
        // agents at orderNum 1 and 2.
        String id = (String) call(HttpMethod.POST, "/api/landscape", token, Map.of("name", "L" + dev.getSystemId(), "platform", "PRO",
            "replacementStrategyParameters", List.of(),
            "landscapeItems", List.of(item(dev, "DEV", 1), item(prd, "PRD", 2)))).get("data");

        Map<String, Object> landscape = (Map<String, Object>) call(HttpMethod.GET, "/api/landscape/" + id, token, null).get("data");
        // containsExactly also checks order, so the items must come back as DEV then PRD, as they
        // were given.
        assertThat((List<Map<String, Object>>) landscape.get("landscapeItems")).extracting(item -> item.get("agentId"))
            .containsExactly(dev.getId(), prd.getId());
    }

    /** J52: of two binary landscapes linked DEV-QA -> QA-PRD, a link back from the second to the first closes a loop and is refused. */
    @Test
    void j52LinkThatClosesALoopOfBinaryLandscapesIsRefused() {
        String token = signIn();
        Agent dev = insertAgent(agentDao, Platform.PRO);
        Agent qa = insertAgent(agentDao, Platform.PRO);
        Agent prd = insertAgent(agentDao, Platform.PRO);
        // Both landscapes are binary: the first runs DEV to QA and the second QA to PRD, sharing
        // the qa agent.
        String first = (String) call(HttpMethod.POST, "/api/landscape", token, Map.of("name", "DQ" + dev.getSystemId(), "platform", "PRO", "binary", true,
            "replacementStrategyParameters", List.of(), "landscapeItems", List.of(item(dev, "DEV", 1), item(qa, "QA", 2)))).get("data");
        String second = (String) call(HttpMethod.POST, "/api/landscape", token, Map.of("name", "QP" + dev.getSystemId(), "platform", "PRO", "binary", true,
            "replacementStrategyParameters", List.of(), "landscapeItems", List.of(item(qa, "QA", 1), item(prd, "PRD", 2)))).get("data");
        // The link from the first landscape to the second is accepted, since call asserts 200.
        call(HttpMethod.POST, "/api/landscape/add-binary-landscape-links", token,
            List.of(Map.of("predecessorLandscapeId", first, "successorLandscapeId", second)));

        // Uses exchange rather than call because the refusal need not answer 200, and checks only
        // that the body carries the loop message.
        assertThat(exchange(HttpMethod.POST, "/api/landscape/add-binary-landscape-links", token,
            List.of(Map.of("predecessorLandscapeId", second, "successorLandscapeId", first)), String.class).getBody())
            .contains("A loop is identified in the binary landscapes chain");
    }

    /** J53: a CPI composite landscape of two binary landscapes is previewed and created. */
    @Test
    void compositeLandscapeIsPreviewedAndCreated() {
        String token = signIn();
        Agent dev = insertAgent(agentDao, Platform.CPI);
        Agent qa = insertAgent(agentDao, Platform.CPI);
        Agent prd = insertAgent(agentDao, Platform.CPI);
        // The two binary requests chain DEV to QA and QA to PRD through the shared qa agent, with
        // names prefixed by the random dev system id.
        List<Map<String, Object>> binaries = List.of(binary("DQ" + dev.getSystemId(), dev, "DEV", qa, "QA"),
            binary("QP" + dev.getSystemId(), qa, "QA", prd, "PRD"));
        // The same requests are sent first with previewMode true and then without it, to create
        // the composite.
        Map<String, Object> preview = (Map<String, Object>) call(HttpMethod.POST, "/api/composite-landscape", token,
            Map.of("platform", "CPI", "previewMode", true, "createBinaryLandscapeRequests", binaries)).get("data");
        Map<String, Object> created = (Map<String, Object>) call(HttpMethod.POST, "/api/composite-landscape", token,
            Map.of("platform", "CPI", "createBinaryLandscapeRequests", binaries)).get("data");

        // Both the preview and the created answer must describe a composite of two landscapes.
        for (Map<String, Object> answer : List.of(preview, created)) {
            assertThat((List<Map<String, Object>>) ((Map<String, Object>) answer.get("createdCompositeLandscape")).get("landscapes")).hasSize(2);
        }
        // Reads back only the created composite's id, to show that it was stored.
        String compositeId = (String) ((Map<String, Object>) created.get("createdCompositeLandscape")).get("id");
        assertThat(call(HttpMethod.GET, "/api/composite-landscape/" + compositeId, token, null).get("data")).isNotNull();
    }

    /** J53: the parameters report of a composite landscape is handed to a client that asks for CSV. */
    @Test
    void j53ParametersReportIsDownloadedAsCsv() {
        String token = signIn();
        Agent dev = insertAgent(agentDao, Platform.CPI);
        Agent qa = insertAgent(agentDao, Platform.CPI);
        Map<String, Object> created = (Map<String, Object>) call(HttpMethod.POST, "/api/composite-landscape", token,
            Map.of("platform", "CPI", "createBinaryLandscapeRequests", List.of(binary("R" + dev.getSystemId(), dev, "DEV", qa, "QA")))).get("data");
        // The extra argument sets Accept to text/csv in place of the client's default, and the
        // body must then start with the CSV header row.
        ResponseEntity<String> report = exchange(HttpMethod.POST, "/api/composite-landscape/parameters-report/download-report", token,
            Map.of("compositeLandscapeId", ((Map<String, Object>) created.get("createdCompositeLandscape")).get("id")), String.class,
            MediaType.parseMediaType("text/csv"));

        assertThat(report.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(report.getBody()).startsWith("Object Type;Package Name;");
    }

    /** J15: of two comparison configurations one is deleted; the other is still listed, read by id and put in the report. */
    @Test
    void comparisonSettingsAreListedReadAndReported() {
        String token = signIn();
        // A random title keeps this test's configurations apart from others in the shared
        // database.
        String title = "Orders " + UUID.randomUUID();
        Map<String, String> titles = Map.of("Order", title, "Invoice", "Invoices of " + title);
        // Creates two configurations, one per message: Order titled title, and Invoice titled
        // "Invoices of" followed by title.
        titles.forEach((message, configurationTitle) -> call(HttpMethod.POST, "/api/comparison-settings", token, Map.of("platform", "PRO",
            "title", configurationTitle, "comparisonStrategyType", "XML", "messages", List.of(message), "partners", List.of("Shop"), "orderExpressions", "/Order/Id")));
        List<Map<String, Object>> created = (List) call(HttpMethod.GET, "/api/comparison-settings", token, null).get("data");
        // Finds the Invoice configuration by title and keeps its id for deletion.
        Object deleted = created.stream().filter(c -> titles.get("Invoice").equals(c.get("title"))).findFirst().orElseThrow().get("id");
        // The DELETE carries a JSON list of ids in its body, sent through exchange with a JSON
        // content type.
        call(HttpMethod.DELETE, "/api/comparison-settings", token, List.of(deleted));

        List<Map<String, Object>> configurations = (List) call(HttpMethod.GET, "/api/comparison-settings", token, null).get("data");
        // The deleted id must be gone, while the other configuration stays listed with its
        // messages and partners.
        assertThat(configurations).noneMatch(c -> deleted.equals(c.get("id")));
        Map<String, Object> listed = configurations.stream().filter(c -> title.equals(c.get("title"))).findFirst().orElseThrow();
        assertThat(listed).containsEntry("messages", List.of("Order")).containsEntry("partners", List.of("Shop"));
        Map<String, Object> read = (Map<String, Object>) call(HttpMethod.GET, "/api/comparison-settings/" + listed.get("id"), token, null).get("data");
        assertThat(read).containsEntry("title", title);
        // Reads the report as bytes and checks only that it is not empty.
        ResponseEntity<byte[]> report = exchange(HttpMethod.POST, "/api/comparison-settings/report", token, null, byte[].class);
        assertThat(report.getStatusCode()).isEqualTo(HttpStatus.OK);
        assertThat(report.getBody()).isNotEmpty();
    }

    /** J16: the mapping configuration of an integration object names the object and its agent. */
    @Test
    void mappingConfigurationIsBuiltForIntegrationObject() {
        String token = signIn();
        Agent cpi = insertAgent(agentDao, Platform.CPI);
        // Inserts the iFlow directly, naming it after the agent's random system id.
        IntegrationObject iFlow = iFlow(cpi, "Flow_" + cpi.getSystemId());

        Map<String, Object> configuration = (Map<String, Object>) call(HttpMethod.POST,
            "/api/mapping-configuration/build-for-integration-object/" + iFlow.getId(), token, null).get("data");
        // Checks only that the object's id appears somewhere in the answer's string form.
        assertThat(configuration.toString()).contains(iFlow.getId());
    }

    /**
     * J48: a monitor created for an iFlow is listed under the iFlow's agent, and a poll stores the
     * message sent through the cloud stand-in, found by the monitored-message filter and exported as CSV.
     */
    @Test
    void monitorsAreListedByTheirAgentAndPolled() throws InterruptedException {
        String token = signIn();
        // Unlike insertAgent, whose agent sits on loopback port 9, this agent comes from
        // CloudStandInSupport, which also deploys the iFlow and sends the message.
        Agent cpi = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J48");
        CloudStandInSupport.deployIFlow("J48Package", "J48_Orders", "/j48/orders");
        // The message's processing log id is read from the SAP_MessageProcessingLogID response
        // header, and orElseThrow fails the test if it is absent.
        String guid = CloudStandInSupport.send("/j48/orders", "<order/>", Map.of()).headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        // The integration object carries the same technical name as the deployed iFlow,
        // J48_Orders.
        IntegrationObject iFlow = iFlow(cpi, "J48_Orders");
        // The monitor keeps messages for 7 days and asks for processing logs to be downloaded.
        call(HttpMethod.POST, "/api/monitoring/integration-object-monitor", token, Map.of("integrationObjectId", iFlow.getId(),
            "persistencePeriod", 7, "downloadMessageProcessingLogs", true));

        List<Map<String, Object>> monitors = (List) call(HttpMethod.GET, "/api/monitoring/integration-object-monitor/" + cpi.getId(), token, null).get("data");
        // The agent is new to this test, so singleElement requires exactly this one monitor under
        // it.
        assertThat(monitors).singleElement().satisfies(monitor -> assertThat(monitor)
            .containsEntry("integrationObjectId", iFlow.getId()).containsEntry("agentId", cpi.getId()));
        // The poll takes a JSON list of monitor ids.
        call(HttpMethod.POST, "/api/monitoring/monitored-message/poll-messages", token, List.of(monitors.get(0).get("id")));
        String found = "";
        // The stored message may appear only later, so the filter is retried up to 40 times at 500
        // ms, about 20 seconds, until the guid shows in the data's string form.
        for (int attempt = 0; attempt < 40 && !found.contains(guid); attempt++) {
            Thread.sleep(500);
            found = call(HttpMethod.POST, "/api/monitoring/monitored-message/filter", token, Map.of("agentId", cpi.getId(), "countOfObjectsOnPage", 10))
                .get("data").toString();
        }
        assertThat(found).contains(guid);
        // The CSV export for the agent must hold both the guid and the iFlow name.
        assertThat(exchange(HttpMethod.POST, "/api/csv-export/monitored-messages", token, Map.of("agentId", cpi.getId()), String.class).getBody())
            .contains(guid, "J48_Orders");
    }

    /** J48: the cleanup of a monitor that keeps messages seven days leaves the run steps of a message polled today. */
    @Test
    void j48CleanupKeepsTheRunStepsOfRecentMessages() throws InterruptedException {
        String token = signIn();
        Agent cpi = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J48C");
        CloudStandInSupport.deployIFlow("J48CPackage", "J48C_Orders", "/j48c/orders");
        CloudStandInSupport.send("/j48c/orders", "<order/>", Map.of());
        call(HttpMethod.POST, "/api/monitoring/integration-object-monitor", token, Map.of("integrationObjectId", iFlow(cpi, "J48C_Orders").getId(),
            "persistencePeriod", 7, "downloadMessageProcessingLogs", true));
        Object monitorId = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/monitoring/integration-object-monitor/" + cpi.getId(), token, null)
            .get("data")).get(0).get("id");
        call(HttpMethod.POST, "/api/monitoring/monitored-message/poll-messages", token, List.of(monitorId));
        String messageId = null;
        // The loop ends once a message id is found whose run steps are not empty, or after 40
        // tries at 500 ms, and it reads the run steps again each round.
        for (int attempt = 0; attempt < 40 && (messageId == null || monitoredMessageService.getCpiMonitoredMessageRunSteps(messageId, ORGANIZATION).isEmpty()); attempt++) {
            Thread.sleep(500);
            List<Map<String, Object>> messages = (List<Map<String, Object>>) ((Map<String, Object>) call(HttpMethod.POST, "/api/monitoring/monitored-message/filter",
                token, Map.of("agentId", cpi.getId(), "countOfObjectsOnPage", 10)).get("data")).get("monitoredMessages");
            // Takes the first listed message, and an empty list leaves messageId null so the loop
            // keeps going.
            messageId = messages.isEmpty() ? null : (String) messages.get(0).get("id");
        }
        assertThat(monitoredMessageService.getCpiMonitoredMessageRunSteps(messageId, ORGANIZATION)).isNotEmpty();

        // Cleanup runs directly for the organisation, and the message was polled moments ago,
        // inside the 7-day period, so its run steps must remain.
        monitoredMessageService.cleanMonitoredMessages(ORGANIZATION);

        assertThat(monitoredMessageService.getCpiMonitoredMessageRunSteps(messageId, ORGANIZATION)).isNotEmpty();
    }

    /** J49: a collection run of the CPI message statistics stores the statistics of the sent message and releases its lock. */
    @Test
    void messageStatisticsAreCollectedAndTheLockReleased() {
        String token = signIn();
        Agent cpi = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J49");
        CloudStandInSupport.deployIFlow("J49Package", "J49_Orders", "/j49/orders");
        CloudStandInSupport.send("/j49/orders", "<order/>", Map.of());
        // A POST with no body to the agent's config path sets up the statistics config for the
        // agent.
        call(HttpMethod.POST, "/api/cpi-message-statistics/mpl-stats-config/" + cpi.getId(), token, null);

        // The collection runs in the test thread, so its results can be checked right after it
        // returns.
        mplStatisticsService.collectMplStatisticsForAllOrganizations();

        Map<String, Object> config = (Map<String, Object>) call(HttpMethod.GET, "/api/cpi-message-statistics/mpl-stats-config/" + cpi.getId(), token, null).get("data");
        // locked must be false after the run, showing that the collection released its lock.
        assertThat(config).containsEntry("locked", false);
        long now = System.currentTimeMillis();
        // The window reaches 86,400,000 ms, one day, either side of now in hourly units, so it
        // covers the message sent moments ago.
        Map<String, Object> overview = (Map<String, Object>) call(HttpMethod.POST, "/api/cpi-message-statistics", token, Map.of("agentId", cpi.getId(),
            "dateFrom", now - 86_400_000L, "dateTo", now + 86_400_000L, "timeUnit", "HOURLY")).get("data");
        // One successful message must be counted for J49_Orders.
        assertThat((List<Map<String, Object>>) overview.get("mplStatisticsDtos"))
            .anySatisfy(statistics -> assertThat(statistics).containsEntry("iflowName", "J49_Orders").containsEntry("success", 1));
    }

    /**
     * Inserts the CPI object data first, because its id, set by the insert, becomes the
     * IntegrationObject's hcpObjectDataId. Title and hash both reuse the technical name.
     */
    private IntegrationObject iFlow(Agent agent, String technicalName) {
        CpiIntegrationObjectData data = new CpiIntegrationObjectData();
        data.setTechnicalName(technicalName);
        data.setDisplayedName(technicalName);
        data.setPackageName("Pkg");
        data.setVersion("1.0.0");
        cpiIntegrationObjectDataDao.insert(data, false);
        IntegrationObject integrationObject = new IntegrationObject();
        integrationObject.setOrganizationId(ORGANIZATION);
        integrationObject.setAgentId(agent.getId());
        integrationObject.setHcpObjectDataId(data.getId());
        integrationObject.setObjectType(IntegrationObjectType.IFLOW);
        integrationObject.setTitle(data.getTechnicalName());
        integrationObject.setHash(data.getTechnicalName());
        integrationObjectDao.insert(integrationObject, false);
        return integrationObject;
    }

    /**
     * Builds one landscape item linking an agent to a system description and a position in the
     * landscape.
     */
    private static Map<String, Object> item(Agent agent, String description, int orderNum) {
        return Map.of("agentId", agent.getId(), "systemDescription", description, "orderNum", orderNum);
    }

    /**
     * Builds one CPI binary landscape request from source agent to target agent, with the default
     * CPI parameter mapping rules.
     */
    private static Map<String, Object> binary(String name, Agent source, String sourceDescription, Agent target, String targetDescription) {
        return Map.of("name", name, "platform", "CPI", "sourceAgentId", source.getId(), "sourceItemDescription", sourceDescription,
            "targetAgentId", target.getId(), "targetItemDescription", targetDescription, "replacementStrategyParameters", List.of(),
            "parameterMappingRules", ParameterMappingRules.createDefaultParameterMappingRules(Platform.CPI, null, true));
    }
}
