/*
 * Lists the two alerting strategies a ThresholdRule can carry.
 */
package com.garravan.irt.common.model.supporttool;

public enum ThresholdStrategy {

    ALERT_PER_METRIC,
    ALERT_PER_SUPPORT_TOOL_INTERVAL

}
