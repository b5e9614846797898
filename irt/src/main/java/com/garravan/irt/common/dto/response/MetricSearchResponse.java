/*
 * Holds three maps keyed by String: metric specs, flat series of MetricData, and series grouped
 * under a second String key.
 */
package com.garravan.irt.common.dto.response;

import com.garravan.irt.common.model.MetricSpec;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MetricSearchResponse {
    private Map<String, MetricSpec> metricSpecMap;
    private Map<String, List<MetricData>> simpleMetricDataMap;
    /**
     * The inner map adds a second key level, so a lookup needs both an outer and an inner key to
     * reach a series.
     */
    private Map<String, Map<String, List<MetricData>>> metricDataWithNodeNameMap;

    /**
     * The three maps are stored as passed, so changes the caller makes to them later show up here.
     */
    public MetricSearchResponse(Map<String, MetricSpec> metricSpecMap, Map<String, List<MetricData>> simpleMetricDataMap, Map<String, Map<String, List<MetricData>>> metricDataWithNodeNameMap) {
        this.metricSpecMap = metricSpecMap;
        this.simpleMetricDataMap = simpleMetricDataMap;
        this.metricDataWithNodeNameMap = metricDataWithNodeNameMap;
    }
}
