/*
 * Builds the detail view of one job. It reads the job's fields, then looks up its summary for
 * completion data and the execution id. If the job record still exists, it parses the DAG JSON
 * into Vertex and Edge objects. Vertex and Edge are inner classes whose constructors call
 * vertexTags, which reads the outer id and executionId. Both fields must therefore be set before
 * any vertex or edge is built. All metric queries share that one job and execution and leave out
 * snapshot traffic.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.com.eclipsesource.json.Json;
import com.hazelcast.com.eclipsesource.json.JsonObject;
import com.hazelcast.com.eclipsesource.json.JsonValue;
import com.hazelcast.jet.JetInstance;
import com.hazelcast.jet.Job;
import com.hazelcast.jet.core.JobStatus;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.jet.impl.JobRecord;
import com.hazelcast.jet.impl.JobSummary;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import lombok.Data;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import static com.hazelcast.jet.Util.idToString;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagNotEquals;

/**
 * Details of one job ({@code /api/jobs/{id}}): its summary, the vertices and edges of its DAG (read
 * from the job record in IMap {@code __jet.records}) and the throughput of each vertex in the
 * current execution. A job whose record is gone (e.g. completed) has no vertices and edges.
 */
@Data
public class JobInfo {
    /**
     * Package-visible so other classes in this package can read job records from the same map.
     */
    static final String JOB_RECORDS_MAP = "__jet.records";
    private static final long ONE_MINUTE = 60_000;

    private String id;
    private String name;
    private JobStatus status;
    private long submissionTime;
    private long completionTime;
    private String failureReason;
    private String executionId;
    private List<Vertex> vertices = new ArrayList<>();
    private List<Edge> edges = new ArrayList<>();

    public JobInfo(Job job, MetricsStore store, JetClientInstanceImpl instance) {
        this.id = idToString(job.getId());
        this.name = job.getName();
        this.status = job.getStatus();
        this.submissionTime = job.getSubmissionTime();
        // Scans the whole summary list for the matching job id; an empty Optional means the
        // cluster reports no summary for this job.
        Optional<JobSummary> summary = instance.getJobSummaryList().stream()
                                               .filter(s -> s.getJobId() == job.getId())
                                               .findFirst();
        // Without a summary the completion time is 0 and the failure reason is null.
        this.completionTime = summary.map(JobSummary::getCompletionTime).orElse(0L);
        this.failureReason = summary.map(JobSummary::getFailureReason).orElse(null);
        // An execution id of 0 counts as none. For example, a summary with execution id 0, or no
        // summary at all, falls back to the last execution the metrics store has seen for this
        // job.
        this.executionId = summary.map(JobSummary::getExecutionId)
                                  .filter(e -> e != 0)
                                  .map(com.hazelcast.jet.Util::idToString)
                                  .orElseGet(() -> store.lastExecutionId(id));

        Optional<JsonObject> dag = readDag(job, instance);
        if (!dag.isPresent()) {
            return;
        }
        for (JsonValue value : dag.get().get("vertices").asArray()) {
            JsonObject v = value.asObject();
            // Missing JSON fields become "" for the name and -1 for the parallelism.
            vertices.add(new Vertex(v.getString("name", ""), v.getInt("parallelism", -1), store));
        }
        for (JsonValue value : dag.get().get("edges").asArray()) {
            JsonObject e = value.asObject();
            edges.add(new Edge(e, store));
        }
    }

    /** The DAG JSON of the job's record, if the record is still there. */
    static Optional<JsonObject> readDag(Job job, JetInstance instance) {
        // The records map is keyed by the numeric job id. The value is cast to JobRecord, and a
        // missing entry yields an empty Optional.
        JobRecord record = (JobRecord) instance.getMap(JOB_RECORDS_MAP).get(job.getId());
        return Optional.ofNullable(record).map(r -> Json.parse(r.getDagJson()).asObject());
    }

    /**
     * Always holds the four base conditions, plus one equality per name/value pair that follows.
     * vertexTags("map", "ordinal", "0") yields five conditions. The pairs must have an even count,
     * or the loop reads past the array.
     */
    private TagExpression vertexTags(String vertex, String... tagValuePairs) {
        TagExpression[] exprs = new TagExpression[4 + tagValuePairs.length / 2];
        exprs[0] = tagEquals("job", id);
        exprs[1] = tagEquals("exec", executionId);
        exprs[2] = tagEquals("vertex", vertex);
        // Items on the "snapshot" ordinal are state-snapshot traffic, not data, so they are left
        // out of every count.
        exprs[3] = tagNotEquals("ordinal", "snapshot");
        for (int i = 0; i < tagValuePairs.length; i += 2) {
            exprs[4 + i / 2] = tagEquals(tagValuePairs[i], tagValuePairs[i + 1]);
        }
        return and(exprs);
    }

    /** A vertex of the DAG with its record counts in the current execution. */
    @Data
    public class Vertex {
        private String name;
        /** local parallelism as set in the DAG, -1 for the default */
        private int parallelism;
        private long totalIn;
        private long lastMinIn;
        private long totalOut;
        private long lastMinOut;

        Vertex(String name, int parallelism, MetricsStore store) {
            this.name = name;
            this.parallelism = parallelism;
            // With no extra pair, the expression matches all of the vertex's ordinals, so in and
            // out are summed across every input and output edge except the snapshot one.
            TagExpression tags = vertexTags(name);
            this.totalIn = store.sumLast("receivedCount", tags);
            this.lastMinIn = store.sumIncrease("receivedCount", tags, ONE_MINUTE);
            this.totalOut = store.sumLast("emittedCount", tags);
            this.lastMinOut = store.sumIncrease("emittedCount", tags, ONE_MINUTE);
        }
    }

    /** An edge of the DAG with the records its source emitted on it in the current execution. */
    @Data
    public class Edge {
        private String from;
        private int fromOrdinal;
        private String to;
        private int toOrdinal;
        private int priority;
        private boolean distributed;
        private String type;
        private long totalEmitted;
        private long lastMinEmitted;

        Edge(JsonObject e, MetricsStore store) {
            this.from = e.getString("from", "");
            // -1 stands in for a missing ordinal, and then no metric series will match it.
            this.fromOrdinal = e.getInt("fromOrdinal", -1);
            this.to = e.getString("to", "");
            this.toOrdinal = e.getInt("toOrdinal", -1);
            this.priority = e.getInt("priority", 0);
            this.distributed = e.getBoolean("distributed", false);
            this.type = e.getString("type", "");
            // Only the emitting side is read here; received counts per input ordinal are collected
            // by EdgeInfo.
            TagExpression tags = vertexTags(from, "ordinal", String.valueOf(fromOrdinal));
            this.totalEmitted = store.sumLast("emittedCount", tags);
            this.lastMinEmitted = store.sumIncrease("emittedCount", tags, ONE_MINUTE);
        }
    }
}
