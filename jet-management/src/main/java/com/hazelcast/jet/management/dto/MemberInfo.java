/*
 * Builds one member's view: its identity from the Member object and the latest value of each
 * runtime, OS and Jet metric, selected by the member's UUID tag. Single-series metrics go through
 * last(); the tasklet count is summed because it spans several series.
 */
package com.hazelcast.jet.management.dto;

import com.hazelcast.core.Member;
import com.hazelcast.jet.management.controllers.ApiController;
import com.hazelcast.jet.management.metrics.MetricsStore;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import lombok.Data;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;

/**
 * A cluster member ({@code /api/members}, {@code /api/members/{uuid}}): identity and the latest
 * values of its runtime and Jet metrics ({@link ApiController#NO_VALUE_MARKER} where the member has
 * not reported the metric).
 */
@Data
public class MemberInfo {
    private String uuid;
    private String address;
    private String version;
    private boolean liteMember;
    private long availableProcessors;
    private long usedMemory;
    private long totalMemory;
    private long freeMemory;
    private long maxMemory;
    private long uptime;
    private long processCpuLoad;
    private long systemCpuLoad;
    private long taskletCount;
    private long blockingWorkerCount;

    public MemberInfo(Member member, MetricsStore store) {
        this.uuid = member.getUuid();
        // Written as host:port, the same form as the configured cluster addresses.
        this.address = member.getAddress().getHost() + ':' + member.getAddress().getPort();
        this.version = String.valueOf(member.getVersion());
        this.liteMember = member.isLiteMember();
        // Each metric is filtered to series tagged with this member's UUID.
        TagExpression self = tagEquals("member", uuid);
        this.availableProcessors = last(store, "runtime.availableProcessors", self);
        this.usedMemory = last(store, "runtime.usedMemory", self);
        this.totalMemory = last(store, "runtime.totalMemory", self);
        this.freeMemory = last(store, "runtime.freeMemory", self);
        this.maxMemory = last(store, "runtime.maxMemory", self);
        this.uptime = last(store, "runtime.uptime", self);
        // CPU loads land in long fields like the other metrics.
        this.processCpuLoad = last(store, "os.processCpuLoad", self);
        this.systemCpuLoad = last(store, "os.systemCpuLoad", self);
        // one series per cooperative worker thread
        this.taskletCount = store.sumLast("taskletCount", self);
        this.blockingWorkerCount = last(store, "blockingWorkerCount", self);
    }

    /**
     * Expects at most one matching series per member. When the member never reported the metric,
     * queryLast returns ApiController.NO_VALUE_MARKER instead of a value.
     */
    private static long last(MetricsStore store, String metric, TagExpression self) {
        return store.querySingle(metric, self).queryLast(ApiController.NO_VALUE_MARKER);
    }
}
