/*
 * MyBatis mapper linking agents to naming-convention rule tags: it reads the links of an
 * organization, adds one agent-tag link at a time, and removes all links of one agent.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.namingvalidation.AgentToNamingConventionRuleTag;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentToNamingConventionRuleTagMapper {

	List<AgentToNamingConventionRuleTag> getTagsByOrganizationId(String organizationId);
	int insert(String agentId, String tagId);
	int deleteByAgentId(String agentId);
}
