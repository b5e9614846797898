/*
 * Exercises the CSV export endpoints end to end through the signed-in HTTP helpers of JobTestBase.
 * The first test deploys an iFlow with CloudStandInSupport, sends one message, saves a
 * message-monitor filter that selects it and exports the logs by that filter's id. It then adds a
 * tracked object for the same agent and exports the agent's last objects. The second test checks
 * that a testing-template title holding a semicolon stays quoted in one cell.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/** J51: the CSV exports of the message processing logs of a cloud system and of the tracked objects of an agent. */
class CsvExportJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private TrackedObjectDao trackedObjectDao;

    @Test
    @SuppressWarnings("unchecked")
    void j51ExportsLogsAndTrackedObjectsAsCsv() throws InterruptedException {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J51");
        CloudStandInSupport.deployIFlow("J51Package", "J51_Invoices", "/j51/invoices");
        // The log id comes from the SAP_MessageProcessingLogID response header; orElseThrow fails
        // the test at once if the header is absent.
        String guid = CloudStandInSupport.send("/j51/invoices", "<invoice/>", Map.of())
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        // the search's upper bound is written to the second (LogStart le datetime'...'): a log is found once its second has passed
        Thread.sleep(1100);
        String token = signIn();
        // The filter matches only COMPLETED logs of the past hour for the one named artifact, so
        // the message sent above must satisfy all three.
        call(HttpMethod.POST, "/api/message-monitor", token, Map.of("agentId", agent.getId(), "name", "J51 invoices", "period", "PAST_HOUR",
            "strategy", "SELECTED_ARTIFACTS", "statuses", List.of("COMPLETED"), "artifacts", List.of(Map.of("name", "J51_Invoices"))));
        // Lists the agent's filters and takes the first id, which relies on this new agent having
        // only the filter just saved; the unchecked cast is why the method suppresses warnings.
        Object filterId = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/message-monitor?agentId=" + agent.getId(), token, null)
            .get("data")).get(0).get("id");

        ResponseEntity<String> logs = exchange(HttpMethod.POST, "/api/csv-export/message-processing-logs", token,
            Map.of("messageMonitorFilterId", filterId), String.class);
        assertThat(logs.getStatusCode()).isEqualTo(HttpStatus.OK);
        // contains only checks that the values appear somewhere in the CSV text, not which column
        // they are in.
        assertThat(logs.getBody()).contains(guid, "J51_Invoices", "COMPLETED");

        // an agent that is no secured test system has its tracked objects exported too
        agent.setSecuredTestSystem(false);
        agentDao.update(agent, false);
        TrackedObject iFlow = new TrackedObject();
        iFlow.setOrganizationId(ORGANIZATION);
        iFlow.setAgentId(agent.getId());
        // The group id is the agent id followed by the iFlow name, e.g. agent id "A1" gives
        // "A1J51_Invoices".
        iFlow.setGroupId(agent.getId() + "J51_Invoices");
        iFlow.setRegistryType(RegistryType.CLOUD_INTEGRATION);
        iFlow.setObjectType(TrackedObjectType.CPI_IFLOW);
        iFlow.setName("J51_Invoices");
        iFlow.setChangeBy("cpi");
        trackedObjectDao.insert(iFlow);
        // An empty trackedObjectsRequest map sends no search filters, leaving only the agent id to
        // narrow the export.
        ResponseEntity<String> objects = exchange(HttpMethod.POST, "/api/csv-export/tracked-objects/last-objects", token,
            Map.of("agentId", agent.getId(), "trackedObjectsRequest", Map.of()), String.class);
        assertThat(objects.getStatusCode()).isEqualTo(HttpStatus.OK);
        // "cpi" can only come from the changeBy value set on the inserted object.
        assertThat(objects.getBody()).contains("J51_Invoices", "cpi");
    }

    /** J51: a test suite whose title holds the separator keeps it in its own quoted cell of the test-suite export. */
    @Test
    @SuppressWarnings("unchecked")
    void j51TestSuiteTitleWithSemicolonStaysInOneCell() {
        String token = signIn();
        Map<String, Object> suite = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J51 orders; EU")).get("data");

        ResponseEntity<String> suites = exchange(HttpMethod.POST, "/api/csv-export/test-suites/search", token,
            Map.of("testingTemplateIds", List.of(suite.get("id"))), String.class);
        assertThat(suites.getStatusCode()).isEqualTo(HttpStatus.OK);
        // Splitting on "\n" and requiring a single matching line fails if the title were split
        // across rows or repeated; the expected text puts separators on both sides of a quoted
        // value.
        assertThat(suites.getBody().split("\n")).filteredOn(line -> line.contains("J51 orders")).singleElement()
            .satisfies(row -> assertThat(row).contains(";\"J51 orders; EU\";"));
    }
}
