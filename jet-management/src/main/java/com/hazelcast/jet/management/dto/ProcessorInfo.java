/*
 * Builds the figures of one processor of a vertex. It uses one tag expression for everything the
 * processor reports and a narrower one that drops the snapshot ordinal for traffic counts. Queue
 * figures use the wider expression, and the member comes from the tags of the processor's
 * queuesSize series.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import com.hazelcast.jet.management.metrics.tsdb.TimeSeries;
import lombok.Data;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagNotEquals;

/**
 * One processor (parallel instance) of a vertex in one execution: the member it runs on, what it
 * received and emitted (snapshot traffic excluded) and the fill of its input queues.
 */
@Data
public class ProcessorInfo {
    private static final long ONE_MINUTE = 60_000;

    private int processorId;
    private String member;
    private long totalIn;
    private long lastMinIn;
    private long totalOut;
    private long lastMinOut;
    private long queuesSize;
    private long queuesCapacity;

    public ProcessorInfo(String jobId, String vertex, String executionId, int processorId, MetricsStore store) {
        this.processorId = processorId;
        // Selects every series of this processor, whatever its ordinal.
        TagExpression proc = and(tagEquals("job", jobId), tagEquals("exec", executionId),
                tagEquals("vertex", vertex), tagEquals("proc", String.valueOf(processorId)));
        TagExpression traffic = and(proc, tagNotEquals("ordinal", "snapshot"));
        // The member is taken from the first queuesSize series; it stays null until the processor
        // has reported that metric.
        this.member = store.query("queuesSize", proc).findFirst()
                           .map(TimeSeries::tags).map(t -> t.get("member")).orElse(null);
        this.totalIn = store.sumLast("receivedCount", traffic);
        this.lastMinIn = store.sumIncrease("receivedCount", traffic, ONE_MINUTE);
        this.totalOut = store.sumLast("emittedCount", traffic);
        this.lastMinOut = store.sumIncrease("emittedCount", traffic, ONE_MINUTE);
        // Summed over all matching series, so the size and capacity cover all of the processor's
        // input queues together.
        this.queuesSize = store.sumLast("queuesSize", proc);
        this.queuesCapacity = store.sumLast("queuesCapacity", proc);
    }
}
