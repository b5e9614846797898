/*
 * Fills {{name}} placeholders in a string with map values, but only for the given names, and
 * throws ApplicationException at the first matched name that has no value.
 */
package com.garravan.irt.service.iflowconfiguration;

import com.garravan.irt.common.exception.ApplicationException;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class IFlowParametersResolver {

    public static String resolveIFlowParameters(String valueToResolve, List<String> parameters, Map<String, String> parameterNameToValueMap) {
        // Names are quoted so that regex characters in them match literally. For [host, port] the
        // pattern becomes \{\{(\Qhost\E|\Qport\E)}}, and placeholders with other names are left as
        // they are.
        String regex = parameters.stream().map(Pattern::quote).collect(Collectors.joining("|"));
        Pattern pattern = Pattern.compile(String.format("\\{\\{(%s)}}", regex));

        Matcher matcher = pattern.matcher(valueToResolve);

        StringBuilder result = new StringBuilder();

        while (matcher.find()) {
            String matchedProperty = matcher.group(1);
            String replacement = parameterNameToValueMap.get(matchedProperty);

            if (replacement == null) {
                throw new ApplicationException(String.format("IFlow Configuration doesn't have '%s' property. So it's impossible to resolve '%s'", matchedProperty, valueToResolve));
            }

            // quoteReplacement keeps '$' and '\' in parameter values literal instead of treating
            // them as group references.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
        }

        matcher.appendTail(result);
        return result.toString();
    }

}
