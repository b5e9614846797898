/*
 * Message monitor status filters with display labels; the supported list holds every status except
 * the deprecated ALL.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

public enum MessageMonitorFilterStatus {

    @Deprecated
    ALL("All"),
    FAILED("Failed"),
    COMPLETED("Completed"),
    RETRY("Retry"),
    PROCESSING("Processing"),
    ESCALATED("Escalated"),
    CANCELLED("Cancelled"),
    DISCARDED("Discarded"),
    ABANDONED("Abandoned");

    private final String name;

    MessageMonitorFilterStatus(String name) {
        this.name = name;
    }

    /**
     * Builds a new fixed-size list on each call, so callers can't add or remove entries.
     */
    public static List<MessageMonitorFilterStatus> supportedStatuses() {
        return Arrays.asList(FAILED, COMPLETED, RETRY, PROCESSING, ESCALATED, CANCELLED, DISCARDED, ABANDONED);
    }
}
