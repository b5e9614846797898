/*
 * Builds a management view of one vertex of a Jet job from stored metrics and the job's DAG. The
 * constructor picks the latest execution from the metrics, then sums received and emitted counters
 * into totals and last-minute deltas. It also builds per-edge and per-processor details. Edges
 * parsed from the job record's DAG JSON tie each metric ordinal to the vertex at the other end of
 * that edge. The constructor must set jobId and lastExecutionId before the helper methods run,
 * because every helper query filters on both fields.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.com.eclipsesource.json.Json;
import com.hazelcast.com.eclipsesource.json.JsonArray;
import com.hazelcast.com.eclipsesource.json.JsonObject;
import com.hazelcast.com.eclipsesource.json.JsonValue;
import com.hazelcast.jet.JetInstance;
import com.hazelcast.jet.Job;
import com.hazelcast.jet.Util;
import com.hazelcast.jet.core.JobStatus;
import com.hazelcast.jet.impl.JobRecord;
import com.hazelcast.jet.management.controllers.ApiController;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tsdb.TimeSeries;
import lombok.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.and;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;
import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagNotEquals;

@Data
public class VertexInfo {
    private String id;
    private String jobId;
    private String lastExecutionId;
    private long totalIn;
    private long lastMinIn;
    private long totalOut;
    private long lastMinOut;
    private Map<String, InEdgeInfo> incoming;
    private Map<String, OutEdgeInfo> outgoing;
    private Map<Integer, ProcessorInfo> processors;

    public VertexInfo(Job job, String vertexId, MetricsStore metricsStore, JetInstance instance) {
        this.id = vertexId;
        this.jobId = Util.idToString(job.getId());
        // Takes the exec tag of whichever queuesSize series for this job was updated most
        // recently, so only the latest run of the job is reported.
        this.lastExecutionId = metricsStore.query("queuesSize", tagEquals("job", jobId))
                .max(Comparator.comparingLong(TimeSeries::getLatestTime))
                .map(ts -> ts.tags().get("exec")).orElse("");

        // Read once, so the received and emitted one-minute windows share the same cutoff.
        long now = System.currentTimeMillis();
        // The snapshot ordinal is excluded, so snapshot traffic is not counted as vertex input.
        List<TimeSeries> receivedTimeSeries = metricsStore.query("receivedCount",
                and(
                        tagEquals("job", jobId),
                        tagEquals("vertex", vertexId),
                        tagEquals("exec", lastExecutionId),
                        tagNotEquals("ordinal", "snapshot")
                )).collect(Collectors.toList());
        // Each series holds a cumulative counter, so the sum of the latest values is the total
        // received across all matching series.
        this.totalIn = receivedTimeSeries.stream().mapToLong(TimeSeries::queryLast).sum();
        // a suspended job with no records in the last minute has no recent throughput
        if (job.getStatus().equals(JobStatus.SUSPENDED)
                && receivedTimeSeries.stream().mapToLong(TimeSeries::getLatestTime).max().orElse(0) < now - ApiController.ONE_MINUTE_IN_MILLIS) {
            // With no matching series the max falls back to 0, which is before the cutoff, so a
            // suspended job with no data also takes this branch.
            this.lastMinIn = 0;
        } else {
            // The delta is the current total minus the sum of each series' value queried at the
            // one-minute cutoff; for example, a total of 1500 and 1200 at the cutoff gives 300.
            this.lastMinIn = this.totalIn - receivedTimeSeries.stream().mapToLong(ts ->
                    ts.query(now - ApiController.ONE_MINUTE_IN_MILLIS, 0)).sum();
        }

        List<TimeSeries> emittedTimeSeries = metricsStore.query("emittedCount",
                and(
                        tagEquals("job", jobId),
                        tagEquals("vertex", vertexId),
                        tagEquals("exec", lastExecutionId),
                        tagNotEquals("ordinal", "snapshot")
                )).collect(Collectors.toList());
        this.totalOut = emittedTimeSeries.stream().mapToLong(TimeSeries::queryLast).sum();
        // Applies the same suspended-job rule as for received counts, here to emitted counts.
        if (job.getStatus().equals(JobStatus.SUSPENDED)
                && emittedTimeSeries.stream().mapToLong(TimeSeries::getLatestTime).max().orElse(0) < now - ApiController.ONE_MINUTE_IN_MILLIS) {
            this.lastMinOut = 0;
        } else {
            this.lastMinOut = this.totalOut - emittedTimeSeries.stream().mapToLong(ts ->
                    ts.query(now - ApiController.ONE_MINUTE_IN_MILLIS, 0)).sum();
        }

        // The edges are parsed once and shared by both edge maps; an empty list leaves both maps
        // empty, because their filters then match nothing.
        List<Edge> edges = getEdges(job, instance);
        this.incoming = getIncoming(vertexId, metricsStore, edges);
        this.outgoing = getOutgoing(vertexId, metricsStore, edges);
        this.processors = getProcessors(vertexId, metricsStore);
    }

    /**
     * Makes one ProcessorInfo per distinct proc tag of the latest execution, keyed by processor
     * id; Integer.valueOf throws NumberFormatException if a proc tag is not numeric.
     */
    private Map<Integer, ProcessorInfo> getProcessors(String vertexId, MetricsStore metricsStore) {
        return metricsStore.query("queuesSize",
                and(
                        tagEquals("job", jobId),
                        tagEquals("vertex", vertexId),
                        tagEquals("exec", lastExecutionId),
                        tagNotEquals("ordinal", "snapshot")
                ))
                .map(ts -> ts.tags().get("proc"))
                .distinct()
                .map(processorId -> new ProcessorInfo(jobId, vertexId, lastExecutionId, Integer.valueOf(processorId), metricsStore))
                .collect(Collectors.toMap(ProcessorInfo::getProcessorId, Function.identity()));
    }

    /**
     * Makes one OutEdgeInfo per distinct emitted ordinal and keeps it only if a DAG edge leaves
     * the vertex that the info object reports, from that ordinal. The result is keyed by the
     * target vertex name; if two ordinals lead to the same target, OutEdgeInfo::merger combines
     * their entries.
     */
    private Map<String, OutEdgeInfo> getOutgoing(String vertexId, MetricsStore metricsStore, List<Edge> edges) {
        return metricsStore.query("emittedCount",
                and(
                        tagEquals("job", jobId),
                        tagEquals("vertex", vertexId),
                        tagEquals("exec", lastExecutionId),
                        tagNotEquals("ordinal", "snapshot")
                ))
                .map(ts -> ts.tags().get("ordinal"))
                .distinct()
                .map(ordinal -> new OutEdgeInfo(jobId, vertexId, lastExecutionId, Integer.valueOf(ordinal), metricsStore))
                .filter(outEdgeInfo -> {
                    int ordinal = outEdgeInfo.getOrdinal();
                    // The int ordinal is widened to long for the comparison with fromOrdinal.
                    return edges.stream().anyMatch(e -> e.getFromOrdinal() == ordinal && e.sourceVertex.equals(outEdgeInfo.getVertex()));
                })
                .collect(Collectors.toMap(outEdgeInfo -> {
                    int ordinal = outEdgeInfo.getOrdinal();
                    // The filter above ensures a matching edge exists, so the null fallback is
                    // never used as a key.
                    return edges.stream()
                            .filter(e -> e.getFromOrdinal() == ordinal && e.sourceVertex.equals(outEdgeInfo.getVertex()))
                            .findFirst()
                            .map(Edge::getTargetVertex).orElse(null);
                }, Function.identity(), OutEdgeInfo::merger));
    }

    /**
     * Mirrors getOutgoing for received counts: toOrdinal and the target vertex are matched, and
     * the result is keyed by the source vertex name, with InEdgeInfo::merger combining duplicate
     * sources.
     */
    private Map<String, InEdgeInfo> getIncoming(String vertexId, MetricsStore metricsStore, List<Edge> edges) {
        return metricsStore.query("receivedCount",
                and(
                        tagEquals("job", jobId),
                        tagEquals("vertex", vertexId),
                        tagEquals("exec", lastExecutionId),
                        tagNotEquals("ordinal", "snapshot")
                ))
                .map(ts -> ts.tags().get("ordinal"))
                .distinct()
                .map(ordinal -> new InEdgeInfo(jobId, vertexId, lastExecutionId, Integer.valueOf(ordinal), metricsStore))
                .filter(inEdgeInfo -> {
                    int ordinal = inEdgeInfo.getOrdinal();
                    return edges.stream().anyMatch(e -> e.getToOrdinal() == ordinal && e.targetVertex.equals(inEdgeInfo.getVertex()));
                })
                .collect(Collectors.toMap(inEdgeInfo -> {
                    int ordinal = inEdgeInfo.getOrdinal();
                    return edges.stream()
                            .filter(e -> e.getToOrdinal() == ordinal && e.targetVertex.equals(inEdgeInfo.getVertex()))
                            .findFirst()
                            .map(Edge::getSourceVertex).orElse(null);
                }, Function.identity(), InEdgeInfo::merger));
    }

    private List<Edge> getEdges(Job job, JetInstance instance) {
        // The job record is looked up by job id in the internal records map; if no record is
        // found, the method returns no edges.
        JobRecord jobRecord = (JobRecord) instance.getMap("__jet.records").get(job.getId());
        if (jobRecord == null) return Collections.emptyList();
        // Reads the edges array of the stored DAG JSON; each element gives the from and to vertex
        // names and the ordinals at each end.
        JsonObject dag = Json.parse(jobRecord.getDagJson()).asObject();
        JsonArray edges = dag.get("edges").asArray();
        ArrayList<Edge> edgesList = new ArrayList<>();
        for (JsonValue value : edges) {
            JsonObject object = value.asObject();
            Edge edge = new Edge();
            edge.setSourceVertex(object.getString("from", ""));
            // A missing ordinal defaults to -1; fromOrdinal is read with getLong and toOrdinal
            // with getInt, but both are stored as long.
            edge.setFromOrdinal(object.getLong("fromOrdinal", -1));
            edge.setTargetVertex(object.getString("to", ""));
            edge.setToOrdinal(object.getInt("toOrdinal", -1));
            edgesList.add(edge);
        }
        return edgesList;
    }

    /**
     * Holds one parsed DAG edge. It is used only to match metric ordinals to neighbouring
     * vertices.
     */
    @Data
    private class Edge {
        private String sourceVertex;
        private long fromOrdinal;
        private String targetVertex;
        private long toOrdinal;

        @Override
        public String toString() {
            return "Edge{" +
                    "sourceVertex='" + sourceVertex + '\'' +
                    ", fromOrdinal=" + fromOrdinal +
                    ", targetVertex='" + targetVertex + '\'' +
                    ", toOrdinal=" + toOrdinal +
                    '}';
        }
    }
}
