/*
 * Data access for the links between tagging rules and agents, used by TaggingRuleDao to find the
 * agents of a set of rules. Each method passes its batchMode flag to the inherited
 * getMapperWithCurrentContext and forwards its arguments to the mapper it returns.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.taggingrule.TaggingRuleToAgentLink;
import com.garravan.irt.dao.TaggingRuleToAgentLinkMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TaggingRuleToAgentLinkDao extends AbstractDao<TaggingRuleToAgentLinkMapper> {

    public TaggingRuleToAgentLinkDao(TaggingRuleToAgentLinkMapper taggingRuleToAgentLinkMapper,
                                     @Qualifier("batchTaggingRuleToAgentLinkMapper") TaggingRuleToAgentLinkMapper batchTaggingRuleToAgentLinkMapper,
                                     SqlSessionFactory sqlSessionFactory) {
        super(taggingRuleToAgentLinkMapper, batchTaggingRuleToAgentLinkMapper, sqlSessionFactory);
    }

    public List<TaggingRuleToAgentLink> selectTaggingRuleToAgentLinksByTaggingRuleIds(Set<String> taggingRuleIds,
                                                                                      boolean batchMode) {
        // The whole id set goes to the mapper in one call, with no size-based splitting.
        return getMapperWithCurrentContext(batchMode).selectTaggingRuleToAgentLinksByTaggingRuleIds(taggingRuleIds);
    }

    public void insert(TaggingRuleToAgentLink taggingRuleToAgentLink,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(taggingRuleToAgentLink);
    }

    public void deleteByTaggingRuleIdsAndAgentIds(List<String> tagIds,
                                                  List<String> agentIds,
                                                  boolean batchMode) {
        // Both lists go to the mapper in one call, as given. The first parameter is named tagIds
        // but is passed where tagging rule ids are expected.
        getMapperWithCurrentContext(batchMode).deleteByTaggingRuleIdsAndAgentIds(tagIds, agentIds);
    }
}
