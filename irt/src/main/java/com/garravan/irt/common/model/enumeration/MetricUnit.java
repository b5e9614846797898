/*
 * Units in which metric values are expressed: percent, milliseconds or counts.
 */
package com.garravan.irt.common.model.enumeration;

public enum MetricUnit {
    PERCENT,
    MILLISECONDS,
    COUNT
}
