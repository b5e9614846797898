/*
 * Routes the tags that link agents to naming convention rules through a mapper chosen per call by
 * the batchMode flag. Reads by organization id, inserts one tag and agent pair, and deletes by
 * agent id, returning whatever the mapper returns.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.namingvalidation.AgentToNamingConventionRuleTag;
import com.garravan.irt.dao.AgentToNamingConventionRuleTagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentToNamingConventionRuleTagDao extends AbstractDao<AgentToNamingConventionRuleTagMapper> {

    /**
     * The batch mapper is the bean qualified "batchAgentToNamingConventionRuleTagMapper" and is
     * given to AbstractDao together with the plain mapper and the session factory.
     */
    public AgentToNamingConventionRuleTagDao(
            AgentToNamingConventionRuleTagMapper mapper,
            @Qualifier("batchAgentToNamingConventionRuleTagMapper") AgentToNamingConventionRuleTagMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<AgentToNamingConventionRuleTag> getTagsByOrganizationId(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTagsByOrganizationId(organizationId);
    }

    /**
     * Takes the two ids as separate arguments rather than a model object, tag id first, then agent
     * id, in the same order as the mapper call.
     */
    public int insert(String tagId, String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(tagId, agentId);
    }

    public int deleteByAgentId(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).deleteByAgentId(agentId);
    }

}
