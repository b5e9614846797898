/*
 * Reads, updates and deletes testing template runs through a mapper that each call picks with its
 * batchMode flag, including lookups by id and organization and projections over lists of template
 * ids. Methods that take a list pass it through helpers inherited from AbstractDao. These helpers
 * hand back sublists, and the results are gathered into one list. searchByCriteria checks the size
 * of the template id list against MAX_NUMBER_OF_PARAMS to decide which of its two id lists to
 * split.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestingTemplateRunSearchCriteria;
import com.garravan.irt.common.model.TestingTemplateRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.PairOfStringAndResultStatus;
import com.garravan.irt.common.model.projection.PairOfStrings;
import com.garravan.irt.dao.TestingTemplateRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestingTemplateRunDao extends AbstractDao<TestingTemplateRunMapper> {

    public TestingTemplateRunDao(TestingTemplateRunMapper testingTemplateRunMapper,
                                 @Qualifier("batchTestingTemplateRunMapper")
                                 TestingTemplateRunMapper batchTestingTemplateRunMapper,
                                 SqlSessionFactory batchSqlSessionFactory) {
        // The plain mapper, the batch mapper and the batch session factory all go to AbstractDao,
        // and getMapperWithCurrentContext(batchMode) then picks the mapper for each call.
        super(testingTemplateRunMapper, batchTestingTemplateRunMapper, batchSqlSessionFactory);
    }

    public TestingTemplateRun getByIdAndOrganizationId(String testingTemplateRunId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(testingTemplateRunId, organizationId);
    }

    public List<String> selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(List<String> testingTemplateIds, String organizationId, boolean batchMode) {
        // A null list counts as 0, and the same organizationId goes with every sublist query.
        int numberOfElementsInAllLists = CollectionUtils.size(testingTemplateIds);
        List<String> testingTemplateRunIds = new ArrayList<>();
        performPartialOperation(
            numberOfElementsInAllLists,
            testingTemplateIds,
            sublist -> testingTemplateRunIds.addAll(
                getMapperWithCurrentContext(batchMode).selectTestingTemplateRunIdsByTestingTemplateIdsAndOrganizationId(sublist, organizationId)
            )
        );
        return testingTemplateRunIds;
    }

    public List<PairOfStringAndInteger> selectCountOfRunsForTestingTemplateByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectCountOfRunsForTestingTemplateByTestingTemplateIds
        );
    }

    public List<PairOfStringAndResultStatus> selectLastResultsByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectLastResultsByTestingTemplateIds
        );
    }

    public List<PairOfStrings> selectLastRunResultIdsByTestingTemplateIds(List<String> testingTemplateIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testingTemplateIds,
            getMapperWithCurrentContext(batchMode)::selectLastRunResultIdsByTestingTemplateIds
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * The mapper's result is dropped, so callers cannot see how many rows changed.
     */
    public void update(TestingTemplateRun testSuiteRun, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(testSuiteRun);
    }

    public List<TestingTemplateRun> searchByCriteria(TestingTemplateRunSearchCriteria searchCriteria, boolean batchMode) {
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(searchCriteria);
        List<TestingTemplateRun> testingTemplateRuns = new ArrayList<>();
        // Setters in either branch act on this copy, and the id list that is not being split
        // travels whole inside it.
        TestingTemplateRunSearchCriteria partialTestingTemplateRunSearchCriteria = TestingTemplateRunSearchCriteria.copyTestingTemplateRunSearchCriteria(searchCriteria);
        // When there are more template ids than the limit, the template id list is split.
        // Otherwise the run id list is split and the template ids are sent whole with each query.
        if (CollectionUtils.size(searchCriteria.getTestingTemplateIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getTestingTemplateIds(),
                sublist -> {
                    partialTestingTemplateRunSearchCriteria.setTestingTemplateIds(sublist);
                    testingTemplateRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestingTemplateRunSearchCriteria));
                }
            );
        } else {
            // With 3 template ids and 5 run ids, and 3 not above the limit, this branch runs. The
            // count passed is 8, and the run ids are the list that gets split.
            performPartialOperation(
                numberOfElementsInAllLists,
                searchCriteria.getTestingTemplateRunIds(),
                sublist -> {
                    partialTestingTemplateRunSearchCriteria.setTestingTemplateRunIds(sublist);
                    testingTemplateRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestingTemplateRunSearchCriteria));
                }
            );
        }

        return testingTemplateRuns;
    }

    /**
     * Fetches a single run, the last one for one template within one organization, without any
     * list splitting.
     */
    public TestingTemplateRun selectLastTestingTemplateRun(String testingTemplateId, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectLastTestingTemplateRun(testingTemplateId, organizationId);
    }

    /**
     * Adds the sizes of both id lists, with a null list counting as 0: 3 template ids and no run
     * ids give 3.
     */
    private int getNumberOfElementsInAllLists(TestingTemplateRunSearchCriteria testingTemplateRunSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateRunSearchCriteria.getTestingTemplateIds());
        numberOfElementsInAllLists += CollectionUtils.size(testingTemplateRunSearchCriteria.getTestingTemplateRunIds());
        return numberOfElementsInAllLists;
    }

}
