/*
 * Builds the default parameter mapping rules for a composite landscape, which is an ordered chain
 * of environments, with one rule set for each consecutive pair taken as source and target. A pair
 * whose two environments share a system id is idempotent. Such a pair gets the target's system
 * description as a prefix on technical names, displayed names and URL paths. Each rule set starts
 * from the platform defaults and is then changed in place by one of three helpers, chosen by
 * whether this pair and the previous pair are idempotent. The previous pair's rule set is carried
 * through the loop because the replace and remove helpers read the prefixes it set.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.RuleType;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.landscape.dto.response.DefaultParameterMappingRules;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DomainService
public class CompositeLandscapeDefaultParameterMappingRulesGenerator {

    private static final Logger log = LoggerFactory.getLogger(CompositeLandscapeDefaultParameterMappingRulesGenerator.class);

    /**
     * For n environments this returns n-1 rule sets in chain order; with fewer than two
     * environments the loop never runs and the list is empty. Example: A and B are on system 1 and
     * B is described as QA, then C is on system 2. Pair A-B is idempotent with no earlier pair, so
     * it adds the prefixes QA_, 'QA - ' and /QA. Pair B-C is not idempotent, but A and B share a
     * system, so it removes those same prefixes.
     */
    public List<DefaultParameterMappingRules> generateDefaultParameterMappingRules(List<Environment> environments, Platform platform) {
        log.debug("#generateDefaultParameterMappingRules(List<Environment> environments, Platform platform): {}, {}", environments, platform);

        List<DefaultParameterMappingRules> defaultParameterMappingRulesForCompositeLandscape = new ArrayList<>();
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape = null;
        for (int environmentIndex = 0; environmentIndex < environments.size() - 1; environmentIndex++) {
            Environment sourceEnvironment = environments.get(environmentIndex);
            Environment targetEnvironment = environments.get(environmentIndex + 1);
            String targetEnvironmentSystemDescription = targetEnvironment.getSystemDescription();

            // create default rules for current landscape
            DefaultParameterMappingRules mappingRulesForCurrentLandscape = new DefaultParameterMappingRules(
                platform,
                true,
                ParameterMappingRules.createDefaultParameterMappingRules(platform, null, true)
            );

            // Only the first pair has no previous source. Comparing the previous source's system
            // id with the current source's tells whether the previous pair was idempotent.
            Environment previousSourceEnvironment = environmentIndex > 0
                ? environments.get(environmentIndex - 1)
                : null;

            boolean currentLandscapeIsIdempotent = sourceEnvironment.getSystemId().equals(targetEnvironment.getSystemId());
            if (currentLandscapeIsIdempotent) {
                // For consecutive idempotent pairs, the previous pair already prefixed names with
                // its own target's description. This pair therefore swaps that prefix for its own
                // target's description rather than adding a second one.
                if (previousSourceEnvironment != null && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId())) {
                    changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(
                        mappingRulesForCurrentLandscape,
                        mappingRulesFromPreviousLandscape,
                        targetEnvironmentSystemDescription,
                        platform
                    );
                } else {
                    changeRuleToAddPrefixForTheFirstIdempotentLandscapeInTheChain(
                        mappingRulesForCurrentLandscape,
                        targetEnvironmentSystemDescription,
                        platform
                    );
                }
            } else {
                // When a same-system chain moves to another system, the prefix the previous pair
                // added is stripped. A non-idempotent pair that follows another non-idempotent
                // pair keeps the platform defaults unchanged.
                boolean previousLandscapeIsIdempotent = previousSourceEnvironment != null
                    && previousSourceEnvironment.getSystemId().equals(sourceEnvironment.getSystemId());
                if (previousLandscapeIsIdempotent) {
                    changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(
                        mappingRulesForCurrentLandscape,
                        mappingRulesFromPreviousLandscape,
                        platform
                    );
                }
            }
            // The set is added to the result before it becomes the previous one. Later steps only
            // read it, so the entry in the list stays exactly as built here.
            defaultParameterMappingRulesForCompositeLandscape.add(mappingRulesForCurrentLandscape);
            // memorize default parameter mapping rules for current landscape in order to use it to generate default parameter mapping rules for next landscapes
            mappingRulesFromPreviousLandscape = mappingRulesForCurrentLandscape;
        }
        return defaultParameterMappingRulesForCompositeLandscape;
    }

    /**
     * Turns every technical-name, displayed-name and URL-path rule into ADD_PREFIX, with a prefix
     * built from the target description. Packages get a different separator from other object
     * types, as the prefix builders below show.
     */
    private void changeRuleToAddPrefixForTheFirstIdempotentLandscapeInTheChain(
        DefaultParameterMappingRules mappingRulesForCurrentLandscape,
        String targetEnvironmentSystemDescription,
        Platform platform
    ) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ruleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
                ruleFromCurrentLandscape.setNewValue(
                    buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType)
                );
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ruleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
                ruleFromCurrentLandscape.setNewValue(
                    buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType)
                );
            }
        );

        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape
            = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.ADD_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setNewValue(
            buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription)
        );
    }

    /**
     * Covers the same three groups of rules as the add case but uses REPLACE_PREFIX. The old value
     * comes from the previous pair's rule for the same object type, and the new value is built
     * from this pair's target description. For example, the old value is QA_ and the new one UAT_
     * when the targets are QA and then UAT.
     */
    private void changeRuleToReplacePrefixForNonFirstIdempotentLandscapeInTheChain(
        DefaultParameterMappingRules mappingRulesForCurrentLandscape,
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
        String targetEnvironmentSystemDescription,
        Platform platform
    ) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape
                    = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
                ruleFromCurrentLandscape.setNewValue(
                    buildPrefixForDefaultTechnicalNameMapping(targetEnvironmentSystemDescription, trackedObjectType)
                );
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape
                    = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
                ruleFromCurrentLandscape.setNewValue(
                    buildPrefixForDefaultDisplayedNameMapping(targetEnvironmentSystemDescription, trackedObjectType)
                );
            }
        );

        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape
            = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        ParameterMappingRule urlPathMappingRuleFromPreviousLandscape
            = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();
        urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.REPLACE_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setOldValue(
            urlPathMappingRuleFromPreviousLandscape.getNewValue()
        );
        urlPathMappingRuleFromCurrentLandscape.setNewValue(
            buildPrefixForDefaultUrlPathMapping(targetEnvironmentSystemDescription)
        );
    }

    /**
     * Sets each rule to REMOVE_PREFIX with the previous pair's prefix as the old value. No new
     * value is set here, so this pair's target description plays no part.
     */
    private void changeRuleToRemovePrefixForTheFirstIdempotentLandscapeInTheChain(
        DefaultParameterMappingRules mappingRulesForCurrentLandscape,
        DefaultParameterMappingRules mappingRulesFromPreviousLandscape,
        Platform platform
    ) {
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape
                    = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToTechnicalNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            }
        );
        mappingRulesForCurrentLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().forEach(
            (trackedObjectType, ruleFromCurrentLandscape) -> {
                ParameterMappingRule ruleFromPreviousLandscape
                    = mappingRulesFromPreviousLandscape.getRules().getObjectTypeToDisplayedNameMappingRuleMap().get(trackedObjectType);
                ruleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
                ruleFromCurrentLandscape.setOldValue(ruleFromPreviousLandscape.getNewValue());
            }
        );

        ParameterMappingRule urlPathMappingRuleFromCurrentLandscape
            = mappingRulesForCurrentLandscape.getRules().getUrlPathMappingRule();
        ParameterMappingRule urlPathMappingRuleFromPreviousLandscape
            = mappingRulesFromPreviousLandscape.getRules().getUrlPathMappingRule();
        urlPathMappingRuleFromCurrentLandscape.setRuleType(RuleType.REMOVE_PREFIX);
        urlPathMappingRuleFromCurrentLandscape.setOldValue(
            urlPathMappingRuleFromPreviousLandscape.getNewValue()
        );
    }

    /**
     * Package technical names get the bare description, e.g. QA, while other types get an
     * underscore, e.g. QA_.
     */
    private String buildPrefixForDefaultTechnicalNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE)
            ? targetEnvironmentSystemDescription
            : targetEnvironmentSystemDescription + "_";
    }

    /**
     * For description QA, package displayed names get 'QA ' and other types get 'QA - '.
     */
    private String buildPrefixForDefaultDisplayedNameMapping(String targetEnvironmentSystemDescription, TrackedObjectType trackedObjectType) {
        return trackedObjectType.equals(TrackedObjectType.PACKAGE)
            ? targetEnvironmentSystemDescription + " "
            : targetEnvironmentSystemDescription + " - ";
    }

    /**
     * URL paths get a leading slash, e.g. /QA, and no separator follows the description.
     */
    private String buildPrefixForDefaultUrlPathMapping(String targetEnvironmentSystemDescription) {
        return "/" + targetEnvironmentSystemDescription;
    }

    private String buildPrefixForDefaultQueueNameMapping(String targetEnvironmentSystemDescription) {
        return targetEnvironmentSystemDescription + "_";
    }
}
