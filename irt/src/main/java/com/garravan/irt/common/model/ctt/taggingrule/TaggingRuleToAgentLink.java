package com.garravan.irt.common.model.ctt.taggingrule;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Links a tagging rule to an agent whose objects it tags.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TaggingRuleToAgentLink {

    private String taggingRuleId;

    private String agentId;
}
