package com.hazelcast.jet.management.metrics;

import com.hazelcast.internal.metrics.MetricsUtil;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

/**
 * Conversions between Jet's metric names ({@code [module=jet,job=...,vertex=...,metric=emittedCount]})
 * and the tag maps that the management center stores series under.
 */
public final class McMetricsUtil {

    /** The tag that holds the metric's own name, e.g. {@code runtime.usedMemory}. */
    public static final String METRIC_TAG = "metric";
    /** The tag that the management center adds: the UUID of the member that reported the value. */
    public static final String MEMBER_TAG = "member";

    private McMetricsUtil() {
    }

    /**
     * Parses a metric name as sent by a Jet 0.7 member. Bracketed names
     * ({@code [k=v,k=v,...]}) are split into their tags, in their order; a plain name becomes
     * the single tag {@code metric=<name>}.
     */
    public static Map<String, String> parseMetricName(String name) {
        Map<String, String> tags = new LinkedHashMap<>();
        if (name.startsWith("[") && name.endsWith("]")) {
            for (Map.Entry<String, String> e : MetricsUtil.parseMetricName(name)) {
                tags.put(e.getKey(), e.getValue());
            }
        } else {
            tags.put(METRIC_TAG, name);
        }
        return tags;
    }

    /**
     * Joins a tag map back into one name, {@code [k=v,k=v,...]}, in the map's order, escaping the
     * special characters of keys and values. Different tag maps give different names, so the result
     * identifies one series (the {@code member} tag keeps equal metrics of two members apart).
     */
    public static String joinParsedMetricName(Map<String, String> tags) {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (Map.Entry<String, String> e : (tags == null ? Collections.<String, String>emptyMap() : tags).entrySet()) {
            joiner.add(MetricsUtil.escapeMetricNamePart(e.getKey()) + '='
                    + MetricsUtil.escapeMetricNamePart(String.valueOf(e.getValue())));
        }
        return joiner.toString();
    }
}
