/*
 * Maps a Rule into the RuleMetadata block of an exported AlertDto, copying subject as title, id,
 * criticality and the labels held in the rule's deserialized additional data. A null rule maps to
 * null, and a missing link anywhere in the labels chain leaves labels null instead of failing.
 */
package com.garravan.irt.monitoring.alert.integration.export.mapper;

import com.garravan.irt.common.model.supporttool.Rule;
import com.garravan.irt.monitoring.alert.integration.export.AlertDto;

import java.util.ArrayList;
import java.util.Set;

public class RuleExportMapperImpl implements RuleExportMapper {

    @Override
    public AlertDto.RuleMetadata prepareRuleMetadata(Rule rule) {
        if (rule == null) {
            return null;
        }

        AlertDto.RuleMetadata ruleMetadata = new AlertDto.RuleMetadata();

        ruleMetadata.setTitle(rule.getSubject());
        // Labels are looked up through a null-safe helper, so a rule without additional data or
        // without labels still maps.
        Set<String> set = ruleDeserializedAdditionalDataLabels(rule);
        if (set != null) {
            // Copies the set into a new list, so the metadata does not share the rule's set and
            // the order follows that set's iteration order.
            ruleMetadata.setLabels(new ArrayList<String>(set));
        } else {
            ruleMetadata.setLabels(null);
        }
        ruleMetadata.setId(rule.getId());
        ruleMetadata.setCriticality(rule.getCriticality());

        return ruleMetadata;
    }

    /**
     * Walks rule → deserialized additional data → labels, returning null at the first null link,
     * otherwise the rule's own set.
     */
    private Set<String> ruleDeserializedAdditionalDataLabels(Rule rule) {
        if (rule == null) {
            return null;
        } else {
            Rule.AdditionalData deserializedAdditionalData = rule.getDeserializedAdditionalData();
            if (deserializedAdditionalData == null) {
                return null;
            } else {
                Set<String> set = deserializedAdditionalData.getLabels();
                if (set == null) {
                    return null;
                } else {
                    return set;
                }
            }
        }
    }
}
