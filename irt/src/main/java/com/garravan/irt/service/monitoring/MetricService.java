/*
 * Collects metrics for an agent from a fixed set of collectors and stores them, and answers metric
 * searches by turning stored samples into evenly spaced averaged points per metric spec.
 * Collection runs the collectors in the order registered at startup, continues past any collector
 * that throws, then inserts everything in one transaction. A search loads the matching metrics
 * sorted by collection time together with the agent's specs. It groups the metrics by spec id, and
 * for CPU and memory usage also by node name. Each group is then reduced to averages over equal
 * sub-intervals of the requested period.
 */
package com.garravan.irt.service.monitoring;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.MetricSpecSearchCriteria;
import com.garravan.irt.common.dto.request.MetricSearchRequest;
import com.garravan.irt.common.dto.response.MetricData;
import com.garravan.irt.common.dto.response.MetricSearchResponse;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.dao.MetricMapper;
import lombok.extern.slf4j.Slf4j;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class MetricService {

    /**
     * Filled once by initialize; its order is the order in which collectors run and in which their
     * metrics are inserted.
     */
    private final List<MonitoringCollector> monitoringCollectors = new ArrayList<>();
    private final SystemMonitoringCollector systemMonitoringCollector;
    private final InfrastructureMonitoringCollector infrastructureMonitoringCollector;
    private final CpiAvailabilityMonitoringCollector cpiAvailabilityMonitoringCollector;
    private final ProcessedMessagesCollector processedMessagesCollector;
    private final LongRunningMessagesCollector longRunningMessagesCollector;
    private final MetricMapper metricMapper;

    public MetricService(
            SystemMonitoringCollector systemMonitoringCollector,
            InfrastructureMonitoringCollector infrastructureMonitoringCollector,
            CpiAvailabilityMonitoringCollector cpiAvailabilityMonitoringCollector,
            ProcessedMessagesCollector processedMessagesCollector,
            LongRunningMessagesCollector longRunningMessagesCollector,
            MetricMapper metricMapper
    ) {
        this.systemMonitoringCollector = systemMonitoringCollector;
        this.infrastructureMonitoringCollector = infrastructureMonitoringCollector;
        this.cpiAvailabilityMonitoringCollector = cpiAvailabilityMonitoringCollector;
        this.processedMessagesCollector = processedMessagesCollector;
        this.longRunningMessagesCollector = longRunningMessagesCollector;
        this.metricMapper = metricMapper;
    }

    /**
     * Runs after constructor injection, so all five collectors are present; calling it again would
     * append them a second time and make each collect twice.
     */
    @PostConstruct
    public void initialize() {
        monitoringCollectors.add(systemMonitoringCollector);
        monitoringCollectors.add(infrastructureMonitoringCollector);
        monitoringCollectors.add(cpiAvailabilityMonitoringCollector);
        monitoringCollectors.add(processedMessagesCollector);
        monitoringCollectors.add(longRunningMessagesCollector);
    }

    public MetricSearchResponse searchMetrics(MetricSearchRequest metricSearchRequest, String organizationId) {
        log.debug("#searchMetrics(MetricSearchRequest metricSearchRequest, String organizationId): {}, {}", metricSearchRequest, organizationId);

        List<Metric> metrics = metricMapper.searchByCriteria(metricSearchRequest.toMetricSearchCriteria(organizationId));
        // Ascending time order is needed because the averaging walks each group's list forward
        // once and treats its entries as non-decreasing in time.
        metrics.sort(Comparator.comparing(Metric::getCollectedAt));
        MetricSpecSearchCriteria metricSpecSearchCriteria = new MetricSpecSearchCriteria(organizationId);
        metricSpecSearchCriteria.setAgentId(metricSearchRequest.getAgentId());
        List<MetricSpec> metricSpecs = metricMapper.searchMetricSpecsByCriteria(metricSpecSearchCriteria);
        Map<String, MetricSpec> metricSpecMap = Utils.buildIdToObjectMap(metricSpecs, AbstractEntity::getId);
        return distributeMetricsAndBuildResponse(metricSearchRequest, metrics, metricSpecMap);
    }

    public List<MetricSpec> getMetricSpecsByAgentId(String agentId, String organizationId) {
        log.debug("#getMetricSpecsByAgentId(String agentId, String organizationId): {}, {}", agentId, organizationId);

        MetricSpecSearchCriteria metricSpecSearchCriteria = new MetricSpecSearchCriteria(organizationId);
        metricSpecSearchCriteria.setAgentId(agentId);
        return metricMapper.searchMetricSpecsByCriteria(metricSpecSearchCriteria);
    }

    @Transactional
    public List<Metric> collectMetrics(Agent agent, Date collectingDate) {
        log.debug("#collectMetrics(Agent agent, Date collectingDate): {}, {}", agent, collectingDate);

        List<Metric> metrics = new ArrayList<>();
        for (MonitoringCollector monitoringCollector : monitoringCollectors) {
            try {
                // A collector that throws is logged and skipped, so the metrics of the others are
                // still returned and saved.
                metrics.addAll(monitoringCollector.collectMetrics(agent, collectingDate));
                log.debug("Metrics were successfully collect by {}", monitoringCollector.getClass().getName());
            } catch (Exception ex) {
                log.error(String.format("Cannot collect metrics from %s: ", monitoringCollector.getClass().getName()), ex);
            }
        }
        // Inserts start only after every collector has run; a runtime exception from an insert
        // rolls back all inserts made in this call.
        for (Metric metric : metrics) {
            metricMapper.insert(metric);
        }
        return metrics;
    }

    private MetricSearchResponse distributeMetricsAndBuildResponse(
            MetricSearchRequest metricSearchRequest,
            List<Metric> metrics,
            Map<String, MetricSpec> metricSpecMap
    ) {
        Map<String, List<Metric>> metricSpecIdToMetrics = Utils.buildMultiValueMapFromList(
                metrics,
                Metric::getMetricSpecId,
                Metric::getSelf
        );
        Map<String, List<MetricData>> simpleMetricDataMap = new HashMap<>();
        Map<String, Map<String, List<MetricData>>> metricDataWithNodeNameMap = new HashMap<>();
        for (Map.Entry<String, List<Metric>> entry : metricSpecIdToMetrics.entrySet()) {
            String metricSpecId = entry.getKey();
            // Each metric's spec id must be among the specs loaded for the request, since the type
            // is read from the spec without a null check.
            MetricSpec metricSpec = metricSpecMap.get(metricSpecId);
            MetricType metricType = metricSpec.getMetricType();
            List<Metric> metricsByType = entry.getValue();
            // CPU and memory usage get one averaged series per node name under the spec id; every
            // other type gets one series per spec.
            if (MetricType.CPU_USAGE.equals(metricType) || MetricType.MEMORY_USAGE.equals(metricType)) {
                Map<String, List<Metric>> nodeNameToMetrics = Utils.buildMultiValueMapFromList(
                        metricsByType,
                        Metric::getNodeName,
                        Metric::getSelf
                );
                Map<String, List<MetricData>> nodeNameToMetricDataMap = new HashMap<>();
                for (Map.Entry<String, List<Metric>> nodeNameToMetricsEntry : nodeNameToMetrics.entrySet()) {
                    List<MetricData> metricData = calculateAverageMetricValuesBasedOnPointsNumber(
                            metricSearchRequest.getTimePeriod(),
                            metricSearchRequest.getToDate(),
                            nodeNameToMetricsEntry.getValue()
                    );
                    nodeNameToMetricDataMap.put(nodeNameToMetricsEntry.getKey(), metricData);
                }
                metricDataWithNodeNameMap.put(metricSpecId, nodeNameToMetricDataMap);
            } else {
                List<MetricData> metricData = calculateAverageMetricValuesBasedOnPointsNumber(
                        metricSearchRequest.getTimePeriod(),
                        metricSearchRequest.getToDate(),
                        metricsByType
                );
                simpleMetricDataMap.put(metricSpecId, metricData);
            }
        }
        // The response carries the full spec map alongside both series maps, so callers can
        // resolve each spec id.
        return new MetricSearchResponse(metricSpecMap, simpleMetricDataMap, metricDataWithNodeNameMap);
    }

    private List<MetricData> calculateAverageMetricValuesBasedOnPointsNumber(
            MetricSearchRequest.TimePeriod timePeriod,
            Date toDate,
            List<Metric> metrics
    ) {
        Date fromDate = MetricSearchRequest.TimePeriod.getDateByTimePeriod(timePeriod, toDate);
        int maxNumberOfPoints = MetricSearchRequest.TimePeriod.getMaxNumberOfPointsByTimePeriod(timePeriod);
        List<Date> dates = new ArrayList<>();
        long gap = toDate.getTime() - fromDate.getTime();
        // Example: a 60-minute span with 4 points gives an interval of 900000 ms, with interval
        // ends at from+15, +30, +45 and +60 minutes.
        double interval = (double) gap / (double) maxNumberOfPoints;
        for (int i = 1; i <= maxNumberOfPoints; i++) {
            // The interval is cut to whole milliseconds before multiplying, so the last end can
            // fall slightly before toDate when the gap does not divide evenly by the point count.
            Date date = new Date(fromDate.getTime() + (long) interval * i);
            dates.add(date);
        }
        List<MetricData> metricDataList = new ArrayList<>();
        // The index is shared across intervals, so each metric is consumed at most once, in time
        // order.
        int metricIndex = 0;
        // Tracing the 4-point example with samples 10 at +5, 20 at +10 and 30 at +40 minutes gives
        // 15 at +15, null at +30, 30 at +45 and null at +60.
        for (Date endOfTheInterval : dates) {
            Date startOfTheInterval = new Date(endOfTheInterval.getTime() - (long) interval);
            int metricsNumber = 0;
            double metricValuesSum = 0;
            outerloop:
            while (metricIndex < metrics.size()) {
                Metric metric = metrics.get(metricIndex);
                // the last metric closes the interval it falls into
                if (metricIndex == metrics.size() - 1 && !metric.getCollectedAt().after(endOfTheInterval)) {
                    // The last metric is counted only if it lies inside this interval; in any
                    // later interval it falls before the start, so those intervals get empty
                    // points.
                    if (!metric.getCollectedAt().before(startOfTheInterval)) {
                        metricsNumber++;
                        metricValuesSum += metric.getMetricValue();
                    }
                    metricDataList.add(createMetricData(endOfTheInterval, metricsNumber, metricValuesSum));
                    break outerloop;
                } else if (metric.getCollectedAt().after(endOfTheInterval)) {
                    metricDataList.add(createMetricData(endOfTheInterval, metricsNumber, metricValuesSum));
                    break outerloop;
                }
                // Metrics that are not last are summed without a start check, so samples before
                // fromDate are counted in the first interval.
                metricsNumber++;
                metricValuesSum += metric.getMetricValue();
                metricIndex++;
            }
        }
        return metricDataList;
    }

    private MetricData createMetricData(Date endOfTheInterval, int metricsNumber, double metricValuesSum) {
        MetricData metricData = new MetricData();
        // An interval with no samples gets a null value rather than zero, which keeps it distinct
        // from a real zero reading.
        if (metricsNumber != 0) {
            metricData.setValue(metricValuesSum / metricsNumber);
        } else {
            metricData.setValue(null);
        }
        metricData.setCalculatedDate(endOfTheInterval);
        return metricData;
    }
}
