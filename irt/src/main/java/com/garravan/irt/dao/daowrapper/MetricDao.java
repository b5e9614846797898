/*
 * Wraps the metric mapper, choosing the regular or batch mapper for each call. Its only operation
 * deletes metrics by id through the base class's string-list helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.dao.MetricMapper;

import java.util.List;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;

public class MetricDao extends AbstractDao<MetricMapper> {

    public MetricDao(
        MetricMapper metricMapper,
        @Qualifier("batchMetricMapper") MetricMapper batchMetricMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(metricMapper, batchMetricMapper, sqlSessionFactory);
    }

    /**
     * The mapper is fixed when the method reference is built, before the helper runs.
     */
    public int deleteByIds(List<String> metricIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            metricIds,
            getMapperWithCurrentContext(isBatchMode)::deleteByIds
        );
    }
}
