package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStep;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageRunStepPayload;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the run steps of monitored Cloud Integration messages and the links to the
 * payloads traced at them.
 */
@Mapper
public interface CpiMonitoredMessageRunStepMapper {

    int insert(CpiMonitoredMessageRunStep cpiMonitoredMessageRunStep);

    List<CpiMonitoredMessageRunStep> selectByMonitoredMessageIdAndOrganizationId(String monitoredMessageId, String organizationId);

    int addLinkToPayload(CpiMonitoredMessageRunStepPayload cpiMonitoredMessageRunStepPayload);

    List<CpiMonitoredMessageRunStepPayload> selectCpiMonitoredMessageRunStepPayloads(List<String> cpiMonitoredMessageRunStepIds);

    /**
     * Deletes the run steps of messages recorded by the given monitors.
     */
    int deleteByIntegrationObjectMonitorIds(List<String> integrationObjectMonitorIds);

    /**
     * Deletes the run steps of the messages the monitor recorded before the right bound date.
     */
    int deleteOldByIntegrationObjectMonitorId(String integrationObjectMonitorId, Date rightBoundDate, String organizationId);

    /**
     * Deletes the run steps of messages recorded by monitors of the given integration objects.
     */
    int deleteByIntegrationObjectIds(List<String> integrationObjectIds);
}
