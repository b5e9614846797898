/*
 * Serves the JSON endpoints under /api that expose cluster, member, job and metric data, using the
 * Jet client for live job and member state and the MetricsStore for recorded time series. Every
 * job lookup goes through getJobFromId, which turns the path string into a numeric id and scans
 * the client's job list. Job actions call the matching Job method and return true once it returns.
 * Metric endpoints read windows ending at the current wall-clock time, one or five minutes long,
 * and pass NO_VALUE_MARKER or -1 as the fallback value to the store's queries.
 */
package com.hazelcast.jet.management.controllers;

import com.hazelcast.core.Member;
import com.hazelcast.jet.Job;
import com.hazelcast.jet.Util;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.jet.management.dto.ClusterSummary;
import com.hazelcast.jet.management.dto.ConnectionStatus;
import com.hazelcast.jet.management.dto.EdgeInfo;
import com.hazelcast.jet.management.dto.JobInfo;
import com.hazelcast.jet.management.dto.MemberInfo;
import com.hazelcast.jet.management.dto.MinimizedJobInfo;
import com.hazelcast.jet.management.dto.VertexInfo;
import com.hazelcast.jet.management.exception.ResourceNotFoundException;
import com.hazelcast.jet.management.metrics.McMetricsUtil;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.TimeSeriesSlice;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions;
import com.hazelcast.jet.management.service.ClientService;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.info.BuildProperties;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/api")
public class ApiController {

    /**
     * Window lengths are in milliseconds, and 300_000 is five times the 60_000 one-minute window.
     * ClusterSummary also uses NO_VALUE_MARKER, so changing it alters both classes.
     */
    public static final int ONE_MINUTE_IN_MILLIS = 60_000;
    public static final int FIVE_MINUTES_IN_MILLIS = 300_000;
    public static final int NO_VALUE_MARKER = 0;

    private final JetClientInstanceImpl instance;
    private final ClientService service;
    private final MetricsStore store;
    private final BuildProperties buildProperties;

    @Autowired
    public ApiController(JetClientInstanceImpl instance, ClientService service, MetricsStore store, BuildProperties buildProperties) {
        this.instance = instance;
        this.service = service;
        this.store = store;
        this.buildProperties = buildProperties;
    }

    @RequestMapping("/getConnectionStatus")
    public @ResponseBody ConnectionStatus getConnectionStatus() {
        return new ConnectionStatus(service, buildProperties);
    }

    /**
     * Uses the job summary list rather than getJobs, so no Job handles are needed; each summary is
     * wrapped together with the store.
     */
    @RequestMapping("/jobs")
    public @ResponseBody List<MinimizedJobInfo> getJobs() {
        return instance.getJobSummaryList().stream()
                .map(s -> new MinimizedJobInfo(s, store))
                .collect(Collectors.toList());
    }

    @RequestMapping("/jobs/{id}")
    public @ResponseBody JobInfo getJob(@PathVariable("id") String id) {
        Job job = getJobFromId(id);
        return new JobInfo(job, store, instance);
    }

    @RequestMapping("/jobs/{id}/restart")
    public @ResponseBody boolean restartJob(@PathVariable("id") String id) {
        Job job = getJobFromId(id);
        // Any exception from the Job call propagates to Spring, so true only means the call
        // returned without throwing.
        job.restart();
        return true;
    }

    @RequestMapping("/jobs/{id}/suspend")
    public @ResponseBody boolean suspendJob(@PathVariable("id") String id) {
        Job job = getJobFromId(id);
        job.suspend();
        return true;
    }

    @RequestMapping("/jobs/{id}/resume")
    public @ResponseBody boolean resumeJob(@PathVariable("id") String id) {
        Job job = getJobFromId(id);
        job.resume();
        return true;
    }

    @RequestMapping("/jobs/{id}/cancel")
    public @ResponseBody boolean cancelJob(@PathVariable("id") String id) {
        Job job = getJobFromId(id);
        job.cancel();
        return true;
    }

    /**
     * Spring prefers literal segments over variables, so /jobs/{id}/restart, suspend, resume and
     * cancel reach their own handlers and never this one.
     */
    @RequestMapping("/jobs/{id}/{vertex}")
    public @ResponseBody VertexInfo getVertexDetails(@PathVariable("id") String id,
                                                     @PathVariable("vertex") String vertex) {
        Job job = getJobFromId(id);
        return new VertexInfo(job, vertex, store, instance);
    }

    /**
     * Both ordinals are bound as int, so a non-numeric segment fails conversion before the job is
     * looked up.
     */
    @RequestMapping("/jobs/{id}/{sourceVertex}/{fromOrdinal}/{targetVertex}/{toOrdinal}")
    public @ResponseBody EdgeInfo getEdgeDetails(@PathVariable("id") String id,
                                                 @PathVariable("sourceVertex") String sourceVertex,
                                                 @PathVariable("fromOrdinal") int fromOrdinal,
                                                 @PathVariable("targetVertex") String targetVertex,
                                                 @PathVariable("toOrdinal") int toOrdinal) {
        Job job = getJobFromId(id);
        return new EdgeInfo(job, sourceVertex, fromOrdinal, targetVertex, toOrdinal, store);
    }

    @RequestMapping("/members")
    public @ResponseBody List<MemberInfo> getMembers() {
        return instance.getCluster().getMembers().stream()
                .map(m -> new MemberInfo(m, store))
                .collect(Collectors.toList());
    }

    @RequestMapping("/members/{uuid}")
    public @ResponseBody MemberInfo getMember(@PathVariable("uuid") String uuid) {
        // Matches the uuid string exactly against each member; an unknown uuid throws
        // ResourceNotFoundException instead of returning null.
        Member member = instance.getCluster().getMembers()
                .stream()
                .filter(m -> m.getUuid().equals(uuid))
                .findFirst()
                .orElseThrow(() -> new ResourceNotFoundException("Member with uuid -> " + uuid + " is not found"));
        return new MemberInfo(member, store);
    }

    @RequestMapping("/cluster")
    public @ResponseBody ClusterSummary getClusterSummary() {
        return new ClusterSummary(instance, store);
    }

    @RequestMapping("/metrics")
    public @ResponseBody Map<String, long[]> getMetrics() {
        // Example: at end = 1_000_000 the window runs from 940_000 to 1_000_000. Each series is
        // keyed by its tags joined into one name, and Collectors.toMap throws
        // IllegalStateException if two series join to the same key.
        long end = System.currentTimeMillis();
        long start = end - ONE_MINUTE_IN_MILLIS;
        return store.all().map(ts -> ts.queryRange(start, end, NO_VALUE_MARKER))
                      .collect(Collectors.toMap(tss -> McMetricsUtil.joinParsedMetricName(tss.tags()), TimeSeriesSlice::getSeries));
    }

    @RequestMapping("/metrics/{jobId}/{executionId}")
    public @ResponseBody Map<String, Long> getJobMetrics(@PathVariable("jobId") String jobId,
                                                         @PathVariable("executionId") String executionId) {
        long end = System.currentTimeMillis();
        long start = end - ONE_MINUTE_IN_MILLIS;
        // Keeps only series whose job and exec tags exactly equal the path strings, and reports
        // each one's latest value. Series without those tags are dropped because equals on null is
        // false.
        return store.all()
                    .filter(ts -> jobId.equals(ts.tags().get("job")))
                    .filter(ts -> executionId.equals(ts.tags().get("exec")))
                    .map(ts -> Util.entry(McMetricsUtil.joinParsedMetricName(ts.tags()), ts.queryLast(NO_VALUE_MARKER)))
                    .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    @RequestMapping("/metric/{uuid}/{metric}")
    public @ResponseBody long memberMetric(@PathVariable("uuid") String uuid,
                                           @PathVariable("metric") String metric) {
        // Passes -1 as the queryLast fallback, unlike the other endpoints, which use
        // NO_VALUE_MARKER.
        return store.querySingle(metric, TagExpressions.tagEquals("member", uuid)).queryLast(-1L);
    }

    @RequestMapping("/members/{uuid}/{metric}")
    public @ResponseBody TimeSeriesSlice memberMetricSeries(@PathVariable("uuid") String uuid,
                                                            @PathVariable("metric") String metric) {
        // Uses the same member filter as memberMetric, but returns the last five minutes as a
        // slice instead of a single latest value.
        long now = System.currentTimeMillis();
        return store.querySingle(metric, TagExpressions.tagEquals("member", uuid))
                      .queryRange(now - FIVE_MINUTES_IN_MILLIS, now, NO_VALUE_MARKER);
    }

    private Job getJobFromId(@PathVariable("id") String id) {
        // The id string is parsed by Jet's idFromString before comparison, so the path must carry
        // the job id in that string form. The list from getJobs is scanned linearly on every
        // request.
        long jobId = com.hazelcast.jet.impl.util.Util.idFromString(id);
        return instance.getJobs()
                       .stream()
                       .filter(j -> j.getId() == jobId)
                       .findFirst()
                       .orElseThrow(() -> new ResourceNotFoundException("Job with id -> " + jobId + " is not found"));
    }
}
