package com.hazelcast.jet.management.metrics.tagexpressions;

import java.util.Arrays;
import java.util.Objects;

/**
 * Factory of {@link TagExpression}s used to select time series from the
 * {@link com.hazelcast.jet.management.metrics.MetricsStore}.
 */
public final class TagExpressions {

    private TagExpressions() {
    }

    /** Matches series whose tag {@code tag} is present and equal to {@code value}. */
    public static TagExpression tagEquals(String tag, String value) {
        Objects.requireNonNull(tag, "tag");
        return tags -> value != null && value.equals(tags.get(tag));
    }

    /**
     * Matches series whose tag {@code tag} is not equal to {@code value}. A series without the tag
     * matches: e.g. {@code tagNotEquals("ordinal", "snapshot")} keeps the per-processor
     * {@code queuesSize} series, which carry no ordinal.
     */
    public static TagExpression tagNotEquals(String tag, String value) {
        Objects.requireNonNull(tag, "tag");
        return tags -> !Objects.equals(value, tags.get(tag));
    }

    /** Matches series that match every one of {@code expressions} (all series when none is given). */
    public static TagExpression and(TagExpression... expressions) {
        TagExpression[] copy = Arrays.copyOf(expressions, expressions.length);
        return tags -> {
            for (TagExpression e : copy) {
                if (!e.matches(tags)) {
                    return false;
                }
            }
            return true;
        };
    }
}
