/*
 * Chart kinds of a reportlet; HighchartsService looks them up by exact constant name.
 */
package com.fendenex.environet.evo.analytics.svc;

public enum ReportletChartType {
    BAR_CHART,
    GAUGE,
    HALF_GAUGE,
    PIE_CHART,
    QUICK_LABEL,
    SCATTER_PLOT,
    SIMPLE_VALUE,
    TABLE,
    TIME_SERIES,
    USER_IMAGE,
    USER_TEXT;
}
