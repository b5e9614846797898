package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.dao.daowrapper.AgentDao;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.hazelcast.HazelcastConstants;
import org.apache.camel.component.hazelcast.HazelcastOperation;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J04: an agent's change re-schedules its monitored-messages polling route, on this instance and through the Hazelcast topic. */
class AgentEventsJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private CamelContext camelContext;

    @Autowired
    private ProducerTemplate producerTemplate;

    @Test
    void j04AgentChangesRescheduleItsPollingRoute() throws Exception {
        Agent agent = pollingAgent("J04");
        String route = "monitoredMessagesPollingScheduleRouter-" + agent.getId();
        agent.serializeAdditionalData();

        // single-instance mode (the default): the update is handled here at once
        call(HttpMethod.PUT, "/api/agent", signIn(), agent);
        assertThat(camelContext.getRoute(route)).isNotNull();

        // the cluster mode's topic: a member that publishes the disabled agent makes every member drop the route
        agent.getDeserializedAdditionalData().setMonitoredMessagesPollingEnabled(false);
        agent.serializeAdditionalData();
        producerTemplate.sendBodyAndHeader("hazelcast-topic:agentMonitoredMessagesPollingUpdateEvents", agent,
            HazelcastConstants.OPERATION, HazelcastOperation.PUBLISH);
        for (int i = 0; i < 50 && camelContext.getRoute(route) != null; i++) {
            Thread.sleep(100);
        }
        assertThat(camelContext.getRoute(route)).isNull();
    }

    /** J04: an agent whose polling schedule has five cron fields is still saved; the schedule quartz can't take is only logged. */
    @Test
    void j04AgentWithAFiveFieldPollingCronIsSaved() {
        Agent agent = pollingAgent("J04F");
        agent.getDeserializedAdditionalData().setMonitoredMessagesPollingCronExpression("0 * * * *");
        agent.serializeAdditionalData();

        call(HttpMethod.PUT, "/api/agent", signIn(), agent);
    }

    /** A stored CPI agent with monitored-messages polling turned on (not yet serialised), as a user edits it before saving. */
    private Agent pollingAgent(String name) {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, name);
        // only some roles may mark a secured test system
        agent.setSecuredTestSystem(false);
        agentDao.update(agent, false);
        agent.getDeserializedAdditionalData().setMonitoredMessagesPollingEnabled(true);
        return agent;
    }
}
