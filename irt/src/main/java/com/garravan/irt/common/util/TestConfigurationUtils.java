/*
 * Parses the ';'-separated expression strings of a test configuration and checks a run-step
 * selection setting, reporting bad input as ApplicationException.
 */
package com.garravan.irt.common.util;

import com.garravan.diff.core.dto.CollectionItemIdentificationRule;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.model.enumeration.RunStepsSelectionStrategy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TestConfigurationUtils {

    /**
     * Each rule has the form "xpathToCollection->relativePath". For example "/a/items->/id"
     * becomes the rule ("/a/items", "id"), and a blank input gives an empty list.
     */
    public static List<CollectionItemIdentificationRule> createCollectionItemIdentificationRules(String collectionItemIdentificationExpressions) {
        List<String> collectionItemIdentificationRuleStrings = splitExpressions(collectionItemIdentificationExpressions);
        List<CollectionItemIdentificationRule> collectionItemIdentificationRules = new ArrayList<>();
        for (String collectionItemIdentificationRuleString : collectionItemIdentificationRuleStrings) {
            // split drops trailing empty strings, so "/a->" gives one part and is rejected. An
            // empty item, or one with two arrows, is rejected too.
            String[] xpathAndRelativePath = collectionItemIdentificationRuleString.split("->");
            if (xpathAndRelativePath.length != 2) {
                throw new ApplicationException(String.format("Collection item identification rule %s doesn't suit the format ${xpathToCollection}->${relativePathToElement}", collectionItemIdentificationRuleString));
            }
            String xpathToCollection = xpathAndRelativePath[0];
            String relativePathToElement = xpathAndRelativePath[1];
            // Only one leading slash is removed, and the parts are not trimmed.
            if (relativePathToElement.startsWith("/")) {
                relativePathToElement = relativePathToElement.substring(1);
            }
            collectionItemIdentificationRules.add(new CollectionItemIdentificationRule(xpathToCollection, relativePathToElement));
        }
        return collectionItemIdentificationRules;
    }

    public static List<String> splitExpressions(String expressions) {
        // A null or blank input gives a new mutable list, while a real split gives a fixed-size
        // list. Items are not trimmed, "a;;b" keeps an empty middle item, and a trailing ';' adds
        // nothing.
        return StringUtils.isNotBlank(expressions) ? Arrays.asList(expressions.split(";")) : new ArrayList<>();
    }

    public static void validateRunStepsSelectionStrategy(RunStepsSelectionStrategy runStepsSelectionStrategy,
                                                         Set<String> runStepsFilter,
                                                         boolean useOnlyFinishingRunSteps ) {
        // Rejected only when INCLUDE_RUN_STEPS meets a null or empty filter and finishing steps
        // are not the selection. Every other combination passes.
        if (RunStepsSelectionStrategy.INCLUDE_RUN_STEPS.equals(runStepsSelectionStrategy)
            && CollectionUtils.isEmpty(runStepsFilter)
            && !useOnlyFinishingRunSteps ) {
            throw new ApplicationException("INCLUDE_RUN_STEPS strategy with empty filter means " +
                "include nothing which doesn't make sense. " +
                "Change it to EXCLUDE_RUN_STEPS if you want to include everything");
        }
    }
}
