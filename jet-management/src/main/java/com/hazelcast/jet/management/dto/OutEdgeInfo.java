package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import lombok.Data;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;

/**
 * An output of a vertex in one execution: what {@code vertex} emitted on output ordinal
 * {@code ordinal}, summed over its processors. {@link VertexInfo} keys these by target vertex.
 */
@Data
public class OutEdgeInfo {
    private static final long ONE_MINUTE = 60_000;

    private String jobId;
    private String vertex;
    private String executionId;
    private int ordinal;
    private long totalOut;
    private long lastMinOut;

    public OutEdgeInfo(String jobId, String vertex, String executionId, int ordinal, MetricsStore store) {
        this.jobId = jobId;
        this.vertex = vertex;
        this.executionId = executionId;
        this.ordinal = ordinal;
        TagExpression tags = and(tagEquals("job", jobId), tagEquals("exec", executionId),
                tagEquals("vertex", vertex), tagEquals("ordinal", String.valueOf(ordinal)));
        this.totalOut = store.sumLast("emittedCount", tags);
        this.lastMinOut = store.sumIncrease("emittedCount", tags, ONE_MINUTE);
    }

    private OutEdgeInfo(OutEdgeInfo a, OutEdgeInfo b) {
        this.jobId = a.jobId;
        this.vertex = a.vertex;
        this.executionId = a.executionId;
        this.ordinal = Math.min(a.ordinal, b.ordinal);
        this.totalOut = a.totalOut + b.totalOut;
        this.lastMinOut = a.lastMinOut + b.lastMinOut;
    }

    /**
     * Merges two outputs of the same vertex to the same target vertex (two edges between one pair
     * of vertices): the counts are summed, the lower ordinal is kept.
     */
    public static OutEdgeInfo merger(OutEdgeInfo a, OutEdgeInfo b) {
        return new OutEdgeInfo(a, b);
    }
}
