/*
 * MyBatis mapper covering two record types, Metric rows and MetricSpec definitions. Metrics
 * support criteria search, insert, update, and deletes by id list or by organization id with a
 * Date bound. Specs support lookup, criteria search and insert only.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.MetricSearchCriteria;
import com.garravan.irt.common.dto.criteria.MetricSpecSearchCriteria;
import com.garravan.irt.common.model.Metric;
import com.garravan.irt.common.model.MetricSpec;
import com.garravan.irt.common.model.enumeration.MetricType;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface MetricMapper {

    /* Metric */
    List<Metric> searchByCriteria(MetricSearchCriteria metricSearchCriteria);

    int insert(Metric metric);

    int update(Metric metric);

    int deleteByIds(List<String> metricIds);

    /**
     * The Date bound passes as a timestamp, and both unannotated arguments bind positionally as
     * param1 and param2.
     */
    int deleteByOrganizationIdAndToDate(String organizationId, Date toTimeLeftBound);

    /* MetricSpec */
    MetricSpec getMetricSpecById(String metricSpecId);

    /**
     * MetricType is an enum, bound by MyBatis's default EnumTypeHandler as its name().
     */
    MetricSpec getMetricSpecByAgentIdAndMetricType(String agentId, MetricType metricType);

    List<MetricSpec> searchMetricSpecsByCriteria(MetricSpecSearchCriteria metricSpecSearchCriteria);

    int insertMetricSpec(MetricSpec metricSpec);
}
