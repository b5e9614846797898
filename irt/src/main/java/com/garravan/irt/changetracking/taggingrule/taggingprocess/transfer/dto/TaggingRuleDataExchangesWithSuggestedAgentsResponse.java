/*
 * Bundles the exported rules with the suggested agents for each platform. The all-args constructor
 * takes the rule list first, then the platform list.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;

import java.io.Serializable;
import java.util.List;

@Setter
@Getter
@AllArgsConstructor
public class TaggingRuleDataExchangesWithSuggestedAgentsResponse implements Serializable {

    private List<TaggingRuleDataExchange> taggingRuleDataExchanges;
    private List<PlatformToSuggestedAgents> platformToSuggestedAgents;
}
