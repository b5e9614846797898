/*
 * Shared base for collectors that count message processing logs. It asks the CPI client how many
 * logs match a filter string, using a request context built from the agent, and wraps the count in
 * a metric for the given spec and collection time. Subclasses supply the filter and the spec.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public abstract class MplMonitoringCollector extends MonitoringCollector {

    private static final Logger log = LoggerFactory.getLogger(MplMonitoringCollector.class);

    /**
     * Thread-safe formatter for filter timestamps, always in GMT with no zone suffix, so 10:07:00
     * GMT renders as the date followed by T10:07:00.
     */
    public static final FastDateFormat DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd'T'HH:mm:ss", TimeZone.getTimeZone("GMT"));

    private final RequestContextCreationService requestContextCreationService;
    private final MessageProcessingLogClient messageProcessingLogClient;

    protected MplMonitoringCollector(MetricMapper metricMapper,
                                     RequestContextCreationService requestContextCreationService,
                                     MessageProcessingLogClient messageProcessingLogClient) {
        super(metricMapper);
        this.requestContextCreationService = requestContextCreationService;
        this.messageProcessingLogClient = messageProcessingLogClient;
    }

    public Metric createMetricFromMplServiceInvocation(MetricSpec metricSpec, String filterBuilder, Date collectingDate, MetricType metricType, Agent agent) {
        Metric metric;
        // Any exception from building the context or calling the client is logged with the metric
        // type, which serves only that message. It becomes a metric with value -1.0, so the caller
        // still gets one metric and a failure stays distinct from a real count of zero.
        try {
            int messagesCount = messageProcessingLogClient.getCountOfMessageProcessingLogsByFilter(
                requestContextCreationService.createRequestContext(agent),
                filterBuilder
            );
            metric = new Metric(metricSpec.getId(), collectingDate, (double) messagesCount, null);
        } catch (Exception ex) {
            log.error(String.format("Cannot collect %s metric: %s", metricType, ex.getMessage()), ex);
            metric = new Metric(metricSpec.getId(), collectingDate, -1.0, null);
        }
        return metric;
    }
}
