/*
 * MyBatis mapper for Reprocess records: lookup by id, listing by organization id, criteria search,
 * and single-row insert, update and delete, with writes returning affected-row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ReprocessSearchCriteria;
import com.garravan.irt.common.model.supporttool.Reprocess;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReprocessMapper {

    /**
     * Returns null when no row matches.
     */
    Reprocess getById(String id);

    List<Reprocess> selectByOrganizationId(String organizationId);

    List<Reprocess> searchByCriteria(ReprocessSearchCriteria reprocessSearchCriteria);

    int insert(Reprocess reprocess);

    int update(Reprocess reprocess);

    int deleteById(String id);
}
