/*
 * Holds the metrics of one DAG edge for a job's latest execution. The constructor fixes the
 * execution id from the store, then builds one tag expression for the source side and one for the
 * target side. It queries totals, last-minute increases and per-processor values with those
 * expressions. Every query is pinned to the same job and execution, so series from earlier runs
 * are not mixed in.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.Job;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import com.hazelcast.jet.management.metrics.tsdb.TimeSeries;
import lombok.Data;

import java.util.Map;
import java.util.TreeMap;

import static com.hazelcast.jet.Util.idToString;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;

/**
 * One edge of a job's DAG ({@code /api/jobs/{id}/{source}/{fromOrdinal}/{target}/{toOrdinal}}) in the
 * job's latest execution: what the source vertex emitted on output ordinal {@code fromOrdinal} and
 * what the target vertex received on input ordinal {@code toOrdinal}, in total, over the last minute
 * and per processor.
 */
@Data
public class EdgeInfo {
    /**
     * Window in milliseconds passed to sumIncrease for the last-minute figures.
     */
    private static final long ONE_MINUTE = 60_000;

    private String jobId;
    private String executionId;
    private String sourceVertex;
    private int fromOrdinal;
    private String targetVertex;
    private int toOrdinal;
    private long totalEmitted;
    private long lastMinEmitted;
    private long totalReceived;
    private long lastMinReceived;
    private long receivedBatches;
    private Map<Integer, Long> emittedByProcessor = new TreeMap<>();
    private Map<Integer, Long> receivedByProcessor = new TreeMap<>();

    public EdgeInfo(Job job, String sourceVertex, int fromOrdinal, String targetVertex, int toOrdinal, MetricsStore store) {
        this.jobId = idToString(job.getId());
        // The execution id comes from the metrics store. The later queries use it, so their
        // figures belong to the execution the store saw last.
        this.executionId = store.lastExecutionId(jobId);
        this.sourceVertex = sourceVertex;
        this.fromOrdinal = fromOrdinal;
        this.targetVertex = targetVertex;
        this.toOrdinal = toOrdinal;

        // The "ordinal" tag is matched against fromOrdinal for the emitting side and toOrdinal for
        // the receiving side. For example, edge 0→1 reads emittedCount with ordinal 0 on the
        // source and receivedCount with ordinal 1 on the target.
        TagExpression out = and(tagEquals("job", jobId), tagEquals("exec", executionId),
                tagEquals("vertex", sourceVertex), tagEquals("ordinal", String.valueOf(fromOrdinal)));
        TagExpression in = and(tagEquals("job", jobId), tagEquals("exec", executionId),
                tagEquals("vertex", targetVertex), tagEquals("ordinal", String.valueOf(toOrdinal)));
        // Totals come from sumLast over every series the expression matches, one per processor
        // when each processor reports its own series.
        this.totalEmitted = store.sumLast("emittedCount", out);
        this.lastMinEmitted = store.sumIncrease("emittedCount", out, ONE_MINUTE);
        this.totalReceived = store.sumLast("receivedCount", in);
        this.lastMinReceived = store.sumIncrease("receivedCount", in, ONE_MINUTE);
        this.receivedBatches = store.sumLast("receivedBatches", in);
        // The per-processor maps are filled from the same expressions, one entry per "proc" tag
        // value.
        store.query("emittedCount", out).forEach(ts -> add(emittedByProcessor, ts));
        store.query("receivedCount", in).forEach(ts -> add(receivedByProcessor, ts));
    }

    /**
     * merge with Long::sum adds up series that carry the same processor number. The TreeMap keeps
     * processors in ascending order. A series whose "proc" tag is not a number makes
     * Integer.valueOf throw, and the constructor with it.
     */
    private static void add(Map<Integer, Long> byProcessor, TimeSeries ts) {
        byProcessor.merge(Integer.valueOf(ts.tags().get("proc")), ts.queryLast(), Long::sum);
    }
}
