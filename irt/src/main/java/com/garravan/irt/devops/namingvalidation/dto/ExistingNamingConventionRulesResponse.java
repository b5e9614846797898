/*
 * Extends the rules response with a flag for whether rules exist, the rule rows and a non-blocking
 * warning string. Lombok generates the accessors and a builder that also covers the inherited
 * fields.
 */
package com.garravan.irt.devops.namingvalidation.dto;

import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Setter
@Getter
public class ExistingNamingConventionRulesResponse extends NamingConventionRulesResponse {
    private boolean existingRules;
    private String nonBlockingValidationWarningRelatedToMultipleTagsPerObject;
    private List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows;
}
