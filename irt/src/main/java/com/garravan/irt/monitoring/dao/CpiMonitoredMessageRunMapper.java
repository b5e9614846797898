package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRun;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the processing runs of monitored Cloud Integration messages.
 */
@Mapper
public interface CpiMonitoredMessageRunMapper {

    int insert(CpiMonitoredMessageRun cpiMonitoredMessageRun);
}
