/*
 * MyBatis mapper for named Property values, read per organization id or per agent id. Reads and
 * deletes take a single name or a list of names, and flush runs any batched writes.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Property;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface PropertyMapper {

    List<String> getNamesByOrganizationId(String organizationId);

    /**
     * One row or null; more than one match throws TooManyResultsException.
     */
    Property getByOrganizationIdAndName(String organizationId, String propertyName);

    Property getByAgentIdAndName(String agentId, String propertyName);

    /**
     * Both parameters are unannotated, so they bind as param1 and param2 unless compiled parameter
     * names are kept.
     */
    List<Property> getByOrganizationIdAndNames(String organizationId, List<String> propertyNames);

    int insert(Property property);

    int update(Property property);

    int deleteByOrganizationIdAndName(String organizationId, String name);

    int deleteByOrganizationIdAndNames(String organizationId, List<String> names);

    @Flush
    List flush();
}
