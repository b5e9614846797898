/*
 * MyBatis mapper for NamingConventionRules keyed by agent id; with no update method, replacing
 * rules takes deleteByAgentId followed by insert.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface NamingConventionRulesMapper {

    /**
     * More than one matching row throws TooManyResultsException.
     */
    NamingConventionRules getByAgentId(String agentId);

    int insert(NamingConventionRules namingConventionRules);

    int deleteByAgentId(String agentId);
}
