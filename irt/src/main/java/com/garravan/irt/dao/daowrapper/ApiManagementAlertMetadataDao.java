/*
 * Gives access to metadata rows of API management alerts through a mapper picked per call by
 * batchMode. Deletes by row ids or alert ids go through
 * applyMethodWithStringCollectionArgumentAndThatReturnInt. searchByCriteria copies the criteria
 * and runs the mapper search once for each partial alert id list from performPartialOperation,
 * joining all results into one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ApiManagementAlertMetadataSearchCriteria;
import com.garravan.irt.common.model.supporttool.ApiManagementAlertMetadata;
import com.garravan.irt.dao.ApiManagementAlertMetadataMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ApiManagementAlertMetadataDao extends AbstractDao<ApiManagementAlertMetadataMapper> {

    public ApiManagementAlertMetadataDao(ApiManagementAlertMetadataMapper mapper,
                                         @Qualifier("batchApiManagementAlertMetadataMapper") ApiManagementAlertMetadataMapper batchMapper,
                                         SqlSessionFactory sqlSessionFactory) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * The mapper is bound into the method reference before the helper runs, so one batchMode
     * choice applies to every call the helper makes.
     */
    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                ids,
                getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * Same pattern as deleteByIds but keyed by alert ids, so all metadata rows of the given alerts
     * are targeted.
     */
    public int deleteByAlertIds(List<String> alertIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
                alertIds,
                getMapperWithCurrentContext(batchMode)::deleteByAlertIds
        );
    }

    /**
     * Unlike the agent and alert searches, this one has no branch: alertIds is always the list
     * handed to performPartialOperation, and all other fields of the copy stay as copied.
     */
    public List<ApiManagementAlertMetadata> searchByCriteria(ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(apiManagementAlertMetadataSearchCriteria);
        List<ApiManagementAlertMetadata> apiManagementAlertMetadataObjects = new ArrayList<>();

        ApiManagementAlertMetadataSearchCriteria partialApiManagementAlertMetadataSearchCriteria = ApiManagementAlertMetadataSearchCriteria.copyApiManagementAlertMetadataSearchCriteria(apiManagementAlertMetadataSearchCriteria);
        // Each callback writes its partial list into the single shared copy before searching, and
        // the results are appended in callback order with duplicates kept.
        performPartialOperation(
                numberOfElementsInAllLists,
                apiManagementAlertMetadataSearchCriteria.getAlertIds(),
                partialListOfAlertIds -> {
                    partialApiManagementAlertMetadataSearchCriteria.setAlertIds(partialListOfAlertIds);
                    apiManagementAlertMetadataObjects.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialApiManagementAlertMetadataSearchCriteria));
                }
        );
        return apiManagementAlertMetadataObjects;
    }

    /**
     * Only alertIds is counted, and CollectionUtils.size gives 0 when the list is null.
     */
    private int getNumberOfElementsInAllLists(ApiManagementAlertMetadataSearchCriteria apiManagementAlertMetadataSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(apiManagementAlertMetadataSearchCriteria.getAlertIds());
        return numberOfElementsInAllLists;
    }

}
