/*
 * Collects metrics for one organization named in the Camel message header. It picks that
 * organization's non-virtual CPI agents, stamps one collection time for the whole run, and hands
 * each agent with monitoring enabled to MetricService, logging how many metrics came back or that
 * monitoring is off.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.AgentMapper;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Monitoring data collection entry point
 *
 */
@Component
public class MonitoringScheduledJob {

    private static final Logger log = LoggerFactory.getLogger(MonitoringScheduledJob.class);

    private final AgentMapper agentMapper;
    private final MetricService metricService;

    public MonitoringScheduledJob(AgentMapper agentMapper, MetricService metricService) {
        this.agentMapper = agentMapper;
        this.metricService = metricService;
    }

    public void collectMetrics(@Header("organizationId") String organizationId) {
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setVirtual(false);
        agentSearchCriteria.setPlatforms(Collections.singletonList(Platform.CPI));
        List<Agent> agents = agentMapper.searchByCriteria(agentSearchCriteria);

        // Seconds and milliseconds are cleared so every agent in this run shares one
        // minute-aligned timestamp, e.g. 10:07:42.518 becomes 10:07:00.000.
        Date collectingDate = new Date();
        collectingDate = DateUtils.setSeconds(collectingDate, 0);
        collectingDate = DateUtils.setMilliseconds(collectingDate, 0);
        for (Agent agent : agents) {
            // Agents with monitoring switched off in their additional data are only logged, and
            // MetricService is not called for them.
            if (agent.getDeserializedAdditionalData().isMonitoringEnabled()) {
                List<Metric> metrics = metricService.collectMetrics(agent, collectingDate);
                log.debug("{} metrics were stored for Agent {}", metrics.size(), agent.getSystemId());
            } else {
                log.debug("Monitoring is disabled for agent {}", agent.getSystemId());
            }
        }
    }
}
