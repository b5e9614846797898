/*
 * Whether a message monitor filter applies to every artifact or only to chosen ones, each with a
 * description.
 */
package com.garravan.irt.common.model.enumeration;

public enum MessageMonitorFilterStrategy {
    ALL_ARTIFACTS("Apply filter to all artifacts"), SELECTED_ARTIFACTS("Apply filter to chosen artifacts");

    private final String description;

    MessageMonitorFilterStrategy(String description) {
        this.description = description;
    }
}
