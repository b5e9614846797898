/*
 * MyBatis mapper for an agent's version-change history: it writes entries and reads either the
 * latest entry for one build version type or every entry of an agent, newest first.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.agenthistory.AgentVersionChangeInfo;
import com.garravan.irt.common.model.agenthistory.BuildVersionType;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentVersionChangeInfoMapper {

    AgentVersionChangeInfo selectLatestByBuildVersionTypeAndAgentId(
            BuildVersionType buildVersionType,
            String agentId
    );

    List<AgentVersionChangeInfo> selectByAgentOrderByDetectedAtDesc(String agentId);

    int insert(AgentVersionChangeInfo agentVersionChangeInfo);

}
