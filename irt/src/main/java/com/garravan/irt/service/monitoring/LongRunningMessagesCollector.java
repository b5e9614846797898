/*
 * Counts messages still in PROCESSING status within a recent time window and returns that count as
 * a single LONG_RUNNING_MESSAGES metric. The spec is looked up or created first. The spec, a
 * filter expression built here, the collecting date and the agent are then passed to the parent's
 * message processing log query helper, which produces the one metric in the list.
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
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;
import org.springframework.stereotype.Component;

@Component
@Slf4j
public class LongRunningMessagesCollector extends MplMonitoringCollector {

    private static final String PROCESSING = "PROCESSING";

    public LongRunningMessagesCollector(
            MetricMapper metricMapper,
            RequestContextCreationService requestContextCreationService,
            MessageProcessingLogClient messageProcessingLogClient
    ) {
        super(metricMapper, requestContextCreationService, messageProcessingLogClient);
    }

    @Override
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        MetricSpec longRunningCountMetricSpec = getOrCreateMetricSpec(agent, MetricType.LONG_RUNNING_MESSAGES, MetricUnit.COUNT);
        List<Metric> metrics = new ArrayList<>();
        metrics.add(
                createMetricFromMplServiceInvocation(
                        longRunningCountMetricSpec,
                        createFilter(collectingDate),
                        collectingDate,
                        MetricType.LONG_RUNNING_MESSAGES,
                        agent
                )
        );
        return metrics;
    }

    /**
     * Selects logs that ended no earlier than two hours before collectingDate and started no later
     * than one minute before it, with status PROCESSING. Example: collecting at 12:00 gives LogEnd
     * ge 10:00 and LogStart le 11:59. Messages that started within the last minute are therefore
     * not counted.
     */
    private String createFilter(Date collectingDate) {
        StringBuilder filterBuilder = new StringBuilder();
        String toDateFormatted = DATE_FORMAT.format(DateUtils.addMinutes(collectingDate, -1));
        String fromDateFormatted = DATE_FORMAT.format(DateUtils.addHours(collectingDate, -2));
        filterBuilder.append(
                String.format(
                        "LogEnd ge datetime'%s' and LogStart le datetime'%s' and Status eq '%s' ",
                        fromDateFormatted,
                        toDateFormatted,
                        PROCESSING
                )
        );
        return filterBuilder.toString();
    }
}
