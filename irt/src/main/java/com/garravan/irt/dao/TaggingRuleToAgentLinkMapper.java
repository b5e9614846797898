/*
 * Persistence interface for links between tagging rules and agents: read by a set of tagging rule
 * ids, insert one link, and delete by id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRuleToAgentLink;

import java.util.List;
import java.util.Set;

public interface TaggingRuleToAgentLinkMapper {

    List<TaggingRuleToAgentLink> selectTaggingRuleToAgentLinksByTaggingRuleIds(Set<String> taggingRuleIds);

    void insert(TaggingRuleToAgentLink taggingRuleToAgentLink);

    /**
     * Takes agentIds first and taggingRuleIds second, the reverse of the method name's order, so
     * callers must pass agent ids first.
     */
    void deleteByTaggingRuleIdsAndAgentIds(List<String> agentIds, List<String> taggingRuleIds);
}
