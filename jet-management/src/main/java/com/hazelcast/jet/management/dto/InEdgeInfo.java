package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import lombok.Data;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;

/**
 * An input of a vertex in one execution: what {@code vertex} received on input ordinal
 * {@code ordinal}, summed over its processors. {@link VertexInfo} keys these by source vertex.
 */
@Data
public class InEdgeInfo {
    private static final long ONE_MINUTE = 60_000;

    private String jobId;
    private String vertex;
    private String executionId;
    private int ordinal;
    private long totalIn;
    private long lastMinIn;
    private long receivedBatches;

    public InEdgeInfo(String jobId, String vertex, String executionId, int ordinal, MetricsStore store) {
        this.jobId = jobId;
        this.vertex = vertex;
        this.executionId = executionId;
        this.ordinal = ordinal;
        TagExpression tags = and(tagEquals("job", jobId), tagEquals("exec", executionId),
                tagEquals("vertex", vertex), tagEquals("ordinal", String.valueOf(ordinal)));
        this.totalIn = store.sumLast("receivedCount", tags);
        this.lastMinIn = store.sumIncrease("receivedCount", tags, ONE_MINUTE);
        this.receivedBatches = store.sumLast("receivedBatches", tags);
    }

    private InEdgeInfo(InEdgeInfo a, InEdgeInfo b) {
        this.jobId = a.jobId;
        this.vertex = a.vertex;
        this.executionId = a.executionId;
        this.ordinal = Math.min(a.ordinal, b.ordinal);
        this.totalIn = a.totalIn + b.totalIn;
        this.lastMinIn = a.lastMinIn + b.lastMinIn;
        this.receivedBatches = a.receivedBatches + b.receivedBatches;
    }

    /**
     * Merges two inputs of the same vertex from the same source vertex (two edges between one pair
     * of vertices): the counts are summed, the lower ordinal is kept.
     */
    public static InEdgeInfo merger(InEdgeInfo a, InEdgeInfo b) {
        return new InEdgeInfo(a, b);
    }
}
