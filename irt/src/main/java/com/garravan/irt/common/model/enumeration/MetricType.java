/*
 * Kinds of monitored metric: resource usage, latencies and message counts.
 */
package com.garravan.irt.common.model.enumeration;

public enum MetricType {
    CPU_USAGE,
    MEMORY_USAGE,
    IFLOW_LATENCY,
    MONITORING_STATUS_LATENCY,
    PROCESSED_MESSAGES,
    LONG_RUNNING_MESSAGES
}
