/*
 * Thin wrapper over the integration-object data mapper, offering an update and a delete by ids.
 * Both methods pass batchMode to getMapperWithCurrentContext to get the mapper they call. The
 * delete hands its id list and the mapper's deleteByIds reference to an inherited helper and
 * returns that helper's int result.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.ProIntegrationObjectData;
import com.garravan.irt.dao.ProIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ProIntegrationObjectDataDao extends AbstractDao<ProIntegrationObjectDataMapper> {

    public ProIntegrationObjectDataDao(
        ProIntegrationObjectDataMapper mapper,
        @Qualifier("batchProIntegrationObjectDataMapper") ProIntegrationObjectDataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }


    public int update(ProIntegrationObjectData proIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(proIntegrationObjectData);
    }


    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }
}
