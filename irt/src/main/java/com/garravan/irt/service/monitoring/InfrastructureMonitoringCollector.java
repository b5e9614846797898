/*
 * Measures the round-trip time of an HTTP POST with an empty body to the latencytest path on the
 * agent's message processing host, and returns it as one IFLOW_LATENCY metric in milliseconds. The
 * URL comes from the agent's protocol and port and the processing host in its additional data.
 * Connection and sending properties are also derived from the agent. Only a 200 response records
 * the latency; any other status, or an exception, records -1.0.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.cpi.client.HttpComponentMessageSender;
import com.garravan.integration.cpi.entity.message_sender.MessageSendingAdditionalProperties;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;
import com.garravan.irt.pro.integration.util.IntegrationDirectoryUtils;
import com.garravan.irt.util.MessageSendingUtils;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class InfrastructureMonitoringCollector extends MonitoringCollector {

    private final HttpComponentMessageSender httpComponentMessageSender;

    public InfrastructureMonitoringCollector(
            MetricMapper metricMapper,
            HttpComponentMessageSender httpComponentMessageSender
    ) {
        super(metricMapper);
        this.httpComponentMessageSender = httpComponentMessageSender;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();
        // The host is the message processing host from the agent's additional data, not the
        // agent's main host, so the request goes to the runtime node.
        String iflmapUrl = Agent.buildUrl(agent.getProtocol(), agent.getDeserializedAdditionalData().getMessageProcessingHost(), agent.getPort());
        String url = String.format("%s/http/figafirt/latencytest", iflmapUrl);
        HttpEntity<byte[]> request = new HttpEntity<byte[]>("".getBytes());

        MetricSpec iFlowLatencyMetricSpec = getOrCreateMetricSpec(agent, MetricType.IFLOW_LATENCY, MetricUnit.MILLISECONDS);
        // Timing starts before the sending properties and connection properties are built, so that
        // work counts toward the measured latency.
        long startTime = System.currentTimeMillis();
        boolean csrfProtected = false;
        MessageSendingAdditionalProperties additionalProperties = MessageSendingUtils.createMessageSendingAdditionalPropertiesByAgent(agent, false);
        Metric metric;
        try {
            ResponseEntity<String> responseEntity = httpComponentMessageSender.sendMessage(IntegrationDirectoryUtils.extractConnectionPropertiesFromAgentUsingPlatformType(agent), url, HttpMethod.POST, request, additionalProperties);
            long latency = System.currentTimeMillis() - startTime;
            // Example: a 200 after 350 ms stores 350.0, while a 500 after 350 ms stores -1.0 and
            // logs the status code at error level.
            if (responseEntity.getStatusCodeValue() == 200) {
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, (double) latency, null);
            } else {
                log.error("Cannot collect IFLOW_LATENCY metric because response code is {}", responseEntity.getStatusCodeValue());
                metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1.0, null);
            }
        } catch (Exception ex) {
            // An exception is logged at warn level with only its message, not the stack trace,
            // unlike the non-200 case, which logs at error level.
            log.warn("Cannot collect IFLOW_LATENCY metric: {}", ExceptionUtils.getMessage(ex));
            metric = new Metric(iFlowLatencyMetricSpec.getId(), collectingDate, -1.0, null);
        }
        metrics.add(metric);
        return metrics;
    }
}
