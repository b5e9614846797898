package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the Cloud Integration metadata of monitored messages and the links to their
 * payloads.
 */
@Mapper
public interface CpiMonitoredMessageMetadataMapper {

    int insert(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata);

    CpiMonitoredMessageMetadata selectByMonitoredMessageId(String monitoredMessageId);

    int addLinkToPayload(CpiMonitoredMessagePayload cpiMonitoredMessagePayload);

    List<CpiMonitoredMessagePayload> selectCpiMonitoredMessagePayloads(List<String> monitoredMessageMetadataIds);

    /**
     * Metadata of messages whose payloads were not downloaded yet; a null monitor id list means
     * every monitor of the organization.
     */
    List<CpiMonitoredMessageMetadata> selectForPayloadDownload(List<String> integrationObjectMonitorIds, String organizationId);
}
