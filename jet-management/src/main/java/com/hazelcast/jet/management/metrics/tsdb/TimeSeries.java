package com.hazelcast.jet.management.metrics.tsdb;

import com.hazelcast.jet.management.metrics.McMetricsUtil;
import com.hazelcast.jet.management.metrics.TimeSeriesSlice;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The samples of one metric of one member, in time order, as polled from the cluster. A series is
 * identified by its tags (including {@code metric} and {@code member}). Samples older than the
 * retention are dropped as new ones arrive. Thread-safe.
 */
public class TimeSeries {

    private static final int INITIAL_CAPACITY = 16;

    private final Map<String, String> tags;
    private final String metric;
    private final long intervalMillis;
    private final long retentionMillis;

    // ring buffer of (time, value) samples, oldest at head
    private long[] times = new long[INITIAL_CAPACITY];
    private long[] values = new long[INITIAL_CAPACITY];
    private int head;
    private int size;

    /**
     * @param tags            the series' tags, {@code metric} among them
     * @param intervalMillis  the width of one point of a {@link #queryRange range query}
     * @param retentionMillis how long samples are kept
     */
    public TimeSeries(Map<String, String> tags, long intervalMillis, long retentionMillis) {
        if (intervalMillis <= 0) {
            throw new IllegalArgumentException("intervalMillis must be positive: " + intervalMillis);
        }
        this.tags = Collections.unmodifiableMap(new LinkedHashMap<>(tags));
        this.metric = tags.get(McMetricsUtil.METRIC_TAG);
        this.intervalMillis = intervalMillis;
        this.retentionMillis = retentionMillis;
    }

    /** The tags of the series, in the order the member sent them, {@code member} last. */
    public Map<String, String> tags() {
        return tags;
    }

    /** The metric's name, e.g. {@code receivedCount} or {@code runtime.usedMemory}. */
    public String metric() {
        return metric;
    }

    /**
     * Adds a sample. A sample not newer than the latest one replaces it when the time is equal and
     * is ignored when older (the store may read the same collection twice after a reconnect).
     */
    public synchronized void add(long time, long value) {
        if (size > 0) {
            int last = index(size - 1);
            if (time < times[last]) {
                return;
            }
            if (time == times[last]) {
                values[last] = value;
                return;
            }
        }
        if (size == times.length) {
            grow();
        }
        int i = index(size);
        times[i] = time;
        values[i] = value;
        size++;
        evictOlderThan(time - retentionMillis);
    }

    /** Drops the samples older than {@code cutoff}. */
    public synchronized void evictOlderThan(long cutoff) {
        while (size > 0 && times[head] < cutoff) {
            head = (head + 1) % times.length;
            size--;
        }
        if (size == 0) {
            head = 0;
        }
    }

    /** Whether the series holds no sample. */
    public synchronized boolean isEmpty() {
        return size == 0;
    }

    /** The latest value, or {@code 0} when there is none. */
    public long queryLast() {
        return queryLast(0);
    }

    /** The latest value, or {@code dflt} when there is none. */
    public synchronized long queryLast(long dflt) {
        return size == 0 ? dflt : values[index(size - 1)];
    }

    /** The time of the latest sample, or {@code 0} when there is none. */
    public synchronized long getLatestTime() {
        return size == 0 ? 0 : times[index(size - 1)];
    }

    /**
     * The value as it stood at {@code time}: the latest sample taken at or before it, or
     * {@code dflt} when the series has no sample that old.
     */
    public synchronized long query(long time, long dflt) {
        int i = lastIndexAtOrBefore(time);
        return i < 0 ? dflt : values[index(i)];
    }

    /**
     * The series over {@code [start, end]} in points of the series' interval. The slice starts at
     * {@code start} rounded down to a multiple of the interval; point {@code k} stands for
     * {@code [startTs + k*interval, startTs + (k+1)*interval)} and holds the latest sample taken in
     * it. A point with no sample of its own takes the latest earlier sample if that one is at most
     * one interval older than the point (members collect at about the same interval, so their
     * timing jitter would otherwise leave single gaps); otherwise it holds {@code dflt}. Samples
     * after {@code end} are not used. Series of the same interval queried with the same bounds give
     * slices of the same start and length.
     */
    public synchronized TimeSeriesSlice queryRange(long start, long end, long dflt) {
        long startTs = Math.floorDiv(start, intervalMillis) * intervalMillis;
        int count = end < startTs ? 0 : (int) ((end - startTs) / intervalMillis) + 1;
        long[] series = new long[count];
        int j = -1; // the latest sample at or before the current point's end
        for (int k = 0; k < count; k++) {
            long pointStart = startTs + k * intervalMillis;
            long pointEnd = Math.min(pointStart + intervalMillis - 1, end);
            while (j + 1 < size && times[index(j + 1)] <= pointEnd) {
                j++;
            }
            series[k] = j >= 0 && times[index(j)] >= pointStart - intervalMillis ? values[index(j)] : dflt;
        }
        return new TimeSeriesSlice(startTs, intervalMillis, series, tags);
    }

    private int lastIndexAtOrBefore(long time) {
        int lo = 0;
        int hi = size - 1;
        int found = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (times[index(mid)] <= time) {
                found = mid;
                lo = mid + 1;
            } else {
                hi = mid - 1;
            }
        }
        return found;
    }

    private int index(int k) {
        return (head + k) % times.length;
    }

    private void grow() {
        long[] newTimes = new long[times.length * 2];
        long[] newValues = new long[values.length * 2];
        for (int k = 0; k < size; k++) {
            newTimes[k] = times[index(k)];
            newValues[k] = values[index(k)];
        }
        times = newTimes;
        values = newValues;
        head = 0;
    }

    @Override
    public String toString() {
        return "TimeSeries" + McMetricsUtil.joinParsedMetricName(tags) + "{size=" + size + '}';
    }
}
