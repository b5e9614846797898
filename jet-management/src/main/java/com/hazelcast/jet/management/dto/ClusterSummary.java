/*
 * Builds a snapshot of the whole cluster for the /api/cluster endpoint, computing every field once
 * in the constructor from the Jet client and the MetricsStore. The current member UUIDs are
 * gathered first, and every metric query is filtered to series tagged with one of them, so series
 * left by members no longer in the cluster are ignored. Scalar figures take each member's latest
 * value and sum them. The CPU and heap series take a five-minute window and are averaged or summed
 * into one slice.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.core.Member;
import com.hazelcast.jet.Util;
import com.hazelcast.jet.core.JobStatus;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.jet.management.controllers.ApiController;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.TimeSeriesSlice;
import com.hazelcast.memory.MemoryUnit;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClusterSummary {

    long nodeCount;
    long processorCount;
    long jobCount;
    long taskCount;
    long nonCooperativeTaskCount;
    long heapUsage;
    long heapTotal;
    TimeSeriesSlice heapUsageSeries;
    TimeSeriesSlice cpuUsageSeries;

    public ClusterSummary(JetClientInstanceImpl instance, MetricsStore store) {
        // A set makes duplicate UUIDs collapse, so nodeCount is the number of distinct member
        // UUIDs; the same set filters every metric query below.
        Set<String> members = instance.getHazelcastInstance().getCluster().getMembers()
                                     .stream()
                                     .map(Member::getUuid)
                                     .collect(Collectors.toSet());
        this.nodeCount = members.size();
        // Counts jobs that are running or suspended; jobs in any other status are not counted.
        this.jobCount = instance.getJobSummaryList()
                                .stream()
                                .filter(js -> JobStatus.RUNNING.equals(js.getStatus()) || JobStatus.SUSPENDED.equals(js.getStatus()))
                                .count();

        // Queries three metrics at once, keeps current-member series, takes each one's latest
        // value and sums them per metric name. Example: two members reporting 8 and 4 available
        // processors give a processorCount of 12. A metric with no series is absent from the map,
        // so getOrDefault yields 0.
        Map<String, Long> summedMetrics = Stream.of(
                "runtime.availableProcessors", "runtime.usedMemory", "runtime.maxMemory")
                .flatMap(store::query)
                .filter(ts -> members.contains(ts.tags().get("member")))
                .map(ts -> Util.entry(ts.metric(), ts.queryLast(ApiController.NO_VALUE_MARKER)))
                .collect(Collectors.groupingBy(Map.Entry::getKey, Collectors.summingLong(Map.Entry::getValue)));

        this.processorCount = summedMetrics.getOrDefault("runtime.availableProcessors", 0L);


        // Skips the store entirely when no job is running or suspended, reporting 0 even if
        // taskletCount series exist in the store.
        this.taskCount = jobCount > 0 ? store.query("taskletCount")
                                             .filter(ts -> members.contains(ts.tags().get("member")))
                                             .mapToLong(timeSeries -> timeSeries.queryLast(ApiController.NO_VALUE_MARKER))
                                             .sum() : 0;

        this.nonCooperativeTaskCount = jobCount > 0 ? store.query("blockingWorkerCount")
                                                           .filter(ts -> members.contains(ts.tags().get("member")))
                                                           .mapToLong(timeSeries -> timeSeries.queryLast(ApiController.NO_VALUE_MARKER))
                                                           .sum() : 0;

        // Converts the summed byte counts to megabytes, so 1_073_741_824 used bytes across the
        // cluster become 1024. heapUsageSeries below stays in bytes because it is not converted.
        this.heapUsage = MemoryUnit.BYTES.toMegaBytes(summedMetrics.getOrDefault("runtime.usedMemory", 0L));
        this.heapTotal = MemoryUnit.BYTES.toMegaBytes(summedMetrics.getOrDefault("runtime.maxMemory", 0L));
        // The CPU and heap series share start and end, so both slices cover the same five-minute
        // window.
        long end = System.currentTimeMillis();
        long start = end - ApiController.FIVE_MINUTES_IN_MILLIS;
        // Each member's load is sliced over the window, and toAverage combines the slices into one
        // series, rather than the sum used for heap.
        this.cpuUsageSeries = store.query("os.processCpuLoad")
                                   .filter(ts -> members.contains(ts.tags().get("member")))
                                   .map(ts -> ts.queryRange(start, end, ApiController.NO_VALUE_MARKER))
                                   .collect(TimeSeriesSlice.toAverage());

        // This check must run after cpuUsageSeries is assigned. The warning is logged for every
        // summary built without CPU data, so each /api/cluster request repeats it.
        if (isCPUMetricsMissing()) {
            com.hazelcast.jet.management.util.Util.logJava9Warning();
        }

        this.heapUsageSeries = store.query("runtime.usedMemory")
                                   .filter(ts -> members.contains(ts.tags().get("member")))
                                   .map(ts -> ts.queryRange(start, end, ApiController.NO_VALUE_MARKER))
                                   .collect(TimeSeriesSlice.toSum());

    }

    // An empty averaged slice means no member reported process CPU load.
    private boolean isCPUMetricsMissing() {
        return cpuUsageSeries.getStartTs() == 0 && cpuUsageSeries.getInterval() == 0 && cpuUsageSeries.getSeries().length == 0;
    }

    public long getNodeCount() {
        return nodeCount;
    }

    public long getProcessorCount() {
        return processorCount;
    }

    public long getJobCount() {
        return jobCount;
    }

    public long getTaskCount() {
        return taskCount;
    }

    public long getNonCooperativeTaskCount() {
        return nonCooperativeTaskCount;
    }

    public long getHeapUsage() {
        return heapUsage;
    }

    public long getHeapTotal() {
        return heapTotal;
    }

    public TimeSeriesSlice getHeapUsageSeries() {
        return heapUsageSeries;
    }

    public TimeSeriesSlice getCpuUsageSeries() {
        return cpuUsageSeries;
    }

    public void setNodeCount(final long nodeCount) {
        this.nodeCount = nodeCount;
    }

    public void setProcessorCount(final long processorCount) {
        this.processorCount = processorCount;
    }

    public void setJobCount(final long jobCount) {
        this.jobCount = jobCount;
    }

    public void setTaskCount(final long taskCount) {
        this.taskCount = taskCount;
    }

    public void setNonCooperativeTaskCount(final long nonCooperativeTaskCount) {
        this.nonCooperativeTaskCount = nonCooperativeTaskCount;
    }

    public void setHeapUsage(final long heapUsage) {
        this.heapUsage = heapUsage;
    }

    public void setHeapTotal(final long heapTotal) {
        this.heapTotal = heapTotal;
    }

    public void setHeapUsageSeries(final TimeSeriesSlice heapUsageSeries) {
        this.heapUsageSeries = heapUsageSeries;
    }

    public void setCpuUsageSeries(final TimeSeriesSlice cpuUsageSeries) {
        this.cpuUsageSeries = cpuUsageSeries;
    }
}
