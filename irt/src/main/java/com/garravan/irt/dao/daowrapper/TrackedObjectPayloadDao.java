/*
 * Thin wrapper that forwards single-payload reads and writes to the plain or batch payload mapper,
 * chosen per call by getMapperWithCurrentContext(batchMode); no splitting or merging is done.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.TrackedObjectPayload;
import com.garravan.irt.dao.TrackedObjectPayloadMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TrackedObjectPayloadDao extends AbstractDao<TrackedObjectPayloadMapper> {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectPayloadDao.class);

    public TrackedObjectPayloadDao(
            TrackedObjectPayloadMapper mapper,
            @Qualifier("batchTrackedObjectPayloadMapper") TrackedObjectPayloadMapper batchMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Fetches the payload keyed by a single tracked object id; whatever the mapper returns,
     * including null, is passed through unchanged.
     */
    public TrackedObjectPayload selectByTrackedObjectId(String trackedObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTrackedObjectId(trackedObjectId);
    }

    /**
     * Unlike the other DAOs here, insert and update return nothing, so callers cannot see an
     * affected-row count.
     */
    public void insert(TrackedObjectPayload trackedObjectPayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(trackedObjectPayload);
    }

    public void update(TrackedObjectPayload trackedObjectPayload, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(trackedObjectPayload);
    }
}
