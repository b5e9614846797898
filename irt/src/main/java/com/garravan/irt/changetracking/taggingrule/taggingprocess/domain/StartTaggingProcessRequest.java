/*
 * Serializable state for starting a tagging process, built through the builder: user and
 * organization identity, a request id, the initial-sync flag, the requested rule ids, and the
 * rules grouped by agent id.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.domain;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRule;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
@ToString
public class StartTaggingProcessRequest implements Serializable {

    //shared fields
    private String currentUserName;
    private String currentUserTechnicalId;
    private String organizationId;
    private String requestId;
    private boolean skipInitialSynchronization;

    //specific fields
    private List<String> taggingRuleIds;

    /**
     * Keeping the agent-to-rules map out of toString stops logged output from listing every rule.
     */
    @ToString.Exclude
    private Map<String, List<TaggingRule>> agentIdToTaggingRules;

}
