/*
 * Keeps one Camel Quartz timer route per agent that periodically starts polling of monitored
 * messages. At startup, initialize goes through the agents of every active organization on the
 * polling platforms and hands each one to updateMonitoredMessagesPollingRoute. That method always
 * drops the agent's old route before it may add a new one built from the agent's cron setting.
 * Each firing stamps a jobRunId and agentId/organizationId headers, then passes the
 * Hazelcast-backed idempotent consumer before forwarding to a direct endpoint. Route ids are
 * "monitoredMessagesPollingScheduleRouter-" plus the agent id, and cancelScheduling finds routes
 * by that id.
 */
package com.garravan.irt.monitoring.service.polling;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.utils.SchedulerUtils;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.OrganizationDao;
import com.garravan.irt.monitoring.dao.daowrapper.IntegrationObjectMonitorDao;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.text.ParseException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;

import org.apache.camel.CamelContext;
import org.apache.camel.Header;
import org.apache.camel.LoggingLevel;
import org.apache.camel.builder.RouteBuilder;
import org.apache.camel.processor.idempotent.hazelcast.HazelcastIdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.quartz.CronExpression;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class PollingSchedulerService {

    private static final Logger log = LoggerFactory.getLogger(PollingSchedulerService.class);

    /**
     * Used only at startup to list the active organizations.
     */
    private final OrganizationDao organizationDao;
    private final AgentDao agentDao;
    private final IntegrationObjectMonitorDao integrationObjectMonitorDao;
    private final CamelContext camelContext;
    /**
     * Keyed by jobRunId, so a given agent and fire minute is forwarded only once while the
     * repository still holds that key.
     */
    private final HazelcastIdempotentRepository hazelcastIdempotentRepository;

    public PollingSchedulerService(
        OrganizationDao organizationDao,
        AgentDao agentDao,
        IntegrationObjectMonitorDao integrationObjectMonitorDao,
        CamelContext camelContext,
        @Qualifier("monitoredMessagesPollingIdempotentRepository") HazelcastIdempotentRepository
            hazelcastIdempotentRepository
    ) {
        this.organizationDao = organizationDao;
        this.agentDao = agentDao;
        this.integrationObjectMonitorDao = integrationObjectMonitorDao;
        this.camelContext = camelContext;
        this.hazelcastIdempotentRepository = hazelcastIdempotentRepository;
    }

    @PostConstruct
    private void initialize() {
        boolean batchMode = false;
        List<String> organizationIds = organizationDao.getActiveOrganizationIds();
        // Each organization and each agent has its own try/catch, so one failure is logged and the
        // remaining organizations and agents are still set up.
        for (String organizationId : organizationIds) {
            try {
                AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
                agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForMonitoredMessagesPolling());
                List<Agent> agents = agentDao.searchByCriteria(agentSearchCriteria, batchMode);
                for (Agent agent : agents) {
                    try {
                        // Agents flagged as a decentral adapter engine get no route here. A null
                        // additional-data object throws at this call, and the per-agent handler
                        // below logs it.
                        if (agent.getDeserializedAdditionalData().isDecentralAdapterEngine()) {
                            continue;
                        }
                        updateMonitoredMessagesPollingRoute(agent);
                    } catch (Exception e) {
                        log.error("Cannot initialize Monitored Messages Polling Route for agent {}", agent.getId(), e);
                    }
                }
            } catch (Exception e) {
                log.error("Cannot initialize Monitored Messages Polling Route for organization {}", organizationId, e);
            }
        }
    }

    /**
     * If the additional data is null, nothing happens, not even cancellation. Otherwise any
     * existing route is removed first, so a virtual agent or one with polling disabled ends up
     * with no route. An ApplicationException from cancelScheduling escapes to the caller because
     * it sits outside the try below.
     */
    public void updateMonitoredMessagesPollingRoute(Agent agent) {
        log.debug("#updateMonitoredMessagesPollingRoute(Agent agent): {}", agent);
        String agentId = agent.getId();
        Agent.AdditionalData deserializedAdditionalData = agent.getDeserializedAdditionalData();
        if (deserializedAdditionalData != null) {
            cancelScheduling(agentId);
            if (agent.isVirtual() || !deserializedAdditionalData.isMonitoredMessagesPollingEnabled()) {
                return;
            }
            String cronExpression = deserializedAdditionalData.getMonitoredMessagesPollingCronExpression();
            if (StringUtils.isBlank(cronExpression)) {
                // Blank setting defaults to a six-field expression with seconds first: second 0,
                // minute 0, every hour.
                cronExpression = "0 0 * * * *";
            }
            // Parse and validation errors are only logged, not rethrown, so the caller returns
            // normally and the agent is left with no route because it was already cancelled. If
            // parsing throws, the logged value is the raw setting; if validation throws, it is the
            // converted one.
            try {
                cronExpression = SchedulerUtils.parseCronExpression(cronExpression);
                CronExpression.validateExpression(cronExpression);
                camelContext.addRoutes(createMonitoredMessagesPollingScheduledRouter(agent, cronExpression));
            } catch (ParseException e) {
                log.error(String.format("Cannot parse cronExpression %s", cronExpression), e);
            } catch (Exception e) {
                log.error("Cannot update route: ", e);
            }
        }
    }

    /**
     * Parameters are bound from the exchange headers of the same names when Camel invokes this as
     * a bean. Returns the ids of all monitors of that agent in that organization, or an empty list
     * if there are none.
     */
    public List<String> getIntegrationObjectMonitorIdsForPolling(
        @Header("agentId") String agentId,
        @Header("organizationId") String organizationId
    ) {
        log.debug("#getIntegrationObjectMonitorIdsForPolling(String agentId, String organizationId): {}, {}", agentId, organizationId);
        boolean batchMode = false;
        IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria = new IntegrationObjectMonitorSearchCriteria(
            organizationId
        );
        integrationObjectMonitorSearchCriteria.setAgentId(agentId);
        List<IntegrationObjectMonitor> integrationObjectMonitors = integrationObjectMonitorDao.searchByCriteria(
            integrationObjectMonitorSearchCriteria,
            batchMode
        );
        return Utils.getValuesList(integrationObjectMonitors, AbstractEntity::getId);
    }

    private RouteBuilder createMonitoredMessagesPollingScheduledRouter(Agent agent, String cronExpression) {
        return new RouteBuilder() {
            @Override
            public void configure() {
                String agentId = agent.getId();
                // Minute precision sets the granularity of the idempotency key. FastDateFormat is
                // thread-safe, so one instance serves every firing.
                FastDateFormat dateFormat = FastDateFormat.getInstance("yyyyMMddHHmm");
                // the timer name gets the agent id so that every agent has its own quartz timer
                fromF(
                    StringUtils.replace(
                        "quartz://monitoredMessagesPollingTimer?cron=%s",
                        "?",
                        "-" + agentId + "?"
                    ),
                    cronExpression.replaceAll("\\s", "+")
                )
                    .routeId("monitoredMessagesPollingScheduleRouter-" + agentId)
                    .process(exchange -> {
                        // jobRunId is agentId, a dash and the Quartz fireTime formatted as
                        // yyyyMMddHHmm, e.g. "a1-" followed by twelve digits. The idempotent
                        // consumer keys on it, so a second firing for the same agent within the
                        // same minute that finds the key already stored is not forwarded.
                        exchange.getIn().setHeader("jobRunId",
                            String.format(
                                "%s-%s",
                                agentId,
                                dateFormat.format(exchange.getIn().getHeader("fireTime"))
                            )
                        );
                    })
                    .setHeader("agentId").simple(agentId)
                    .setHeader("organizationId").simple(agent.getOrganizationId())
                    .log(LoggingLevel.DEBUG, log, "Start monitored messages polling preparations, jobRunId: ${header.jobRunId}")
                    .idempotentConsumer(simple("${header.jobRunId}"), hazelcastIdempotentRepository)
                        .delay(50L)
                        .to("direct:monitoring/findIntegrationObjectMonitorsForPolling")
                    .end();
            }
        };
    }

    /**
     * Does nothing when the route is absent. Otherwise it stops the route, giving it up to 60
     * seconds, and then removes it. A false result from removal and any other exception are
     * wrapped in ApplicationException.
     */
    private void cancelScheduling(String agentId) {
        try {
            String routeId = "monitoredMessagesPollingScheduleRouter-" + agentId;
            if (camelContext.getRoute(routeId) == null) {
                log.debug("Route with id {} doesn't exist", routeId);
                return;
            }
            camelContext.getRouteController().stopRoute(routeId, 60L, TimeUnit.SECONDS);
            if (!camelContext.removeRoute(routeId)) {
                throw new IllegalStateException(String.format("Couldn't remove route %s.", routeId));
            }
        } catch (Exception ex) {
            throw new ApplicationException("Error occurred while cancelling scheduling: " + ex.getMessage(), ex);
        }
    }

}
