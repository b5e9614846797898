package com.fendenex.environet.evo.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Filters kept for one later use: a query names a cached filter by its id, which takes it out of
 * the cache.
 */
public final class CachedQueryFilterService {

    private static final Map<Long, CachedQueryFilter> FILTERS = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong(1);

    private CachedQueryFilterService() {
    }

    /** Keeps the filter and returns its id. */
    public static long addCachedFilter(String filterString) {
        long id = NEXT_ID.getAndIncrement();
        FILTERS.put(id, new CachedQueryFilter(filterString));
        return id;
    }

    /** The filter with the id, removed from the cache; null when there is none. */
    public static CachedQueryFilter getAndRemoveCachedFilter(long filterId) {
        return FILTERS.remove(filterId);
    }
}
