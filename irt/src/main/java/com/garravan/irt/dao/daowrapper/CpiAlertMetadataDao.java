/*
 * Stores and queries CPI alert metadata through a CpiAlertMetadataMapper. It offers an existence
 * check, deletions by record id or by alert id, criteria searches, and an insert that also writes
 * the message's custom headers. Id-list deletions go through the inherited int-returning helper.
 * The search hands the alert id list to performPartialOperation, queries with a copied criteria
 * object for each list it receives, and concatenates the results.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.CpiAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.CpiAlertMetadata;
import com.garravan.irt.common.model.supporttool.CpiCustomHeader;
import com.garravan.irt.dao.CpiAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class CpiAlertMetadataDao extends AbstractDao<CpiAlertMetadataMapper> {

    public CpiAlertMetadataDao(
        CpiAlertMetadataMapper mapper,
        @Qualifier(value = "batchCpiAlertMetadataMapper") CpiAlertMetadataMapper batchCpiAlertMetadataMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchCpiAlertMetadataMapper, sqlSessionFactory);
    }

    public boolean isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(String consumerId, String messageId, Date alertTime, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).isCpiAlertMetadataExistsByConsumerIdAndMessageIdAndAlertTime(consumerId, messageId, alertTime);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    /**
     * This uses the same helper as deleteByIds but is bound to the alert-id delete query. The
     * returned int comes from that helper.
     */
    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }

    public List<CpiAlertMetadata> searchByCriteria(CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(cpiAlertMetadataSearchCriteria);
        List<CpiAlertMetadata> cpiAlertMetadataObjects = new ArrayList<>();
        // Only the copy's alert id field is reassigned per callback, so the caller's criteria
        // object keeps its own list.
        CpiAlertMetadataSearchCriteria partialCpiAlertMetadataSearchCriteria = CpiAlertMetadataSearchCriteria.copyCpiAlertMetadataSearchCriteria(cpiAlertMetadataSearchCriteria);

        performPartialOperation(numberOfElementsInAllLists, cpiAlertMetadataSearchCriteria.getAlertIds(), sublist -> {
            partialCpiAlertMetadataSearchCriteria.setAlertIds(sublist);
            // The mapper is looked up inside the callback, so each partial query makes its own
            // getMapperWithCurrentContext call with the same batchMode.
            cpiAlertMetadataObjects.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialCpiAlertMetadataSearchCriteria));
        });
        return cpiAlertMetadataObjects;
    }

    /**
     * This always uses the no-flag mapper lookup, and one mapper instance performs every insert.
     * The metadata row goes in before any of its headers. When message metadata is null no headers
     * are written; otherwise one insert runs per header, in list order.
     */
    public void insertCpiAlertMetadataWithCustomHeaders(CpiAlertMetadata cpiAlertMetadata) {
        CpiAlertMetadataMapper cpiAlertMetadataMapper = getMapperWithCurrentContext();
        cpiAlertMetadataMapper.insert(cpiAlertMetadata);

        if (cpiAlertMetadata.getMessageMetadata() != null) {
            for (CpiCustomHeader customHeader : cpiAlertMetadata.getMessageMetadata().getCustomHeaders()) {
                cpiAlertMetadataMapper.insertCpiCustomHeader(customHeader);
            }
        }
    }

    private int getNumberOfElementsInAllLists(CpiAlertMetadataSearchCriteria cpiAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(cpiAlertMetadataSearchCriteria.getAlertIds());
        return numberOfElementsInAllLists;
    }
}
