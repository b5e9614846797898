package com.fendenex.environet.evo.query;

/**
 * A filter string kept on the server and named by an id, for filters too long for a URL.
 */
public class CachedQueryFilter {
    private final String filterString;
    private final long createdTime = System.currentTimeMillis();

    public CachedQueryFilter(String filterString) {
        this.filterString = filterString;
    }

    public String getFilterString() {
        return filterString;
    }

    public long getCreatedTime() {
        return createdTime;
    }
}
