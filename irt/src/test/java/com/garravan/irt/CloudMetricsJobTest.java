/*
 * Collects metrics for a newly inserted tenant agent directly through MetricService, then finds
 * them again through the metric search endpoint, filtered by agent id and MEMORY_USAGE.
 */
package com.garravan.irt;

import static org.assertj.core.api.Assertions.assertThat;

import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.service.monitoring.MetricService;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;

/** J50: metrics of a CPI tenant (the cloud stand-in) are collected, stored and found by the metric search. */
class CloudMetricsJobTest extends JobTestBase {

    @Autowired
    private AgentDao agentDao;

    @Autowired
    private MetricService metricService;

    @Test
    void j50CollectsNodeLoadAndFindsIt() {
        Agent agent = CloudStandInSupport.insertCpiAgent(agentDao, ORGANIZATION, "J50");

        // collectMetrics is called directly rather than through an endpoint, with the current
        // date, and returns the metrics it gathered.
        List<Metric> metrics = metricService.collectMetrics(agent, new Date());

        // anySatisfy needs only one metric whose node name contains iflmap and whose value is not
        // negative; other metrics may differ.
        assertThat(metrics).anySatisfy(metric -> {
            assertThat(metric.getNodeName()).contains("iflmap");
            assertThat(metric.getMetricValue()).isGreaterThanOrEqualTo(0.0);
        });
        Map<String, Object> found = call(HttpMethod.POST, "/api/metric/search", signIn(),
            Map.of("agentId", agent.getId(), "metricType", "MEMORY_USAGE"));
        // The search result is checked only for the node name in the text of its data.
        assertThat(found.get("data").toString()).contains("iflmap");
    }
}
