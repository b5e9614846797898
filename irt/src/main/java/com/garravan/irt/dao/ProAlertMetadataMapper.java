/*
 * MyBatis mapper for ProAlertMetadata: lookup by id, criteria search, insert, and two bulk deletes
 * over string id lists.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ProAlertMetadataMapper {

    /**
     * Returns null when no row matches the id.
     */
    ProAlertMetadata getById(String id);

    List<ProAlertMetadata> searchByCriteria(ProAlertMetadataSearchCriteria proAlertMetadataSearchCriteria);

    int insert(ProAlertMetadata proAlertMetadata);

    int deleteByIds(List<String> alertIds);

    int deleteByAlertIds(List<String> alertIds);
}
