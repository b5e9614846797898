/*
 * Gives access to agent build version change records through a mapper picked per call by
 * batchMode. It reads the newest record for one build version type and agent, reads all records of
 * an agent ordered by detection time, and inserts new records. Every call goes straight to the
 * mapper, so the ordering and the choice of the latest row come from the mapper query and not from
 * Java code.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;
import com.garravan.irt.dao.AgentVersionChangeInfoMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class AgentVersionChangeInfoDao extends AbstractDao<AgentVersionChangeInfoMapper> {

    /**
     * The mapper bean qualified "batchAgentVersionChangeInfoMapper" is the batch variant the
     * superclass may return when batchMode is requested.
     */
    public AgentVersionChangeInfoDao(AgentVersionChangeInfoMapper mapper,
                                     @Qualifier("batchAgentVersionChangeInfoMapper") AgentVersionChangeInfoMapper batchMapper,
                                     SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Returns the single object the mapper yields for the type and agent pair, with no fallback in
     * this class if none matches.
     */
    public AgentVersionChangeInfo selectLatestByBuildVersionTypeAndAgentId(BuildVersionType buildVersionType,
                                                                           String agentId,
                                                                           boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectLatestByBuildVersionTypeAndAgentId(buildVersionType, agentId);
    }

    /**
     * The returned order is whatever the mapper query gives; this method neither sorts nor filters
     * the list.
     */
    public List<AgentVersionChangeInfo> selectByAgentOrderByDetectedAtDesc(String agentId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByAgentOrderByDetectedAtDesc(agentId);
    }

    /**
     * The int result is passed through unchanged from the mapper insert.
     */
    public int insert(AgentVersionChangeInfo agentVersionChangeInfo, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(agentVersionChangeInfo);
    }

}
