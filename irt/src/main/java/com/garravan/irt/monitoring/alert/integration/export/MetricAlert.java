/*
 * Defines a threshold alert that carries the inherited alert fields plus the metric identifiers,
 * the operator and value it was checked against, and the readings attached to it. Jackson writes
 * the listed properties in the order given.
 */
package com.garravan.irt.monitoring.alert.integration.export;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.supporttool.ThresholdOperator;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
@JsonPropertyOrder({"agentSystemId", "platform", "alertType", "possibleAlertTypes", "alertId", "groupId", "ruleId", "consumerId", "alertTime", "dayOfWeek", "supportsReprocessing",
        "rule", "notificationMessage", "metricListId", "metricSpecId", "metricType", "thresholdOperator", "thresholdValue", "metrics"})
public class MetricAlert extends AlertDto {

    private String metricListId;
    private String metricSpecId;
    private MetricType metricType;
    private ThresholdOperator thresholdOperator;
    // Boxed, so it can be left null, unlike a primitive double that would default to zero.
    private Double thresholdValue;
    private List<Metric> metrics;

    // One entry of the metrics list, each with its own value and collection time.
    @Getter
    @Setter
    @ToString
    public static class Metric {

        private String id;
        private Date collectedAt;
        private Double metricValue;
        private String nodeName;
    }

}
