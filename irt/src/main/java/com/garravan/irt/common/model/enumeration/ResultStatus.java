/*
 * Five result states with a search by a fragment of the constant name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum ResultStatus {

    UNFINISHED,
    UNEXPECTED,
    NOT_COMPARED,
    SUCCESS,
    ERROR;

    /**
     * Case-insensitive substring match on constant names; blank input yields null. E.g. "ed"
     * returns UNFINISHED, UNEXPECTED and NOT_COMPARED.
     */
    public static List<ResultStatus> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return null;
        }
        List<ResultStatus> enumElements = new ArrayList<>();
        for (ResultStatus resultStatus : values()) {
            if (StringUtils.containsIgnoreCase(resultStatus.name(), partOfName)) {
                enumElements.add(resultStatus);
            }
        }
        return enumElements;
    }

}
