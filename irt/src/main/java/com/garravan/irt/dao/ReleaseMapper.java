/*
 * MyBatis mapper for Release rows: lookup by id with organization id, criteria search, insert,
 * update and bulk delete by ids, with writes returning affected-row counts.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ReleaseMapper {

    Release getByIdAndOrganizationId(String releaseId, String organizationId);

    List<Release> searchByCriteria(ReleaseSearchCriteria releaseSearchCriteria);

    int insert(Release release);

    int update(Release release);

    int deleteByIds(List<String> releaseIds);
}
