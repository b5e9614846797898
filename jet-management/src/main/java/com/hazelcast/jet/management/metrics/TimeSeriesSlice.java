package com.hazelcast.jet.management.metrics;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collector;

/**
 * A stretch of a time series in equal points: point {@code k} stands for the time
 * {@code startTs + k * interval}. Returned as JSON ({@code startTs}, {@code interval},
 * {@code series}, {@code tags}).
 */
public class TimeSeriesSlice {

    private final long startTs;
    private final long interval;
    private final long[] series;
    private final Map<String, String> tags;

    public TimeSeriesSlice(long startTs, long interval, long[] series, Map<String, String> tags) {
        this.startTs = startTs;
        this.interval = interval;
        this.series = series;
        this.tags = tags == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(tags));
    }

    /** The time of the first point, in epoch milliseconds (0 for an empty aggregate). */
    public long getStartTs() {
        return startTs;
    }

    /** The time between two points in milliseconds (0 for an empty aggregate). */
    public long getInterval() {
        return interval;
    }

    public long[] getSeries() {
        return series;
    }

    /** The tags of the series; for an aggregate, the tags that all its parts share. */
    @JsonProperty("tags")
    public Map<String, String> tags() {
        return tags;
    }

    /**
     * Point-wise sum of slices (e.g. the heap used by all members). Over no slices it gives an
     * empty slice: startTs 0, interval 0, no points.
     */
    public static Collector<TimeSeriesSlice, ?, TimeSeriesSlice> toSum() {
        return Collector.of(Aggregate::new, Aggregate::add, Aggregate::combine, a -> a.finish(false));
    }

    /**
     * Point-wise average of slices (e.g. the CPU load over all members). Over no slices it gives an
     * empty slice: startTs 0, interval 0, no points, which callers read as "no data".
     */
    public static Collector<TimeSeriesSlice, ?, TimeSeriesSlice> toAverage() {
        return Collector.of(Aggregate::new, Aggregate::add, Aggregate::combine, a -> a.finish(true));
    }

    private static final class Aggregate {
        long startTs;
        long interval;
        long[] sums = new long[0];
        long[] counts = new long[0];
        long count;
        Map<String, String> commonTags;

        void add(TimeSeriesSlice s) {
            if (count == 0) {
                startTs = s.startTs;
                interval = s.interval;
                sums = s.series.clone();
                counts = new long[sums.length];
                java.util.Arrays.fill(counts, 1);
                commonTags = new LinkedHashMap<>(s.tags);
                count = 1;
                return;
            }
            align(s.startTs, s.series.length);
            int offset = interval == 0 ? 0 : (int) ((s.startTs - startTs) / interval);
            for (int k = 0; k < s.series.length; k++) {
                sums[offset + k] += s.series[k];
                counts[offset + k]++;
            }
            commonTags.entrySet().removeIf(e -> !e.getValue().equals(s.tags.get(e.getKey())));
            count++;
        }

        Aggregate combine(Aggregate other) {
            if (other.count == 0) {
                return this;
            }
            if (count == 0) {
                return other;
            }
            TimeSeriesSlice asSlice = new TimeSeriesSlice(other.startTs, other.interval, other.sums, other.commonTags);
            long otherCount = other.count;
            add(asSlice);
            int offset = interval == 0 ? 0 : (int) ((other.startTs - startTs) / interval);
            for (int k = 0; k < other.counts.length; k++) {
                counts[offset + k] += other.counts[k] - 1;
            }
            count += otherCount - 1;
            return this;
        }

        // widen the sums so that a slice starting at sliceStart with the given length fits
        private void align(long sliceStart, int length) {
            if (interval == 0) {
                if (length > sums.length) {
                    sums = java.util.Arrays.copyOf(sums, length);
                    counts = java.util.Arrays.copyOf(counts, length);
                }
                return;
            }
            long newStart = Math.min(startTs, sliceStart);
            long end = Math.max(startTs + (long) sums.length * interval, sliceStart + (long) length * interval);
            int newLength = (int) ((end - newStart) / interval);
            if (newStart != startTs || newLength != sums.length) {
                long[] widened = new long[newLength];
                System.arraycopy(sums, 0, widened, (int) ((startTs - newStart) / interval), sums.length);
                sums = widened;
                long[] widenedCounts = new long[newLength];
                System.arraycopy(counts, 0, widenedCounts, (int) ((startTs - newStart) / interval), counts.length);
                counts = widenedCounts;
                startTs = newStart;
            }
        }

        TimeSeriesSlice finish(boolean average) {
            if (count == 0) {
                return new TimeSeriesSlice(0, 0, new long[0], Collections.emptyMap());
            }
            long[] result = sums.clone();
            if (average) {
                for (int k = 0; k < result.length; k++) {
                    if (counts[k] > 0) {
                        result[k] /= counts[k];
                    }
                }
            }
            return new TimeSeriesSlice(startTs, interval, result, commonTags);
        }
    }
}
