/*
 * Base for metric collectors: each subclass turns one agent and a collection time into metrics and
 * shares a lookup that finds or creates the metric spec those metrics point to.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

public abstract class MonitoringCollector {

    protected final MetricMapper metricMapper;

    protected MonitoringCollector(MetricMapper metricMapper) {
        this.metricMapper = metricMapper;
    }

    public abstract List<Metric> collectMetrics(Agent agent, Date collectingDate);

    /**
     * Looks the spec up by agent id and metric type; when none exists it inserts one with the
     * given unit and the agent's organization, so later calls reuse it and the unit only matters
     * on that first insert.
     */
    protected MetricSpec getOrCreateMetricSpec(Agent agent, MetricType metricType, MetricUnit metricUnit) {
        MetricSpec metricSpec = metricMapper.getMetricSpecByAgentIdAndMetricType(agent.getId(), metricType);
        if (metricSpec == null) {
            metricSpec = new MetricSpec(
                agent.getId(),
                metricType,
                metricUnit,
                agent.getOrganizationId()
            );
            metricMapper.insertMetricSpec(metricSpec);
        }
        return metricSpec;
    }
}
