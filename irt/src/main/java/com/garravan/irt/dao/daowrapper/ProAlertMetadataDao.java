/*
 * Wraps a mapper for alert-metadata records, offering deletes by record id or by alert id and a
 * criteria search. Each public method passes its batchMode flag to getMapperWithCurrentContext to
 * get the mapper it calls. The list-argument deletes hand their list and a mapper method reference
 * to helpers inherited from AbstractDao. The search copies its criteria once and hands the alert
 * ids to performPartialOperation. Each callback writes its sub-list into that copy and adds the
 * sub-query's results to one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ProAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ProAlertMetadata;
import com.garravan.irt.dao.ProAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ProAlertMetadataDao extends AbstractDao<ProAlertMetadataMapper> {

    /**
     * The plain mapper, the batch mapper picked by its qualifier name, and the session factory are
     * handed unchanged to AbstractDao.
     */
    public ProAlertMetadataDao(
        ProAlertMetadataMapper mapper,
        @Qualifier("batchProAlertMetadataMapper") ProAlertMetadataMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }


    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }


    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(alertIds, getMapperWithCurrentContext(batchMode)::deleteByAlertIds);
    }


    /**
     * Only the alert ids change on the shared copy between callbacks, so every other criterion is
     * sent unchanged with each sub-query. Results are appended in the order the callbacks run.
     */
    public List<ProAlertMetadata> searchByCriteria(ProAlertMetadataSearchCriteria proAlertMetadataSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(proAlertMetadataSearchCriteria);
        List<ProAlertMetadata> proAlertMetadataObjects = new ArrayList<>();

        // Only this copy, never the argument itself, is passed to setters in the callback.
        ProAlertMetadataSearchCriteria partialProAlertMetadataSearchCriteria = ProAlertMetadataSearchCriteria.copyProAlertMetadataSearchCriteria(proAlertMetadataSearchCriteria);


        performPartialOperation(numberOfElementsInAllLists, proAlertMetadataSearchCriteria.getAlertIds(), subList -> {
            partialProAlertMetadataSearchCriteria.setAlertIds(subList);
            proAlertMetadataObjects.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialProAlertMetadataSearchCriteria));
        });

        return proAlertMetadataObjects;
    }

    private int getNumberOfElementsInAllLists(ProAlertMetadataSearchCriteria proAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        // CollectionUtils.size returns 0 for a null list, so missing alert ids count as zero and
        // the total equals the size of the list being split.
        numberOfElementsInAllLists += CollectionUtils.size(proAlertMetadataSearchCriteria.getAlertIds());

        return numberOfElementsInAllLists;
    }

}
