/*
 * Names inbound and outbound directions and converts to them from a one-letter code or from part
 * of a constant name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum Direction {
    INBOUND, OUTBOUND;

    /**
     * Only upper-case 'I' and 'O' map; any other character, lower case included, yields null.
     */
    public static Direction fromChar(char direction) {
        switch (direction) {
            case 'I':
                return INBOUND;
            case 'O':
                return OUTBOUND;
            default:
                return null;
        }
    }

    /**
     * Blank input gives null; otherwise "bound" matches both constants and "in" matches only
     * INBOUND.
     */
    public static List<Direction> convertFromPartOfName(String partOfName) {
        if (StringUtils.isBlank(partOfName)) {
            return null;
        }
        List<Direction> enumElements = new ArrayList<>();
        for (Direction direction : values()) {
            if (StringUtils.containsIgnoreCase(direction.name(), partOfName)) {
                enumElements.add(direction);
            }
        }
        return enumElements;
    }

}
