/*
 * Produces one processed-messages count per agent per run. It gets or creates the agent's
 * PROCESSED_MESSAGES spec with a COUNT unit, builds a five-minute filter ending at the collection
 * time, and leaves the count call and error handling to the inherited MPL method.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.integration.cpi.client.MessageProcessingLogClient;
import com.garravan.irt.common.integration.RequestContextCreationService;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.MetricUnit;
import com.garravan.irt.dao.MetricMapper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ProcessedMessagesCollector extends MplMonitoringCollector {

    private static final Logger log = LoggerFactory.getLogger(ProcessedMessagesCollector.class);

    public ProcessedMessagesCollector(MetricMapper metricMapper,
                                      RequestContextCreationService requestContextCreationService,
                                      MessageProcessingLogClient messageProcessingLogClient) {
        super(metricMapper, requestContextCreationService, messageProcessingLogClient);
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        MetricSpec processedMessagesCountMetricSpec = getOrCreateMetricSpec(agent, MetricType.PROCESSED_MESSAGES, MetricUnit.COUNT);
        // The list always holds exactly one metric; a failed call still yields an entry with value
        // -1.0.
        List<Metric> metrics = new ArrayList<>();
        metrics.add(createMetricFromMplServiceInvocation(
            processedMessagesCountMetricSpec, createFilter(collectingDate), collectingDate, MetricType.PROCESSED_MESSAGES, agent
        ));
        return metrics;
    }

    /**
     * Selects logs whose run overlaps the five minutes before the collection time: they ended at
     * or after the window start and started at or before its end. At 10:07:00 GMT the window runs
     * from T10:02:00 to T10:07:00, so a message that ran from 10:01 to 10:03 counts.
     */
    private String createFilter(Date collectingDate) {
        StringBuilder filterBuilder = new StringBuilder();
        String toDateFormatted = DATE_FORMAT.format(collectingDate);
        String fromDateFormatted = DATE_FORMAT.format(DateUtils.addMinutes(collectingDate, -5));
        filterBuilder.append(String.format("LogEnd ge datetime'%s' and LogStart le datetime'%s'", fromDateFormatted, toDateFormatted));
        return filterBuilder.toString();
    }
}
