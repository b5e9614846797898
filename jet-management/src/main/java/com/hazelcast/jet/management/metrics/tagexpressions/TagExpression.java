package com.hazelcast.jet.management.metrics.tagexpressions;

import java.util.Map;

/**
 * A condition on the tags of a time series (for example {@code job=..., vertex=..., member=...}).
 * Built with the factory methods of {@link TagExpressions}.
 */
@FunctionalInterface
public interface TagExpression {

    /**
     * @param tags the tags of one series, never {@code null}
     * @return whether the series matches
     */
    boolean matches(Map<String, String> tags);
}
