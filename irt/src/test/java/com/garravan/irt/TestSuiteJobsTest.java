package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import org.apache.camel.CamelContext;
import org.apache.camel.Route;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** The test suite and scheduling jobs that stand before the licence check of a run. */
@SuppressWarnings("unchecked")
class TestSuiteJobsTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;
    @Autowired
    private CamelContext camelContext;
    @Autowired
    private ObjectMapper objectMapper;

    /** J12: turning on partial test-case running for a PI agent schedules its runs with the agent's cron. */
    @Test
    void j12PartialRunningIsScheduledPerAgent() throws Exception {
        Agent agent = PiStandIn.agent(agentDao, "J12");
        agent.setSecuredTestSystem(false);
        agentDao.update(agent, false);
        agent.getDeserializedAdditionalData().setPartialTestCaseRunningSettings(new Agent.PartialTestCaseRunningSettings(5, "0 0 3 * * ?"));
        agent.getDeserializedAdditionalData().setJmsPort(50004);
        agent.getDeserializedAdditionalData().setSearchGlobalStagingAndLoggingConfigurationAutomatically(false);
        agent.serializeAdditionalData();
        agent.setPassword(PiStandIn.PASSWORD);
        call(HttpMethod.PUT, "/api/agent", signIn(), objectMapper.readValue(objectMapper.writeValueAsString(agent), Map.class));

        Route route = camelContext.getRoute(Constants.CoreRoutes.PARTIAL_TEST_CASE_RUNNING_SCHEDULER_ROUTE.routeId + "-" + agent.getId());
        assertThat(route).isNotNull();
        assertThat(route.getEndpoint().getEndpointUri()).contains(agent.getId(), "0+0+3");
    }

    /** J13: test suites are created, renamed and deleted; the search shows what is left. */
    @Test
    void j13SuitesAreCreatedUpdatedAndDeleted() {
        String token = signIn();
        Map<String, Object> kept = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 nightly", "emailNotification", true)).get("data");
        Map<String, Object> dropped = (Map<String, Object>) call(HttpMethod.POST, "/api/testing-template", token,
            Map.of("title", "J13 weekly")).get("data");
        call(HttpMethod.PUT, "/api/testing-template", token, Map.of("testingTemplateId", kept.get("id"), "title", "J13 nightly orders",
            "emailNotification", true));
        call(HttpMethod.DELETE, "/api/testing-template/delete", token, List.of(dropped.get("id")));

        List<Map<String, Object>> suites = (List<Map<String, Object>>) call(HttpMethod.POST, "/api/testing-template/search", token, Map.of()).get("data");
        assertThat(suites).filteredOn(suite -> String.valueOf(suite.get("title")).startsWith("J13")).singleElement()
            .satisfies(suite -> assertThat(suite).containsEntry("id", kept.get("id")).containsEntry("title", "J13 nightly orders")
                .containsEntry("emailNotification", true));
    }
}
