/*
 * MyBatis mapper for Organization rows: lookup by id, full or active listings returned either as
 * entities or as bare ids, insert and update.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.Organization;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface OrganizationMapper {

    Organization getById(String organizationId);

    List<Organization> getAll();

    List<Organization> getActiveOrganizations();

    List<String> getAllIds();

    List<String> getActiveOrganizationIds();

    int insert(Organization organization);

    int update(Organization organization);

    /**
     * Runs the queued batch statements; under a non-batch executor it returns an empty list.
     */
    @Flush
    List flush();
}
