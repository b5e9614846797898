package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.MonitoredMessage;
import com.garravan.irt.monitoring.dto.MonitoredMessageFilter;
import com.garravan.irt.monitoring.dto.MonitoredMessageSearchCriteria;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for messages recorded by integration object monitors. The filter queries return
 * the messages with their PI or Cloud Integration metadata.
 */
@Mapper
public interface MonitoredMessageMapper {

    MonitoredMessage selectByIdAndOrganizationId(String id, String organizationId);

    List<MonitoredMessage> searchProMonitoredMessagesByCriteria(MonitoredMessageSearchCriteria monitoredMessageSearchCriteria);

    List<MonitoredMessage> selectProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter);

    Integer getCountOfProMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter);

    List<MonitoredMessage> selectCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter);

    Integer getCountOfCpiMonitoredMessagesByFilter(MonitoredMessageFilter monitoredMessageFilter);

    int insert(MonitoredMessage monitoredMessage);

    int update(MonitoredMessage monitoredMessage);

    /**
     * Deletes the messages of the monitor recorded before the given date, with their metadata and
     * the links to their payloads.
     */
    int deleteOldMonitoredMessages(String integrationObjectMonitorId, Date rightBoundDate, String organizationId);
}
