/*
 * A threshold condition on one metric: an operator and a threshold value that a metric reading is
 * tested against. It also holds a ThresholdStrategy, which this class stores but does not use.
 */
package com.garravan.irt.common.model.supporttool;

import com.garravan.irt.common.model.exception.ApplicationModelException;

import java.io.Serializable;

public class ThresholdRule implements Serializable {

    private String metricSpecId;
    private ThresholdOperator operator;
    private Double thresholdValue;
    private ThresholdStrategy strategy;

    /**
     * The reading goes on the left side, so with GREATER_THAN and threshold 10.0 a reading of 12.5
     * gives true. EQUAL and NOT_EQUAL use Double.equals, where NaN equals NaN and 0.0 differs from
     * -0.0, unlike ==. The other comparisons unbox, so a null reading or threshold throws
     * NullPointerException, as does a null operator at the switch. Any other operator constant
     * throws ApplicationModelException.
     */
    public boolean isValueSatisfyToRule(Double metricValue) {
        switch (operator) {
            case EQUAL:
                return metricValue.equals(thresholdValue);
            case GREATER_THAN:
                return metricValue > thresholdValue;
            case GREATER_OR_EQUAL_THAN:
                return metricValue >= thresholdValue;
            case LESS_THAN:
                return metricValue < thresholdValue;
            case LESS_OR_EQUAL_THAN:
                return metricValue <= thresholdValue;
            case NOT_EQUAL:
                return !metricValue.equals(thresholdValue);
            default:
                throw new ApplicationModelException(String.format("Unexpected Threshold Operator %s", operator));
        }
    }

    public String getMetricSpecId() {
        return this.metricSpecId;
    }

    public ThresholdOperator getOperator() {
        return this.operator;
    }

    public Double getThresholdValue() {
        return this.thresholdValue;
    }

    public ThresholdStrategy getStrategy() {
        return this.strategy;
    }

    public void setMetricSpecId(final String metricSpecId) {
        this.metricSpecId = metricSpecId;
    }

    public void setOperator(final ThresholdOperator operator) {
        this.operator = operator;
    }

    public void setThresholdValue(final Double thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    public void setStrategy(final ThresholdStrategy strategy) {
        this.strategy = strategy;
    }

    public String toString() {
        return "ThresholdRule(metricSpecId=" + this.getMetricSpecId() + ", operator=" + this.getOperator() + ", thresholdValue=" + this.getThresholdValue() + ", strategy=" + this.getStrategy() + ")";
    }
}
