/*
 * MyBatis mapper for MetricAlertMetadata: fetch one by id, search by criteria, insert one, and
 * bulk delete over a list of alert ids.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetricAlertMetadataMapper {

    /**
     * Single-row lookup returning null when nothing matches.
     */
    MetricAlertMetadata getById(String improvementId);

    List<MetricAlertMetadata> searchByCriteria(MetricAlertMetadataSearchCriteria criteria);

    int insert(MetricAlertMetadata metricAlertMetadata);

    int deleteByAlertIds(List<String> alertIds);
}
