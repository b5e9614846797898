/*
 * Stands in for a received item by holding only a comparison result id, and resolves the full
 * ReceivedReportEntryItem on demand through a fetcher that the caller supplies.
 */
package com.garravan.irt.common.model.report;

import com.garravan.commons.Assert;
import com.garravan.commons.Function;

public class LazyReceivedReportEntryItem extends ReceivedReportEntryItem {

    private String comparisonResultId;

    public LazyReceivedReportEntryItem(String comparisonResultId) {
        Assert.notNull(comparisonResultId, "Wrong input parameter: comparisonResultId must be not null!");
        this.comparisonResultId = comparisonResultId;
    }

    /**
     * Each call runs the fetcher again, because nothing is cached, and returns whatever the
     * fetcher yields for the stored id.
     */
    public ReceivedReportEntryItem getItem(Function<String, ReceivedReportEntryItem> entryFetcher) {
        return entryFetcher.apply(comparisonResultId);
    }
}
