/*
 * Measures how long one statistic overview call to the agent takes and returns it as a single
 * MONITORING_STATUS_LATENCY metric in milliseconds. The metric spec is looked up or created before
 * timing starts, so that lookup is not counted in the latency. If the call fails, the metric gets
 * the value -1.0, so a successful spec lookup always yields exactly one metric.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
@Slf4j
public class CpiAvailabilityMonitoringCollector extends MonitoringCollector {

    private final RequestContextCreationService requestContextCreationService;
    private final OperationsClient operationsClient;

    public CpiAvailabilityMonitoringCollector(
            MetricMapper metricMapper,
            RequestContextCreationService requestContextCreationService,
            OperationsClient operationsClient) {
        super(metricMapper);
        this.requestContextCreationService = requestContextCreationService;
        this.operationsClient = operationsClient;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();
        MetricSpec monitoringStatusLatencyMetricSpec = getOrCreateMetricSpec(agent, MetricType.MONITORING_STATUS_LATENCY, MetricUnit.MILLISECONDS);
        Metric metric;
        try {
            long startTime = System.currentTimeMillis();
            // The request context is built inside the timed span, so its cost is part of the
            // measured latency.
            operationsClient.callStatisticOverviewCommand(requestContextCreationService.createRequestContext(agent));
            long latency = System.currentTimeMillis() - startTime;
            metric = new Metric(monitoringStatusLatencyMetricSpec.getId(), collectingDate, (double) latency, null);
        } catch (Exception ex) {
            log.error("Cannot collect MONITORING_STATUS_LATENCY metric: ", ex);
            // -1.0 marks a failed probe while still recording one point for this spec at this
            // collecting date.
            metric = new Metric(monitoringStatusLatencyMetricSpec.getId(), collectingDate, -1.0, null);
        }
        metrics.add(metric);
        return metrics;
    }
}
