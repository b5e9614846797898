package com.garravan.irt.monitoring.dao;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the PI metadata of monitored messages and the links to their payloads.
 */
@Mapper
public interface ProMonitoredMessageMetadataMapper {

    int insert(ProMonitoredMessageMetadata proMonitoredMessageMetadata);

    int update(ProMonitoredMessageMetadata proMonitoredMessageMetadata);

    int addLinkToPayload(ProMonitoredMessagePayload proMonitoredMessagePayload);

    List<ProMonitoredMessagePayload> selectProMonitoredMessagePayloads(List<String> monitoredMessageMetadataIds);

    /**
     * Metadata of messages whose payloads were not downloaded yet; a null monitor id list means
     * every monitor of the organization.
     */
    List<ProMonitoredMessageMetadata> selectForPayloadDownload(List<String> integrationObjectMonitorIds, String organizationId);
}
