/*
 * Periodically checks the JMS connections of PRO agents and asks for a JMS refresh for those whose
 * test fails. The scheduler route fetches the active organization ids and splits them. It lets
 * each organization through once per minute-stamped job run key, held in a Hazelcast idempotent
 * repository. For each admitted organization it loads matching agents via
 * getProAgentsWithEnabledJmsIntegration and, when any are found, hands the list and its headers to
 * the second route. That route keeps only the agents that fail
 * testJmsConnectionAndReturnFailedAgents and passes them to
 * jmsIntegrationManager.refreshJmsConfiguration.
 */
package com.garravan.irt.common.routes;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.ProMessagesRetrievingWay;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.ProConfigurationTester;
import com.hazelcast.core.HazelcastInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.springframework.stereotype.Component;

@Component
public class AgentJmsIntegrationRefresherRouter extends RouteBuilder {

    /**
     * Backs the idempotent repository built in configure, so run keys are shared with any instance
     * using the same Hazelcast cluster.
     */
    private final HazelcastInstance hazelcastInstance;
    private final ProConfigurationTester proConfigurationTester;
    private final AgentService agentService;

    @Override
    public void configure() throws Exception {
        // These routes never remove keys from this repository, so a job run key admitted once is
        // rejected on any later arrival.
        HazelcastIdempotentRepository idempotentRepository = new HazelcastIdempotentRepository(this.hazelcastInstance, "agentJmsIntegrationRefresherIdempotentRepository");
        // Minute precision means every firing within the same minute yields the same key;
        // FastDateFormat is thread-safe, so one instance serves all exchanges.
        FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");

        from(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_SCHEDULER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_SCHEDULER_ROUTE.routeId).startupOrder(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_SCHEDULER_ROUTE.order)
                .log(LoggingLevel.TRACE, log, "Executing jms integration refresher")
                .bean("organizationDao", "getActiveOrganizationIds")
                .split(simple("${body}"))
                    .setHeader("organizationId", simple("${body}"))
                    .process(exchange ->
                            exchange.getIn().setHeader("jobRunId", String.format("%s-%s", exchange.getIn().getHeader("organizationId"), dateFormat.format(exchange.getIn().getHeader("fireTime"))))
                    )
                    .idempotentConsumer(simple("${header.jobRunId}"), idempotentRepository)
                    .delay(50)
                    .bean(this, "getProAgentsWithEnabledJmsIntegration")
                    .choice().when(simple("${body.size()} > 0"))
                        .to(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_ROUTE.sourceChannel)
                    .endChoice()
                    .otherwise()
                        .log(LoggingLevel.TRACE, log, "PRO agents with active JMS integration were not found for organization ${header.organizationId}")
                    .endChoice()
                .end()
                .end()
        .end();

        from(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_ROUTE.sourceChannel)
                .routeId(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_ROUTE.routeId)
                .startupOrder(Constants.CoreRoutes.AGENT_JMS_INTEGRATION_REFRESHER_ROUTE.order)
                .log(LoggingLevel.TRACE, log, "Checking jms integration for ${body.size()} agents of organization ${header.organizationId}")
                .bean(this, "testJmsConnectionAndReturnFailedAgents")
                .choice().when(simple("${body.size()} > 0"))
                    .log(LoggingLevel.WARN, log, "Trying to refresh JMS context for ${body.size()} agents with failed connection test")
                    .bean("jmsIntegrationManager", "refreshJmsConfiguration")
                .endChoice()
                .otherwise()
                    .log(LoggingLevel.TRACE, log, "JMS connection for processed agents of organization ${header.organizationId} is successful")
                .endChoice()
        .end();
    }

    /**
     * Loads the organization's agents restricted to the PRO platform. It keeps those that are not
     * virtual, retrieve PRO messages through AGENT_COMPONENT and have JMS integration enabled.
     * ListUtils.select builds a new list, so the service's result is left as it was. An
     * organization with no such agents yields an empty list, which the route's size check sends to
     * the trace-only branch.
     */
    public List<Agent> getProAgentsWithEnabledJmsIntegration(@Header("organizationId") String organizationId) {
        log.trace("#getProAgentsWithEnabledJmsIntegration(String organizationId): {}", organizationId);

        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.PRO));

        return ListUtils.select(
                agentService.searchByCriteria(agentSearchCriteria, false),
                proAgent -> !proAgent.isVirtual() &&
                        proAgent.getDeserializedAdditionalData().getProMessagesRetrievingWay().equals(ProMessagesRetrievingWay.AGENT_COMPONENT) &&
                        proAgent.getDeserializedAdditionalData().isJmsIntegrationEnabled()
        );
    }

    /**
     * Tests each agent in turn and collects those whose check throws ApplicationException; a null
     * or empty input returns a new empty list. Any other exception leaves the loop, so the
     * remaining agents go untested and the exchange fails. Example: of three agents where only the
     * second throws, the result is a one-element list holding that agent.
     */
    public List<Agent> testJmsConnectionAndReturnFailedAgents(List<Agent> agents) {
        log.trace("#testJmsConnectionAndReturnFailedAgents(List<Agent> agents): {}", agents);

        if (CollectionUtils.isEmpty(agents)) {
            return new ArrayList<>();
        }

        List<Agent> failedAgents = new ArrayList<>();
        for (Agent agent : agents) {
            try {
                log.trace("Checking JMS connection for agent {} of organization {}", agent.getSystemId(), agent.getOrganizationId());
                proConfigurationTester.checkJmsConnection(agent);
                log.trace("JMS connection test is successful for agent {} of organization {}", agent.getSystemId(), agent.getOrganizationId());
            } catch (ApplicationException ex) {
                log.warn("JMS connection is not established for agent {} of organization {}", agent.getSystemId(), agent.getOrganizationId());
                failedAgents.add(agent);
            }
        }

        return failedAgents;
    }

    public AgentJmsIntegrationRefresherRouter(final HazelcastInstance hazelcastInstance,
            final ProConfigurationTester proConfigurationTester, final AgentService agentService) {
        this.hazelcastInstance = hazelcastInstance;
        this.proConfigurationTester = proConfigurationTester;
        this.agentService = agentService;
    }

}
