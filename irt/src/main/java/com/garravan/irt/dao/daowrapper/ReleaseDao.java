/*
 * Searches, deletes and fetches releases through a mapper obtained per call from
 * getMapperWithCurrentContext using the batchMode flag. The search copies its criteria once and
 * hands the id list to performPartialOperation. Each callback writes its sub-list of ids into the
 * shared copy and appends that sub-query's results, so the returned list holds results in callback
 * order. Deletes pass the id list and the mapper's deleteByIds reference to an inherited helper.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ReleaseSearchCriteria;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.dao.ReleaseMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ReleaseDao extends AbstractDao<ReleaseMapper> {


    public ReleaseDao(
        ReleaseMapper mapper,
        @Qualifier("batchReleaseMapper") ReleaseMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    /**
     * Every criterion other than the ids stays as copied for all sub-queries, and only the copy,
     * never the argument, is changed by the setter.
     */
    public List<Release> searchByCriteria(ReleaseSearchCriteria releaseSearchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(releaseSearchCriteria);
        List<Release> releases = new ArrayList<>();
        ReleaseSearchCriteria partialReleaseSearchCriteria = ReleaseSearchCriteria.copyReleaseSearchCriteria(releaseSearchCriteria);

        performPartialOperation(numberOfElementsInAllLists, releaseSearchCriteria.getIds(), subList -> {
            partialReleaseSearchCriteria.setIds(subList);
            releases.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialReleaseSearchCriteria));
        });

        return releases;
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public Release getByIdAndOrganizationId(String releaseId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(releaseId, organizationId);
    }

    /**
     * Only the id list is counted, a null list giving zero via CollectionUtils.size, so the total
     * equals the size of the list being split.
     */
    private int getNumberOfElementsInAllLists(ReleaseSearchCriteria releaseSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(releaseSearchCriteria.getIds());

        return numberOfElementsInAllLists;

    }

}
