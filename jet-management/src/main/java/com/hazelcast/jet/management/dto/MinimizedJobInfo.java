/*
 * Builds the summary row of one job in the job list. It copies the summary's fields, resolves the
 * execution id, then counts items at the job's edges: what source vertices emitted and what sink
 * vertices received, excluding the snapshot ordinal.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.jet.core.JobStatus;
import com.hazelcast.jet.impl.JobSummary;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import lombok.Data;

import static com.hazelcast.jet.Util.idToString;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagNotEquals;

/**
 * One line of the job list ({@code /api/jobs}): the job's summary and its throughput, i.e. the items
 * its sources emitted ({@code totalIn}) and its sinks received ({@code totalOut}) in the current
 * execution, in total and over the last minute.
 */
@Data
public class MinimizedJobInfo {
    private static final long ONE_MINUTE = 60_000;

    private String id;
    private String name;
    private JobStatus status;
    private long submissionTime;
    private long completionTime;
    private String failureReason;
    private String executionId;
    private long totalIn;
    private long totalOut;
    private long lastMinIn;
    private long lastMinOut;

    public MinimizedJobInfo(JobSummary summary, MetricsStore store) {
        this.id = idToString(summary.getJobId());
        this.name = summary.getName();
        this.status = summary.getStatus();
        this.submissionTime = summary.getSubmissionTime();
        this.completionTime = summary.getCompletionTime();
        this.failureReason = summary.getFailureReason();
        // An execution id of 0 counts as none, and the last execution the store has seen for this
        // job is used instead, as JobInfo does.
        this.executionId = summary.getExecutionId() != 0 ? idToString(summary.getExecutionId()) : store.lastExecutionId(id);

        // Source and sink vertices are picked by their "source" and "sink" tags rather than by
        // name. totalIn therefore counts items entering the job and totalOut counts items leaving
        // it.
        TagExpression sources = and(tagEquals("job", id), tagEquals("exec", executionId),
                tagEquals("source", "true"), tagNotEquals("ordinal", "snapshot"));
        TagExpression sinks = and(tagEquals("job", id), tagEquals("exec", executionId),
                tagEquals("sink", "true"), tagNotEquals("ordinal", "snapshot"));
        // Sums run across every source (or sink) vertex and all their processors, so a job with
        // two sources shows their combined count.
        this.totalIn = store.sumLast("emittedCount", sources);
        this.lastMinIn = store.sumIncrease("emittedCount", sources, ONE_MINUTE);
        this.totalOut = store.sumLast("receivedCount", sinks);
        this.lastMinOut = store.sumIncrease("receivedCount", sinks, ONE_MINUTE);
    }
}
