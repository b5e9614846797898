/*
 * Checks a tracked object's name against a list of naming rule rows by building one alternation
 * regex from the rows and requiring a full match. A regex that fails to compile is logged at debug
 * level and yields false instead of an exception.
 */
package com.garravan.irt.devops.namingvalidation.domain.validators;

import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectNamingConventionRulesValidator {

    private static final Logger log = LoggerFactory.getLogger(ObjectNamingConventionRulesValidator.class);

    public static boolean validateTrackedObjectName(List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows, String trackedObjectName) {
        boolean objectMatchesCurrentRule = false;
        try {
            String regexParam = getRegexPerTagId(namingConventionRulesCsvRows);
            // matches() needs the whole name to match one alternative. An empty row list builds an
            // empty pattern, which only matches an empty name.
            objectMatchesCurrentRule = Pattern.compile(regexParam).matcher(trackedObjectName).matches();
            log.debug(
                "finish validateTrackedObjectName -- target object name {} ,regexParam {} ,comparison of regex result {} ",
                trackedObjectName,
                regexParam,
                objectMatchesCurrentRule
            );
        } catch (PatternSyntaxException e) {
            log.debug(
                "error occurred during matching of regex with object name {} ,regexParams {} ,comparison of regex result {} ",
                trackedObjectName,
                namingConventionRulesCsvRows,
                objectMatchesCurrentRule
            );
        }
        // After a PatternSyntaxException the flag is still false, so invalid rules come back as a
        // non-match rather than an error.
        return objectMatchesCurrentRule;
    }

    // each row becomes one group, the rows are combined as alternatives
    private static String getRegexPerTagId(List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows) {
        // The row groups are joined with a plain regex alternation. Example: rows with params [ab]
        // and [x] give (ab)|(x).
        return namingConventionRulesCsvRows
            .stream()
            .map(
                namingConventionRulesCsvRowLinkedWithTagInner -> {
                    List<String> regexParams = namingConventionRulesCsvRowLinkedWithTagInner.getParams();
                    return "(" + String.join("\\|", regexParams) + ")";
                }
            )
            .collect(Collectors.joining("|"));
    }

}
