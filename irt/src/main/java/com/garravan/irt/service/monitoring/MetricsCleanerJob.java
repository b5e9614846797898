/*
 * Deletes one organization's metrics older than a fixed retention window. The organization comes
 * from the Camel message header, and the count query and the delete run in one transaction.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.dao.MetricMapper;

import java.util.Date;
import java.util.List;

import org.apache.camel.Header;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class MetricsCleanerJob {

    private static final Logger log = LoggerFactory.getLogger(MetricsCleanerJob.class);

    private final MetricMapper metricMapper;

    /**
     * Retention length in days; with 30, a run at noon sets the cut-off to noon thirty days
     * earlier.
     */
    public static int LIFETIME_PERIOD_VALUE = 30;

    @Transactional
    public void cleanMetrics(@Header("organizationId") String organizationId) {
        Date toDate = DateUtils.addDays(new Date(), - LIFETIME_PERIOD_VALUE);
        MetricSearchCriteria metricSearchCriteria = new MetricSearchCriteria(organizationId);
        metricSearchCriteria.setToDate(toDate);
        // The delete's result isn't used, so the logged count comes from this search, which runs
        // first with the same organization and cut-off.
        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchCriteria);
        metricMapper.deleteByOrganizationIdAndToDate(organizationId, toDate);
        log.debug("{} metrics were deleted for organization {}", metrics.size(), organizationId);
    }

    public MetricsCleanerJob(final MetricMapper metricMapper) {
        this.metricMapper = metricMapper;
    }
}
