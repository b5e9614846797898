/*
 * Wraps the metric-alert-metadata mapper, picking the regular or batch mapper for each call. Both
 * operations take a list of alert ids and pass it through the base class's chunking helpers, so
 * long lists are spread over several mapper calls.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.MetricAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.MetricAlertMetadata;
import com.garravan.irt.dao.MetricAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class MetricAlertMetadataDao extends AbstractDao<MetricAlertMetadataMapper> {

    public MetricAlertMetadataDao(
        MetricAlertMetadataMapper metricAlertMetadataMapper,
        @Qualifier("batchMetricAlertMetadataMapper") MetricAlertMetadataMapper batchMetricAlertMetadataMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(metricAlertMetadataMapper, batchMetricAlertMetadataMapper, sqlSessionFactory);
    }

    public int deleteByAlertIds(List<String> alertIds, boolean isBatchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            alertIds,
            getMapperWithCurrentContext(isBatchMode)::deleteByAlertIds
        );
    }

    public List<MetricAlertMetadata> searchByCriteria(
        MetricAlertMetadataSearchCriteria metricAlertMetadataSearchCriteria,
        boolean isBatchMode
    ) {
        // Only alert ids are counted, so this total is just the size of that list, with null
        // counting as 0.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(metricAlertMetadataSearchCriteria);

        List<MetricAlertMetadata> metricAlertMetadataObjects = new ArrayList<>();
        // The chunks are set on a copy made by the criteria class, and that copy is reused for
        // every chunk.
        MetricAlertMetadataSearchCriteria partialMetricAlertMetadataSearchCriteria = MetricAlertMetadataSearchCriteria.copyMetricAlertMetadataSearchCriteria(
            metricAlertMetadataSearchCriteria
        );

        // There is no shortcut for small lists here: every search goes through
        // performPartialOperation, even when the count is under the limit.
        performPartialOperation(
            numberOfElementsInAllLists,
            metricAlertMetadataSearchCriteria.getAlertIds(),
            partialParam -> {
                partialMetricAlertMetadataSearchCriteria.setAlertIds(partialParam);
                metricAlertMetadataObjects.addAll(getMapperWithCurrentContext(isBatchMode).searchByCriteria(partialMetricAlertMetadataSearchCriteria));
            }
        );

        // Results from each chunk are appended in order, with no merging.
        return metricAlertMetadataObjects;
    }

    private int getNumberOfElementsInAllLists(MetricAlertMetadataSearchCriteria metricAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;

        numberOfElementsInAllLists += CollectionUtils.size(metricAlertMetadataSearchCriteria.getAlertIds());

        return numberOfElementsInAllLists;
    }
}
