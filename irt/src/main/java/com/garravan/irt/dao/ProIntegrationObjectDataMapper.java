/*
 * MyBatis mapper that loads every ProIntegrationObjectData row and writes rows one at a time.
 * Under a batch executor, per-statement row counts arrive in the BatchResult list returned by
 * flush.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.model.ProIntegrationObjectData;

import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.executor.BatchResult;

@Mapper
public interface ProIntegrationObjectDataMapper {

    List<ProIntegrationObjectData> selectAll();

    int insert(ProIntegrationObjectData proIntegrationObjectData);

    int update(ProIntegrationObjectData proIntegrationObjectData);

    int deleteByIds(List<String> ids);

    @Flush
    List<BatchResult> flush();
}
