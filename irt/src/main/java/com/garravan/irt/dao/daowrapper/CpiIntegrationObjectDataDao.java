/*
 * Inserts, updates and deletes CPI integration object data through a
 * CpiIntegrationObjectDataMapper, returning an int count from each call. Each method passes its
 * batchMode flag to the inherited getMapperWithCurrentContext.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.model.CpiIntegrationObjectData;
import com.garravan.irt.dao.CpiIntegrationObjectDataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiIntegrationObjectDataDao extends AbstractDao<CpiIntegrationObjectDataMapper> {

    public CpiIntegrationObjectDataDao(
        CpiIntegrationObjectDataMapper mapper,
        @Qualifier(value = "batchCpiIntegrationObjectDataMapper") CpiIntegrationObjectDataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The id list and a bound deleteByIds reference go to the inherited helper, whose int is
     * returned here. The mapper is resolved before the helper runs.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public int insert(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(cpiIntegrationObjectData);
    }

    public int update(CpiIntegrationObjectData cpiIntegrationObjectData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).update(cpiIntegrationObjectData);
    }
}
