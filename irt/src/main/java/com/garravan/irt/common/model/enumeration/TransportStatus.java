/*
 * Lifecycle states of a transport, with a case-insensitive search by name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum TransportStatus {

    CREATED,
    WAITING_FOR_APPROVAL,
    IN_PROGRESS,
    IMPORTED,
    REVERTED,
    CANCELED,
    DECLINED;

    /**
     * Substring match on constant names, e.g. "in" gives [WAITING_FOR_APPROVAL, IN_PROGRESS,
     * DECLINED]; an empty string gives every status and null throws NullPointerException.
     */
    public static List<TransportStatus> filterTransportStatusesByPartialName(String partOfTestCaseType) {
        return Arrays.stream(values())
            .filter(transportStatus -> transportStatus.name().toLowerCase().contains(partOfTestCaseType.toLowerCase()))
            .collect(Collectors.toList());
    }
}
