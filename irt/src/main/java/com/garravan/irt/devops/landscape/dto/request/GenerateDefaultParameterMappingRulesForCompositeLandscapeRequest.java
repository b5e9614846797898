/*
 * Holds the platform and environment list for generating default parameter mapping rules of a
 * composite landscape, and validates them. validate requires a platform and more than one
 * environment. It then checks that each environment has a non-blank system id and description and
 * that no description repeats, before the final throwIfAtLeastOneErrorRegistered call.
 */
package com.garravan.irt.devops.landscape.dto.request;

import com.garravan.irt.common.model.devops.Environment;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.util.Validator;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

@ToString
@Setter
@Getter
public class GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest {
    private Platform platform;
    private List<Environment> environments;

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "Request is not valid: "
        );

        validator.requireObjectIsNotNull(platform, "Platform must be defined");
        validator.requireCollectionSizeMatchesCriteria(environments, size -> size > 1, "At least 2 environments must be defined");
        // The per-environment checks run only on a non-empty list, so a null list never reaches
        // the loop.
        if (CollectionUtils.isNotEmpty(environments)) {
            Set<String> uniqueSystemDescriptions = new HashSet<>();
            for (int environmentIndex = 0; environmentIndex < environments.size(); environmentIndex++) {
                Environment environment = environments.get(environmentIndex);
                validator.requireObjectMatchesCriteria(
                    environment.getSystemId(),
                    StringUtils::isNotBlank,
                    String.format("System id must be defined for environment %d", environmentIndex)
                );
                validator.requireObjectMatchesCriteria(
                    environment.getSystemDescription(),
                    StringUtils::isNotBlank,
                    String.format("System description must be defined for environment %d", environmentIndex)
                );
                // Blank descriptions are kept out of the set; they already raise their own error
                // above.
                if (StringUtils.isNotBlank(environment.getSystemDescription())) {
                    uniqueSystemDescriptions.add(environment.getSystemDescription());
                }
            }

            // Compares the count of distinct descriptions with the list size. Descriptions A, B, A
            // give a set of 2 against 3 environments and fail. A blank description also lowers the
            // count and trips this rule as well.
            validator.requireCollectionSizeMatchesCriteria(
                uniqueSystemDescriptions,
                size -> size.equals(CollectionUtils.size(environments)),
                "System descriptions must be unique"
            );
        }

        validator.throwIfAtLeastOneErrorRegistered();
    }
}
