/*
 * Wraps the naming-convention-rules mapper with lookup, insert and delete by agent id. Each call
 * picks the regular or batch mapper from its isBatchMode flag and returns the mapper's result
 * unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.dao.NamingConventionRulesMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class NamingConventionRulesDao extends AbstractDao<NamingConventionRulesMapper> {

    public NamingConventionRulesDao(
        NamingConventionRulesMapper namingConventionRulesMapper,
        @Qualifier("batchNamingConventionRulesMapper") NamingConventionRulesMapper batchNamingConventionRulesMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(namingConventionRulesMapper, batchNamingConventionRulesMapper, sqlSessionFactory);
    }

    public NamingConventionRules getByAgentId(String agentId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).getByAgentId(agentId);
    }

    /**
     * Returns the mapper's count from the insert, taken from whichever mapper the flag selects.
     */
    public int insert(NamingConventionRules namingConventionRules, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).insert(namingConventionRules);
    }

    public int deleteByAgentId(String agentId, boolean isBatchMode) {
        return getMapperWithCurrentContext(isBatchMode).deleteByAgentId(agentId);
    }
}
