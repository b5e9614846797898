package com.fendenex.environet.evo.facilities.svc;

import com.fendenex.environet.evo.jaxrs.InvalidParameterException;
import com.fendenex.environet.evo.locale.svc.MessageKeys;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The enumerated range of a point: "key:label" pairs separated by commas, e.g. "0:Off,1:On".
 */
public final class EnumValuesUtils {

    private EnumValuesUtils() {
    }

    /** The labels by key, in the order given; a malformed range is refused. */
    public static Map<Integer, String> getEnumValuesMap(String enumValues) {
        Map<Integer, String> map = new LinkedHashMap<>();
        if (enumValues == null || enumValues.trim().isEmpty()) {
            return map;
        }
        for (String pair : enumValues.split(",")) {
            int separator = pair.indexOf(':');
            if (separator <= 0) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE, enumValues);
            }
            try {
                map.put(Integer.valueOf(pair.substring(0, separator).trim()), pair.substring(separator + 1).trim());
            } catch (NumberFormatException e) {
                throw new InvalidParameterException(MessageKeys.POINT_INVALID_ENUMERATED_RANGE, e, enumValues);
            }
        }
        return map;
    }
}
