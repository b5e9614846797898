/*
 * Orders event severities from TRACE to ERROR; list returns them in that order.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.List;

public enum EventLevel {
    TRACE, INFO, WARNING, ERROR;

    public static List<EventLevel> list() {
        return Arrays.asList(EventLevel.values());
    }

}
