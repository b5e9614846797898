/*
 * Forwards each PI metadata call to the ProMonitoredMessageMetadataMapper that
 * getMapperWithCurrentContext chooses for the caller's batchMode. The id lists for the payload
 * lookup and the payload-download selection go to
 * applyMethodWithStringCollectionArgumentAndThatReturnList, which calls the lambda with sublists
 * of them. A null monitor list skips that helper.
 */
package com.garravan.irt.monitoring.dao.daowrapper;

import com.garravan.irt.common.model.monitoring.ProMonitoredMessageMetadata;
import com.garravan.irt.common.model.monitoring.ProMonitoredMessagePayload;
import com.garravan.irt.dao.daowrapper.AbstractDao;
import com.garravan.irt.monitoring.dao.ProMonitoredMessageMetadataMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Wraps the mapper of PI message metadata; id lists are split into chunks the database accepts.
 */
@Component
public class ProMonitoredMessageMetadataDao extends AbstractDao<ProMonitoredMessageMetadataMapper> {

    public ProMonitoredMessageMetadataDao(ProMonitoredMessageMetadataMapper proMonitoredMessageMetadataMapper,
        @Qualifier("batchProMonitoredMessageMetadataMapper") ProMonitoredMessageMetadataMapper batchProMonitoredMessageMetadataMapper,
        SqlSessionFactory sqlSessionFactory) {
        super(proMonitoredMessageMetadataMapper, batchProMonitoredMessageMetadataMapper, sqlSessionFactory);
    }

    public void insert(ProMonitoredMessageMetadata proMonitoredMessageMetadata, boolean batchMode) {
        // insert, update and addLinkToPayload return nothing, so the mapper's row counts do not
        // reach callers.
        getMapperWithCurrentContext(batchMode).insert(proMonitoredMessageMetadata);
    }

    public void update(ProMonitoredMessageMetadata proMonitoredMessageMetadata, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(proMonitoredMessageMetadata);
    }

    public void addLinkToPayload(ProMonitoredMessagePayload proMonitoredMessagePayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).addLinkToPayload(proMonitoredMessagePayload);
    }

    public List<ProMonitoredMessagePayload> selectProMonitoredMessagePayloads(List<String> monitoredMessageMetadataIds, boolean batchMode) {
        // The mapper is obtained inside the lambda, so each sublist call uses the mapper that
        // batchMode selects.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            monitoredMessageMetadataIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).selectProMonitoredMessagePayloads(idsSublist)
        );
    }

    /**
     * A null monitor id list selects the metadata of every monitor of the organization.
     */
    public List<ProMonitoredMessageMetadata> selectForPayloadDownload(List<String> integrationObjectMonitorIds, String organizationId, boolean batchMode) {
        // Null is checked before chunking so that it reaches the mapper unchanged; any non-null
        // list, empty ones included, goes through the helper below.
        if (integrationObjectMonitorIds == null) {
            return getMapperWithCurrentContext(batchMode).selectForPayloadDownload(null, organizationId);
        }
        // The lambda captures organizationId and sends it with every sublist.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            integrationObjectMonitorIds,
            idsSublist -> getMapperWithCurrentContext(batchMode).selectForPayloadDownload(idsSublist, organizationId)
        );
    }
}
