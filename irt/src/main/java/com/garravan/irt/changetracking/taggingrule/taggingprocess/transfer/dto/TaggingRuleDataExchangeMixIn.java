/*
 * When registered as a Jackson mix-in, hides agentSystemIds from the JSON output.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.transfer.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;

public interface TaggingRuleDataExchangeMixIn {

    @JsonIgnore
    List<String> getAgentSystemIds();
}
