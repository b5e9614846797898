/*
 * Declares the MyBatis statements for integration object monitors: a lookup by id and
 * organization, a search by criteria, insert, update and bulk delete by ids. The int results are
 * the affected row counts.
 */
package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.IntegrationObjectMonitor;
import com.garravan.irt.monitoring.dto.IntegrationObjectMonitorSearchCriteria;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for integration object monitors.
 */
@Mapper
public interface IntegrationObjectMonitorMapper {

    IntegrationObjectMonitor getByIdAndOrganizationId(String id, String organizationId);

    List<IntegrationObjectMonitor> searchByCriteria(IntegrationObjectMonitorSearchCriteria integrationObjectMonitorSearchCriteria);

    int insert(IntegrationObjectMonitor integrationObjectMonitor);

    int update(IntegrationObjectMonitor integrationObjectMonitor);

    int deleteByIds(List<String> ids);
}
