/*
 * Passes each call to the CpiMonitoredMessageMetadataMapper that getMapperWithCurrentContext
 * returns for the caller's batchMode flag, one of the two mappers the constructor hands to
 * AbstractDao. Methods that take id lists run their query through
 * applyMethodWithStringCollectionArgumentAndThatReturnList, which calls the given lambda with
 * sublists of the ids. selectForPayloadDownload handles a null list separately from that helper.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.CpiMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.CpiMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.CpiMonitoredMessageMetadataMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps the mapper of Cloud Integration message metadata; id lists are split into chunks the
 * database accepts.
 */
@Component
public class CpiMonitoredMessageMetadataDao extends AbstractDao<CpiMonitoredMessageMetadataMapper> {

    public CpiMonitoredMessageMetadataDao(CpiMonitoredMessageMetadataMapper cpiMonitoredMessageMetadataMapper,
        @Qualifier("batchCpiMonitoredMessageMetadataMapper") CpiMonitoredMessageMetadataMapper batchCpiMonitoredMessageMetadataMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(cpiMonitoredMessageMetadataMapper, batchCpiMonitoredMessageMetadataMapper, sqlSessionFactory);
    }

    public void insert(CpiMonitoredMessageMetadata cpiMonitoredMessageMetadata, boolean batchMode) {
        // The wrapper returns nothing, so callers get no row count from insert or
        // addLinkToPayload.
        getMapperWithCurrentContext(batchMode).insert(cpiMonitoredMessageMetadata);
    }

    public CpiMonitoredMessageMetadata selectByMonitoredMessageId(String monitoredMessageId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByMonitoredMessageId(monitoredMessageId);
    }

    public void addLinkToPayload(CpiMonitoredMessagePayload cpiMonitoredMessagePayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(cpiMonitoredMessagePayload);
    }

    public List<CpiMonitoredMessagePayload> selectCpiMonitoredMessagePayloads(List<String> monitoredMessageMetadataIds, boolean batchMode) {
        // The mapper is fetched inside the lambda, so every sublist call goes through the mapper
        // that batchMode selects.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            monitoredMessageMetadataIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).selectCpiMonitoredMessagePayloads(idsSublist)
        );
    }

    /**
     * A null monitor id list selects the metadata of every monitor of the organization.
     */
    public List<CpiMonitoredMessageMetadata> selectForPayloadDownload(List<String> integrationObjectMonitorIds, String organizationId, boolean batchMode) {
        // Null is tested before chunking so that it reaches the mapper unchanged; a non-null list,
        // empty ones included, goes to the chunked path below.
        if (integrationObjectMonitorIds == null) {
            return getMapperWithCurrentContext(batchMode).selectForPayloadDownload(null, organizationId);
        }
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            integrationObjectMonitorIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).selectForPayloadDownload(idsSublist, organizationId)
        );
    }
}
