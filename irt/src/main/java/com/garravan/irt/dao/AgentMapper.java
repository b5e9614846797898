/*
 * MyBatis mapper for Agent rows: lookups by id or system id, optionally scoped to an organization,
 * criteria search, a licensed-agent count per organization, and insert, update and delete.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.model.Agent;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface AgentMapper {

	int getCountOfLicensedAgentsByOrganizationId(String organizationId);
	Agent getById(String id);
	Agent getByIdAndOrganizationId(String id, String organizationId);
	List<Agent> searchByCriteria(AgentSearchCriteria criteria);
	Agent getBySystemIdAndOrganizationId(String systemId, String organizationId);
	int insert(Agent agent);
	int update(Agent agent);
	int deleteById(String id);

	/**
	 * Pushes any statements queued by a batch executor to the database and returns their batch
	 * results as a raw list.
	 */
	@Flush
	List flush();

}
