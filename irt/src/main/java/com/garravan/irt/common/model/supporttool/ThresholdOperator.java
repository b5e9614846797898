package com.garravan.irt.common.model.supporttool;

/**
 * How a metric value is compared with the threshold of a rule.
 */
public enum ThresholdOperator {
    EQUAL,
    NOT_EQUAL,
    GREATER_THAN,
    GREATER_OR_EQUAL_THAN,
    LESS_THAN,
    LESS_OR_EQUAL_THAN
}
