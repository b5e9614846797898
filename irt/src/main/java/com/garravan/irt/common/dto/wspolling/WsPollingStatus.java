/*
 * Enumerates the states a polling request moves through, with one helper that groups the two
 * skipped states.
 */
package com.garravan.irt.common.dto.wspolling;

import java.util.Arrays;

public enum WsPollingStatus {
    INITIAL,
    IN_PROGRESS,
    NEED_TO_CANCEL,
    SKIPPED,
    CANCELED,
    COMPLETED,
    NOT_COMPLETED,
    ERROR,
    SKIPPED_AS_DUPLICATE;

    /**
     * True only for SKIPPED or SKIPPED_AS_DUPLICATE; null returns false because the list holds no
     * null.
     */
    public static boolean isSkippedOrSkippedAsDuplicate(WsPollingStatus wsPollingStatus) {
        return Arrays.asList(SKIPPED, SKIPPED_AS_DUPLICATE).contains(wsPollingStatus);
    }
}
