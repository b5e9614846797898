/*
 * Describes an alert raised when a metric crosses a threshold: the metric list and spec
 * identifiers, the metric type, a threshold operator and value, and the collected samples. The
 * platform is fixed to CPI, the only alert type offered is the CPI metric alert, and reprocessing
 * is reported as unsupported.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.enumeration.MetricType;
import com.garravan.irt.common.model.enumeration.Platform;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString(callSuper = true)
public class MetricAlertMetadata extends AlertMetadata {

    private String metricListId;
    private String metricSpecId;
    private MetricType metricType;
    private ThresholdOperator thresholdOperator;
    private Double thresholdValue;
    /**
     * Each entry is one sampled value with its node name and collection time.
     */
    private List<MetricDto> metricDtoList;

    @Override
    public Platform getPlatform() {
        return Platform.CPI;
    }

    @Override
    public List<AlertType> getPossibleAlertTypes() {
        return Collections.singletonList(AlertType.CPI_METRIC_ALERT);
    }

    @Override
    public boolean isSupportsReprocessing() {
        return false;
    }

    @Getter
    @Setter
    @EqualsAndHashCode
    @AllArgsConstructor
    @NoArgsConstructor
    @ToString
    public static class MetricDto implements Serializable {

        private String id;
        private Date collectedAt;
        private Double metricValue;
        private String nodeName;
    }

}
