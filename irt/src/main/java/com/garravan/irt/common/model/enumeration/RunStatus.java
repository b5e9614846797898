/*
 * Run states with a case-insensitive search by a fragment of the constant name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum RunStatus {

    NOT_SENT,
    SENT,
    SENT_WITH_ERROR,
    MESSAGE_FAILED,
    METADATA_RECEIVED,
    RECEIVED,
    COMPARED,
    NOT_RECEIVED;

    /**
     * Blank input yields null, not an empty list. E.g. "received" returns METADATA_RECEIVED,
     * RECEIVED and NOT_RECEIVED, in declaration order.
     */
    public static List<RunStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return null;
        }
        List<RunStatus> enumElements = new ArrayList<>();
        for (RunStatus runStatus : values()) {
            if (StringUtils.containsIgnoreCase(runStatus.name(), partOfName)) {
                enumElements.add(runStatus);
            }
        }
        return enumElements;
    }

}
