/*
 * Stores a processed-messages spec and a CPU-usage spec for a fresh CPI agent, writes metrics at
 * minute offsets before an end time truncated to the minute, and checks the series that
 * metricService.searchMetrics returns. spec persists a spec so that metrics can point at its id,
 * and values reduces a series to the values of its first intervals.
 */
package com.garravan.irt.service.monitoring;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.JobTestBase;
import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricData;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.dao.daowrapper.AgentDao;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * How the metric search (J50) aggregates stored metrics: an hour in twelve five-minute intervals,
 * each the average of the metrics collected in it (an interval's end belongs to it), an interval
 * without metrics null; CPU and memory usage one series per node, other types one series per spec.
 */
class MetricAggregationTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private MetricMapper metricMapper;

    @Autowired
    private MetricService metricService;

    private MetricSpec spec(Agent agent, MetricType type, MetricUnit unit) {
        MetricSpec spec = new MetricSpec();
        spec.setAgentId(agent.getId());
        spec.setMetricType(type);
        spec.setMetricUnit(unit);
        spec.setOrganizationId(ORGANIZATION);
        metricMapper.insertMetricSpec(spec);
        return spec;
    }

    private void metric(MetricSpec spec, Date collectedAt, double value, String nodeName) {
        Metric metric = new Metric();
        metric.setMetricSpecId(spec.getId());
        metric.setCollectedAt(collectedAt);
        metric.setMetricValue(value);
        metric.setNodeName(nodeName);
        metricMapper.insert(metric);
    }

    /**
     * subList throws if the series holds fewer than count entries, so this also checks the series
     * length.
     */
    private static List<Double> values(List<MetricData> series, int count) {
        return series.subList(0, count).stream().map(MetricData::getValue).toList();
    }

    @Test
    void metricsAreAveragedPerIntervalPerSpecAndPerNode() {
        Agent agent = insertAgent(agentDao, Platform.CPI);
        // Truncating to the minute puts the minute offsets exactly on interval boundaries, which
        // the ends-belong-to-the-interval case relies on.
        Date to = DateUtils.truncate(new Date(), Calendar.MINUTE);
        MetricSpec processed = spec(agent, MetricType.PROCESSED_MESSAGES, MetricUnit.COUNT);
        MetricSpec cpu = spec(agent, MetricType.CPU_USAGE, MetricUnit.PERCENT);
        // Intervals run (to-60, to-55], (to-55, to-50], (to-50, to-45]. The metrics at -58 and -55
        // average (1+3)/2 = 2, nothing falls in the second interval so it is null, and -47 gives
        // 6.
        metric(processed, DateUtils.addMinutes(to, -58), 1, null);
        metric(processed, DateUtils.addMinutes(to, -55), 3, null);
        metric(processed, DateUtils.addMinutes(to, -47), 6, null);
        // For node b, the metric at -59 lies in the first interval and gives 50. For node a, -52
        // and -51 share the second interval, giving (10+30)/2 = 20. The metric at -61 lies before
        // the hour, so a's first interval stays null instead of 90.
        metric(cpu, DateUtils.addMinutes(to, -59), 50, "iflmap b");
        metric(cpu, DateUtils.addMinutes(to, -52), 10, "iflmap a");
        metric(cpu, DateUtils.addMinutes(to, -51), 30, "iflmap a");
        metric(cpu, DateUtils.addMinutes(to, -61), 90, "iflmap a");
        MetricSearchRequest request = new MetricSearchRequest();
        request.setAgentId(agent.getId());
        // Only the end date is set, so the intervals are counted back from it.
        request.setToDate(to);

        MetricSearchResponse response = metricService.searchMetrics(request, ORGANIZATION);

        List<MetricData> processedSeries = response.getSimpleMetricDataMap().get(processed.getId());
        assertThat(values(processedSeries, 3)).containsExactly(2.0, null, 6.0);
        // An interval is dated by its end, so the first one reads to-55.
        assertThat(processedSeries.get(0).getCalculatedDate()).isEqualTo(DateUtils.addMinutes(to, -55));
        assertThat(response.getSimpleMetricDataMap()).doesNotContainKey(cpu.getId());
        assertThat(response.getMetricDataWithNodeNameMap().get(cpu.getId())).containsOnlyKeys("iflmap a", "iflmap b");
        assertThat(values(response.getMetricDataWithNodeNameMap().get(cpu.getId()).get("iflmap a"), 2)).containsExactly(null, 20.0);
        assertThat(values(response.getMetricDataWithNodeNameMap().get(cpu.getId()).get("iflmap b"), 1)).containsExactly(50.0);
    }
}
