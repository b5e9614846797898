/*
 * Gives access to comparison settings and their separately stored settings data through a
 * ComparisonSettingsMapper. Each call takes a batchMode flag for the inherited mapper lookup. Most
 * methods forward straight to one mapper call, and id-list deletions use the inherited
 * int-returning helper. selectComparisonSettingsDataByIds splits a long id list into several
 * queries and collects their results into one list.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.ComparisonSettingsSearchCriteria;
import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.ComparisonSettingsData;
import com.garravan.irt.dao.ComparisonSettingsMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class ComparisonSettingsDao extends AbstractDao<ComparisonSettingsMapper> {

    public ComparisonSettingsDao(
        ComparisonSettingsMapper mapper,
        @Qualifier(value = "batchComparisonSettingsMapper") ComparisonSettingsMapper batchMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(mapper, batchMapper, sqlSessionFactory);
    }

    public List<ComparisonSettings> searchByCriteria(ComparisonSettingsSearchCriteria comparisonSettingsSearchCriteria, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).searchByCriteria(comparisonSettingsSearchCriteria);
    }

    /**
     * All four key parts are forwarded unchanged. The result is a list, so callers get every row
     * the mapper matches, not a single object.
     */
    public List<ComparisonSettings> selectByUniqueKey(String message, String partner, String testCaseId, String integrationObjectId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByUniqueKey(message, partner, testCaseId, integrationObjectId);
    }

    public int insert(ComparisonSettings comparisonSettings, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insert(comparisonSettings);
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteByIds);
    }

    public List<ComparisonSettingsData> selectComparisonSettingsDataByIds(List<String> ids, String organizationId, boolean batchMode) {
        // The mapper is resolved once and shared by the single query and by every partial query
        // below.
        ComparisonSettingsMapper mapper = getMapperWithCurrentContext(batchMode);
        // CollectionUtils.size treats a null list as 0, so null ids take the single-query path and
        // reach the mapper as null.
        int numberOfParams = CollectionUtils.size(ids);
        // A list whose size equals MAX_NUMBER_OF_PARAMS still goes in one query, while one id more
        // takes the partial path. The organization id is bound to every query either way.
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return mapper.selectComparisonSettingsDataByIds(ids, organizationId);
        }

        // Results from each partial query are appended in the order the helper invokes this
        // callback.
        List<ComparisonSettingsData> result = new ArrayList<>();
        performPartialOperation(
            numberOfParams,
            ids,
            idsSublist -> result.addAll(mapper.selectComparisonSettingsDataByIds(idsSublist, organizationId))
        );
        return result;
    }

    public ComparisonSettingsData selectComparisonSettingsDataById(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectComparisonSettingsDataById(id, organizationId);
    }

    public int insertComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).insertComparisonSettingsData(comparisonSettingsData);
    }

    public int updateComparisonSettingsData(ComparisonSettingsData comparisonSettingsData, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).updateComparisonSettingsData(comparisonSettingsData);
    }

    public int deleteComparisonSettingsDataByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(ids, getMapperWithCurrentContext(batchMode)::deleteComparisonSettingsDataByIds);
    }
}
