/*
 * Report item for a received message, carrying the diff report plus the dynamic configuration and
 * message property differences found for it.
 */
package com.garravan.irt.common.model.report;

import com.garravan.diff.core.dto.DiffReport;

import java.util.ArrayList;
import java.util.List;

public class ReceivedReportEntryItem extends ReportEntryItem {

    /**
     * Starts null until setDifferences is called.
     */
    private DiffReport differences;

    /**
     * Both difference lists start empty, so the getters return a non-null list unless a setter
     * stored null. The getters hand out the live list, so a caller adding to it changes this item.
     */
    private List<String> dynamicConfigurationDifferences = new ArrayList<>();

    private List<String> messagePropertiesDifferences = new ArrayList<>();

    public ReceivedReportEntryItem() {
    }

    @Override
    public boolean isReceived() {
        return true;
    }

    public DiffReport getDifferences() {
        return differences;
    }

    public List<String> getDynamicConfigurationDifferences() {
        return dynamicConfigurationDifferences;
    }

    public List<String> getMessagePropertiesDifferences() {
        return messagePropertiesDifferences;
    }

    public void setDifferences(final DiffReport differences) {
        this.differences = differences;
    }

    public void setDynamicConfigurationDifferences(final List<String> dynamicConfigurationDifferences) {
        this.dynamicConfigurationDifferences = dynamicConfigurationDifferences;
    }

    public void setMessagePropertiesDifferences(final List<String> messagePropertiesDifferences) {
        this.messagePropertiesDifferences = messagePropertiesDifferences;
    }
}
