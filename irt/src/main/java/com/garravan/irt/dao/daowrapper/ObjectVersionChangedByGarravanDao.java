/*
 * Wraps the object-version mapper so that the latest-version lookup, inserts and criteria deletes
 * can each run through either an ordinary or a batch mapper. Every method passes its arguments
 * unchanged to the mapper returned by AbstractDao's getMapperWithCurrentContext, handing over the
 * caller's batchMode flag where the method takes one.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ctt.ObjectVersionChangedByGarravan;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.ObjectVersionChangedByGarravanMapper;
import com.garravan.irt.dao.config.DaoComponent;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ObjectVersionChangedByGarravanDao extends AbstractDao<ObjectVersionChangedByGarravanMapper> {

    /**
     * Spring injects two mappers of the same type, the unqualified one and the one qualified as
     * the batch mapper, and both go to AbstractDao with the session factory.
     */
    public ObjectVersionChangedByGarravanDao(
            ObjectVersionChangedByGarravanMapper objectVersionChangedByGarravanMapper,
            @Qualifier("batchObjectVersionChangedByGarravanMapper") ObjectVersionChangedByGarravanMapper batchObjectVersionChangedByGarravanMapper,
            SqlSessionFactory sqlSessionFactory
    ) {
        super(objectVersionChangedByGarravanMapper, batchObjectVersionChangedByGarravanMapper, sqlSessionFactory);
    }

    public ObjectVersionChangedByGarravan selectLatestObjectVersion(TrackedObjectType trackedObjectType, String objectName, String agentId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectLatestObjectVersion(trackedObjectType, objectName, agentId, organizationId);
    }

    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(objectVersionChangedByGarravan);
    }

    /**
     * Takes no batchMode flag, so the no-argument getMapperWithCurrentContext chooses the mapper.
     */
    public int insert(ObjectVersionChangedByGarravan objectVersionChangedByGarravan) {
        return getMapperWithCurrentContext().insert(objectVersionChangedByGarravan);
    }

    public int deleteByCriteria(TrackedObjectType trackedObjectType, String objectName, String agentId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode)
                .deleteByCriteria(trackedObjectType, objectName, agentId, organizationId);
    }
}
