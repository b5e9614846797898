/*
 * Organization-scoped filter for rules by consumer id, an enabled flag and a list of rule ids.
 * enabled is a boxed Boolean, so it can hold null as well as true or false.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class RuleSearchCriteria extends AbstractEntitySearchCriteria {

    private String consumerId;

    private Boolean enabled;

    private List<String> ruleIds;

    public RuleSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public RuleSearchCriteria(String organizationId, String consumerId, Boolean enabled, List<String> ruleIds) {
        super(organizationId);
        this.consumerId = consumerId;
        this.enabled = enabled;
        this.ruleIds = ruleIds;
    }

    /**
     * Copies through the four-argument constructor instead of setters, which gives a
     * field-by-field equal result. ruleIds is the same list object as in the original.
     */
    public static RuleSearchCriteria copyRuleSearchCriteria(RuleSearchCriteria oldRuleSearchCriteria) {
        return new RuleSearchCriteria(
                oldRuleSearchCriteria.getOrganizationId(),
                oldRuleSearchCriteria.getConsumerId(),
                oldRuleSearchCriteria.getEnabled(),
                oldRuleSearchCriteria.getRuleIds()
        );
    }
}
