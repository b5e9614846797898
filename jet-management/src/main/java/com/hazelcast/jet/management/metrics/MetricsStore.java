package com.hazelcast.jet.management.metrics;

import com.hazelcast.core.Member;
import com.hazelcast.jet.impl.JetClientInstanceImpl;
import com.hazelcast.jet.impl.metrics.management.Metric;
import com.hazelcast.jet.impl.metrics.management.MetricsResultSet;
import com.hazelcast.jet.management.metrics.tagexpressions.TagExpression;
import com.hazelcast.jet.management.metrics.tsdb.TimeSeries;
import com.hazelcast.jet.management.service.ClientService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import static com.hazelcast.jet.management.metrics.tagexpressions.TagExpressions.tagEquals;

/**
 * In-memory store of the cluster's metrics. Every {@code jet.management.metrics.poll-interval-millis}
 * it reads, from each member, the metric collections published since the last read
 * ({@link JetClientInstanceImpl#readMetricsAsync(Member, long)}), and adds each value to the
 * {@link TimeSeries} of its tags plus {@code member=<uuid>} (Jet's own metric names carry no member).
 * Samples older than {@code jet.management.metrics.retention-millis} are dropped, and so are series
 * with no sample left.
 */
@Component
public class MetricsStore {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsStore.class);

    private final JetClientInstanceImpl client;
    private final ClientService clientService;
    private final long intervalMillis;
    private final long retentionMillis;
    private final long readTimeoutMillis;

    /** series by joined name (all tags, member included) */
    private final Map<String, TimeSeries> series = new ConcurrentHashMap<>();
    /** next sequence to read, by member UUID */
    private final Map<String, Long> nextSequence = new ConcurrentHashMap<>();

    public MetricsStore(JetClientInstanceImpl client,
                        ClientService clientService,
                        @Value("${jet.management.metrics.slice-interval-millis:5000}") long intervalMillis,
                        @Value("${jet.management.metrics.retention-millis:360000}") long retentionMillis,
                        @Value("${jet.management.metrics.read-timeout-millis:5000}") long readTimeoutMillis) {
        this.client = client;
        this.clientService = clientService;
        this.intervalMillis = intervalMillis;
        this.retentionMillis = retentionMillis;
        this.readTimeoutMillis = readTimeoutMillis;
    }

    /** Reads the new metrics of every member; does nothing while no cluster is connected. */
    @Scheduled(fixedDelayString = "${jet.management.metrics.poll-interval-millis:1000}")
    public void poll() {
        if (!clientService.isConnected()) {
            return;
        }
        Set<String> seen = new HashSet<>();
        try {
            for (Member member : client.getCluster().getMembers()) {
                seen.add(member.getUuid());
                pollMember(member);
            }
        } catch (RuntimeException e) {
            LOGGER.debug("Reading the member list failed: {}", e.toString());
        }
        nextSequence.keySet().retainAll(seen);
        evict(System.currentTimeMillis() - retentionMillis);
    }

    private void pollMember(Member member) {
        String uuid = member.getUuid();
        long sequence = nextSequence.getOrDefault(uuid, 0L);
        try {
            MetricsResultSet result = client.readMetricsAsync(member, sequence)
                                            .get(readTimeoutMillis, TimeUnit.MILLISECONDS);
            for (MetricsResultSet.MetricsCollection collection : result.collections()) {
                long time = collection.timestamp();
                for (Metric metric : collection) {
                    add(uuid, time, metric.key(), metric.value());
                }
            }
            nextSequence.put(uuid, result.nextSequence());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOGGER.warn("Reading metrics of member {} failed: {}", member.getAddress(), e.toString());
        }
    }

    /**
     * Stores one value reported by a member.
     *
     * @param memberUuid the reporting member, stored as tag {@code member}
     * @param time       the collection time in epoch milliseconds
     * @param metricName Jet's metric name, e.g. {@code [module=jet,job=...,metric=emittedCount]}
     * @param value      the value
     */
    public void add(String memberUuid, long time, String metricName, long value) {
        Map<String, String> tags = McMetricsUtil.parseMetricName(metricName);
        tags.put(McMetricsUtil.MEMBER_TAG, memberUuid);
        String key = McMetricsUtil.joinParsedMetricName(tags);
        series.computeIfAbsent(key, k -> new TimeSeries(tags, intervalMillis, retentionMillis))
              .add(time, value);
    }

    /** Drops samples older than {@code cutoff} and the series left empty. */
    public void evict(long cutoff) {
        series.values().removeIf(ts -> {
            ts.evictOlderThan(cutoff);
            return ts.isEmpty();
        });
    }

    /** Forgets every series (e.g. after connecting to another cluster). */
    public void clear() {
        series.clear();
        nextSequence.clear();
    }

    /** Every stored series. */
    public Stream<TimeSeries> all() {
        return series.values().stream();
    }

    /** The series of metric {@code metric}, over all tags. */
    public Stream<TimeSeries> query(String metric) {
        return all().filter(ts -> metric.equals(ts.metric()));
    }

    /** The series of metric {@code metric} whose tags match {@code expression}. */
    public Stream<TimeSeries> query(String metric, TagExpression expression) {
        return query(metric).filter(ts -> expression.matches(ts.tags()));
    }

    /**
     * The one series of metric {@code metric} that matches {@code expression}. Where several match,
     * the one reported most recently is taken; where none does, an empty series, whose
     * {@code queryLast(dflt)} gives {@code dflt}.
     */
    public TimeSeries querySingle(String metric, TagExpression expression) {
        return query(metric, expression)
                .max(Comparator.comparingLong(TimeSeries::getLatestTime)
                               .thenComparing(ts -> McMetricsUtil.joinParsedMetricName(ts.tags()),
                                       Comparator.reverseOrder()))
                .orElseGet(() -> new TimeSeries(Collections.singletonMap(McMetricsUtil.METRIC_TAG, metric),
                        intervalMillis, retentionMillis));
    }

    /**
     * The execution of job {@code jobId} whose {@code queuesSize} series was reported most recently,
     * or {@code ""} when the job has no series (the rule {@code VertexInfo} uses).
     */
    public String lastExecutionId(String jobId) {
        return query("queuesSize", tagEquals("job", jobId))
                .max(Comparator.comparingLong(TimeSeries::getLatestTime))
                .map(ts -> ts.tags().get("exec"))
                .orElse("");
    }

    /** The sum of the latest values of the matching series. */
    public long sumLast(String metric, TagExpression expression) {
        return query(metric, expression).mapToLong(TimeSeries::queryLast).sum();
    }

    /**
     * How much the sum of the matching series grew over the last {@code windowMillis}: the latest
     * sum less the sum as it stood {@code windowMillis} ago (series younger than that count from 0).
     */
    public long sumIncrease(String metric, TagExpression expression, long windowMillis) {
        long then = System.currentTimeMillis() - windowMillis;
        return query(metric, expression).mapToLong(ts -> ts.queryLast() - ts.query(then, 0)).sum();
    }
}
