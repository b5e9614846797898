package com.garravan.irt.hcp.integration.util;

import com.garravan.irt.common.model.RunStepProperty;
import com.garravan.irt.pro.integration.util.IntegrationConstants;

import org.apache.commons.lang3.StringUtils;

/**
 * Tells which traced headers and properties of a Cloud Integration run step are left out by
 * default: the technical ones the runtime sets itself, by name or by name prefix, and the standard
 * HTTP headers of the call. Names are compared without regard to case.
 */
public final class RunStepPropertyHelper {

    private RunStepPropertyHelper() {
    }

    public static boolean isIgnoredByDefault(RunStepProperty runStepProperty) {
        String name = runStepProperty.getName();
        if (name == null) {
            return false;
        }
        if (StringUtils.startsWithAny(name.toLowerCase(), lowerCase(IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTY_PREFIXES))) {
            return true;
        }
        return StringUtils.equalsAnyIgnoreCase(name, IntegrationConstants.ProTestingConstants.DEFAULT_IGNORED_PROPERTIES)
            || StringUtils.equalsAnyIgnoreCase(name, IntegrationConstants.ProTestingConstants.DEFAULT_CPI_HTTP_HEADERS);
    }

    private static String[] lowerCase(String[] values) {
        String[] lowerCasedValues = new String[values.length];
        for (int ind = 0; ind < values.length; ind++) {
            lowerCasedValues[ind] = values[ind].toLowerCase();
        }
        return lowerCasedValues;
    }
}
