/*
 * MyBatis mapper that inserts, updates and deletes CPI integration object data; flush runs
 * whatever a batch executor has queued and returns the results.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.CpiIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface CpiIntegrationObjectDataMapper {

    int insert(CpiIntegrationObjectData cpiIntegrationObjectData);
    int update(CpiIntegrationObjectData cpiIntegrationObjectData);
    int deleteByIds(List<String> ids);

    @Flush
    List flush();
}
