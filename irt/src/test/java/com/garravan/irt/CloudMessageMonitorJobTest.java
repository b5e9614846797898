/*
 * Exercises the message-monitor and message-group endpoints on messages sent through
 * CloudStandInSupport. Each test inserts a tenant agent under its own label, deploys one or two
 * iFlows, sends a message and takes its log id from the response header. The searchByOrderNumber
 * helper creates a filter, reads it back by listing the agent's filters, and searches logs through
 * that filter by a custom header, so the filter must exist before the search. The runs test skips
 * filters and reads runs straight from the group endpoint.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J45: the CPI message monitor lists the message processing logs of messages sent through the cloud stand-in. */
class CloudMessageMonitorJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Test
    void j45ListsTheLogsOfSentMessages() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J45");
        CloudStandInSupport.deployIFlow("J45Package", "J45_Orders", "/j45/orders");
        // The log id is read from the send's response header; orElseThrow fails the test at once
        // if the header is missing.
        String guid = CloudStandInSupport.send("/j45/orders", "<order/>", Map.of("OrderNumber", "4711"))
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String token = signIn();

        // Only the text of the page is checked, for the log id and the artifact name, not the
        // page's structure.
        assertThat(searchByOrderNumber(agent, "J45 orders", "J45_Orders", "4711", token).toString()).contains(guid, "J45_Orders");
    }

    /** J45: a search by custom header lists only the logs of the filter's artifacts, though another iFlow logs the same header. */
    @Test
    void j45CustomHeaderSearchKeepsToTheFilteredArtifacts() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J45F");
        CloudStandInSupport.deployIFlow("J45FPackage", "J45F_Orders", "/j45f/orders");
        CloudStandInSupport.deployIFlow("J45FPackage", "J45F_Invoices", "/j45f/invoices");
        // Both messages carry OrderNumber 4712, so only the filter's artifact list can keep the
        // invoice log out of the result.
        String order = CloudStandInSupport.send("/j45f/orders", "<order/>", Map.of("OrderNumber", "4712"))
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String invoice = CloudStandInSupport.send("/j45f/invoices", "<invoice/>", Map.of("OrderNumber", "4712"))
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();
        String token = signIn();

        Map<String, Object> page = searchByOrderNumber(agent, "J45 filtered orders", "J45F_Orders", "4712", token);
        assertThat(page.toString()).contains(order).doesNotContain(invoice);
        // A count of 1 shows the invoice log was neither listed nor counted.
        assertThat(page).containsEntry("totalMessagesCount", 1);
    }

    /** J46 (cloud side): the message group browser reads the runs of a logged message from the tenant. */
    @Test
    @SuppressWarnings("unchecked")
    void j46ReadsTheRunsOfALoggedMessage() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J46C");
        CloudStandInSupport.deployIFlow("J46Package", "J46_Orders", "/j46/orders");
        String guid = CloudStandInSupport.send("/j46/orders", "<order/>", Map.of())
            .headers().firstValue("SAP_MessageProcessingLogID").orElseThrow();

        // The path names the agent by the label passed to insertCpiAgent and names the message by
        // its log id.
        List<Map<String, Object>> runs = (List<Map<String, Object>>) call(HttpMethod.GET,
            "/api/cpi-message-group/J46C/" + guid + "/runs", signIn(), null).get("data");

        // One message sent gives exactly one run, completed, whose process id is the iFlow name.
        assertThat(runs).singleElement().satisfies(run -> assertThat(run)
            .containsEntry("messageProcessingLogId", guid).containsEntry("overallState", "COMPLETED").containsEntry("processId", "J46_Orders"));
    }

    /** Creates a message monitor filter on the one artifact and searches its logs by the OrderNumber custom header. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> searchByOrderNumber(Agent agent, String filterName, String artifactName, String orderNumber, String token) {
        // PAST_HOUR with status COMPLETED covers a message sent moments earlier; the filter lists
        // only the artifact being searched.
        call(HttpMethod.POST, "/api/message-monitor", token, Map.of("agentId", agent.getId(), "name", filterName, "period", "PAST_HOUR",
            "strategy", "SELECTED_ARTIFACTS", "statuses", List.of("COMPLETED"), "artifacts", List.of(Map.of("name", artifactName))));
        // The POST response is not read; the filter is taken as the first one listed for the
        // agent, which works because each test uses its own agent, so that agent's list holds only
        // this filter.
        Map<String, Object> filter = ((List<Map<String, Object>>) call(HttpMethod.GET, "/api/message-monitor?agentId=" + agent.getId(), token, null)
            .get("data")).get(0);
        // The header is spelled Ordernumber here but OrderNumber when the messages are sent, so
        // the search has to match across these two spellings for the assertions to pass.
        return (Map<String, Object>) call(HttpMethod.POST, "/api/message-monitor/message-processing-logs", token,
            Map.of("messageMonitorFilterId", filter.get("id"), "customHeaderName", "Ordernumber", "customHeaderValue", orderNumber)).get("data");
    }
}
