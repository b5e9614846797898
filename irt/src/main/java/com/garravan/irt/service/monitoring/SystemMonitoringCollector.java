/*
 * Reads CPU and memory usage for each node of an agent's tenant through the operations client.
 * Cloud Foundry agents get an empty list. Otherwise one HTTP client and one CSRF token are
 * obtained and reused for the participant-list call, which lists the nodes, and for one statistics
 * call per node. Each node with statistics yields two metrics, CPU then memory, both in percent,
 * tagged with the node's type and name.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.common.entity.ConnectionProperties;
import com.garravan.integration.common.factory.HttpClientsFactory;
import com.garravan.integration.cpi.client.OperationsClient;
import com.garravan.integration.cpi.entity.monitoring.NodeProcessStatisticCommandRequest;
import com.garravan.integration.cpi.entity.monitoring.NodeProcessStatisticCommandResponse;
import com.garravan.integration.cpi.entity.monitoring.ParticipantListCommandNodes;
import com.garravan.integration.cpi.entity.monitoring.ParticipantListCommandResponse;
import com.garravan.irt.common.integration.CommonClientHelper;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.http.client.HttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class SystemMonitoringCollector extends MonitoringCollector {

    private static final Logger log = LoggerFactory.getLogger(SystemMonitoringCollector.class);

    private final OperationsClient operationsClient;
    /**
     * Qualified bean, so clients come from the factory configured for cloud integration.
     */
    private final HttpClientsFactory httpClientsFactory;

    public SystemMonitoringCollector(
        MetricMapper metricMapper,
        OperationsClient operationsClient,
        @Qualifier("httpClientsFactoryForCloudIntegration") HttpClientsFactory httpClientsFactory
    ) {
        super(metricMapper);
        this.operationsClient = operationsClient;
        this.httpClientsFactory = httpClientsFactory;
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        List<Metric> metrics = new ArrayList<>();
        // Returned before any HTTP client or token is created, so no network calls are made for
        // these agents.
        if (Agent.CloudPlatformType.CLOUD_FOUNDRY.equals(agent.getDeserializedAdditionalData().getCloudPlatformType())) {
            return metrics;
        }
        HttpClient client = this.httpClientsFactory.createHttpClient();
        ConnectionProperties connectionProperties = CommonClientHelper.transformToConnectionProperties(agent);
        // The token is fetched once and passed to every following call on the same client.
        String csrfToken = operationsClient.getCsrfToken(connectionProperties, client);
        ParticipantListCommandResponse participantListCommandResponse = this.operationsClient.callParticipantListCommand(connectionProperties, client, csrfToken);
        // A missing response, missing participant information or empty node list all end with an
        // empty list, and then no metric spec is created either.
        if(participantListCommandResponse == null || participantListCommandResponse.getParticipantInformation() == null
            || CollectionUtils.isEmpty(participantListCommandResponse.getParticipantInformation().getNodes())) {
            return metrics;
        }
        for(ParticipantListCommandNodes node : participantListCommandResponse.getParticipantInformation().getNodes()) {
            NodeProcessStatisticCommandRequest nodeProcessStatisticCommandRequest = new NodeProcessStatisticCommandRequest();
            nodeProcessStatisticCommandRequest.setNodeId(node.getId());
            NodeProcessStatisticCommandResponse nodeProcessStatisticCommandResponse =  this.operationsClient.callNodeProcessStatisticCommand(
                                                                                        connectionProperties,
                                                                                        client,
                                                                                        csrfToken,
                                                                                        nodeProcessStatisticCommandRequest
                                                                                        );
            // A node without statistics gives no metrics; the remaining nodes are still processed.
            if(nodeProcessStatisticCommandResponse == null || nodeProcessStatisticCommandResponse.getInfo() == null) {
                continue;
            }

            // Tag stored in each metric so rows of the same spec can be told apart per node: type
            // T and name N give T_N.
            String name = String.format("%s_%s", node.getNodeType(), node.getName());

            // The same two specs serve every node of the agent; the first node with statistics may
            // insert them and later nodes find them by agent and type.
            MetricSpec cpuUsageMetricSpec = getOrCreateMetricSpec(agent, MetricType.CPU_USAGE, MetricUnit.PERCENT);
            MetricSpec memoryUsageMetricSpec = getOrCreateMetricSpec(agent, MetricType.MEMORY_USAGE, MetricUnit.PERCENT);

            Metric cpuMetric = new Metric(cpuUsageMetricSpec.getId(), collectingDate, nodeProcessStatisticCommandResponse.getInfo().getCpu(), name);
            metrics.add(cpuMetric);

            Metric memoryMetric = new Metric(memoryUsageMetricSpec.getId(), collectingDate, nodeProcessStatisticCommandResponse.getInfo().getMemory(), name);
            metrics.add(memoryMetric);
        }
        // No exception is caught here, so a failing client call ends this agent's collection with
        // that exception and none of the metrics gathered so far are returned.
        return metrics;
    }
}
