/*
 * Maintains CPI endpoint records through a CpiEndpointMapper, each call passing a batchMode flag
 * to the inherited mapper lookup. Queries and deletions keyed by id lists go through the inherited
 * list-returning and void-returning helpers. Lookup by agent, direction and type/value pairs, and
 * single inserts, forward directly to the mapper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiEndpoint;
import com.garravan.irt.dao.CpiEndpointMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiEndpointDao extends AbstractDao<CpiEndpointMapper> {

    public CpiEndpointDao(CpiEndpointMapper mapper, @Qualifier(value = "batchCpiEndpointMapper") CpiEndpointMapper batchMapper, SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<CpiEndpoint> selectCpiEndpointsByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            trackedObjectGroupIds,
            getMapperWithCurrentContext(batchMode)::selectCpiEndpointsByTrackedObjectGroupIds
        );
    }

    public List<CpiEndpoint> selectCpiEndpoints(String agentId, CpiEndpoint.Direction direction, List<CpiEndpoint.TypeAndValue> typeAndValueList, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectCpiEndpoints(agentId, direction, typeAndValueList);
    }

    /**
     * Any value the mapper's insert returns is discarded, so callers get no affected-row count.
     */
    public void insert(CpiEndpoint cpiEndpoint, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(cpiEndpoint);
    }

    /**
     * Both deletions use the void-returning helper, so no count of deleted rows reaches the
     * caller.
     */
    public void deleteByIds(List<String> ids, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public void deleteByTrackedObjectGroupIds(List<String> trackedObjectGroupIds, boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(trackedObjectGroupIds, getMapperWithCurrentContext(batchMode)::deleteByTrackedObjectGroupIds);
    }
}
