/*
 * MyBatis mapper for API Management alert metadata: a single lookup, criteria search, insert, and
 * list-based deletion either by metadata ids or by the ids of the alerts the metadata belongs to.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface ApiManagementAlertMetadataMapper {

    ApiManagementAlertMetadata getById(String id);
    List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria criteria);
    int insert(ApiManagementAlertMetadata apiManagementAlertMetadata);
    int deleteByIds(List<String> apiManagementAlertMetadataIds);
    int deleteByAlertIds(List<String> alertIds);

}
