/*
 * Gives callers of the test run mapper methods that also work for id lists too long for one query.
 * Each method passes its batchMode flag to the inherited getMapperWithCurrentContext and forwards
 * the call to the mapper it returns. List arguments go through inherited helpers. searchByCriteria
 * and the filter methods work on one copied criteria or filter object. For each piece that
 * performPartialOperation passes to the callback, they overwrite one id list in that shared copy,
 * run the query and append the rows or add up the counts.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;
import com.garravan.irt.dao.TestRunMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunDao extends AbstractDao<TestRunMapper> {

    /**
     * The plain mapper, the mapper bean qualified as batchTestRunMapper and the session factory
     * all go to AbstractDao, which owns the choice between them.
     */
    public TestRunDao(TestRunMapper testRunMapper,
                      @Qualifier("batchTestRunMapper") TestRunMapper batchTestRunMapper,
                      SqlSessionFactory sqlSessionFactory) {
        super(testRunMapper, batchTestRunMapper, sqlSessionFactory);
    }

    public TestRun getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * This overload has no batchMode and uses the no-argument getMapperWithCurrentContext.
     */
    public TestRun getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public TestRun getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    public List<String> selectTestRunIdsByTestObjectIds(
        List<String> testObjectIds,
        boolean batchMode
    ) {
        // The method reference binds its receiver here, so getMapperWithCurrentContext runs once
        // and every call the helper makes goes to that one mapper.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testObjectIds,
            getMapperWithCurrentContext(batchMode)::selectTestRunIdsByTestObjectIds
        );
    }

    public List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(
        List<String> testCaseIds,
        boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds,
            getMapperWithCurrentContext(batchMode)::selectCountOfTestCaseRunsByTestCaseIds
        );
    }

    public List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(
        List<String> testCaseIds,
        boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testCaseIds,
            getMapperWithCurrentContext(batchMode)::selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds
        );
    }

    public List<TestMessageGroupData> selectMessagesForRegressionTestRunning(
        List<String> testRunIds,
        boolean batchMode
    ) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testRunIds,
            getMapperWithCurrentContext(batchMode)::selectMessagesForRegressionTestRunning
        );
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public void update(TestRun testRun, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(testRun);
    }

    /**
     * Splits at most one id list per call, chosen in a fixed order. Every other field in the copy,
     * including the lists that are not split, reaches the mapper unchanged on each call.
     */
    public List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria, boolean batchMode) {
        // This total of all three lists, not the size of the list being split, is what
        // performPartialOperation gets. For 5 test case ids, 3 template run ids and 2 run ids, it
        // gets 10.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testRunSearchCriteria);
        List<TestRun> testRuns = new ArrayList<>();
        // The setters in the callbacks change only this copy, and the same instance is reused for
        // every piece.
        TestRunSearchCriteria partialTestRunSearchCriteria = TestRunSearchCriteria.copyTestRunSearchCriteria(testRunSearchCriteria);

        // testCaseIds takes priority over testingTemplateRunIds. If both exceed
        // MAX_NUMBER_OF_PARAMS, only testCaseIds is split. CollectionUtils.size counts a null list
        // as 0.
        if (CollectionUtils.size(testRunSearchCriteria.getTestCaseIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunSearchCriteria.getTestCaseIds(),
                sublist -> {
                    partialTestRunSearchCriteria.setTestCaseIds(sublist);
                    testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(testRunSearchCriteria.getTestingTemplateRunIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunSearchCriteria.getTestingTemplateRunIds(),
                sublist -> {
                    partialTestRunSearchCriteria.setTestingTemplateRunIds(sublist);
                    testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
                }
            );
        } else {
            // When neither list above exceeds the limit, testRunIds still goes through
            // performPartialOperation, even if it is small or null.
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunSearchCriteria.getTestRunIds(),
                sublist -> {
                    partialTestRunSearchCriteria.setTestRunIds(sublist);
                    testRuns.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunSearchCriteria));
                }
            );
        }
        return testRuns;
    }

    /**
     * Only testCaseIds is measured here. At or under MAX_NUMBER_OF_PARAMS, including null, the
     * caller's filter goes to the mapper as is.
     */
    public List<TestRun> selectByFilter(TestRunFilter testRunFilter, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(testRunFilter.getTestCaseIds());
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).selectByFilter(testRunFilter);
        }
        List<TestRun> testRuns = new ArrayList<>();
        // The shared copy has its testCaseIds replaced for each piece, and the rows from every
        // piece are appended in the order they are returned.
        TestRunFilter partialTestRunFilter = TestRunFilter.copyTestRunFilter(testRunFilter);
        performPartialOperation(
            numberOfElementsInAllLists,
            partialTestRunFilter.getTestCaseIds(),
            sublist -> {
                partialTestRunFilter.setTestCaseIds(sublist);
                testRuns.addAll(getMapperWithCurrentContext(batchMode).selectByFilter(partialTestRunFilter));
            }
        );
        return testRuns;
    }

    /**
     * Splits on testCaseIds in the same way as selectByFilter, but adds up the counts. If two
     * pieces return 40 and 25, the result is 65.
     */
    public Integer getCountOfTestRunsByFilter(TestRunFilter testRunFilter, boolean batchMode) {
        int numberOfElementsInAllLists = CollectionUtils.size(testRunFilter.getTestCaseIds());
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).getCountOfTestRunsByFilter(testRunFilter);
        }
        // MutableInt lets the lambda add to a total, which a local int could not do.
        MutableInt intWrapper = new MutableInt(0);
        TestRunFilter partialTestRunFilter = TestRunFilter.copyTestRunFilter(testRunFilter);
        performPartialOperation(
            numberOfElementsInAllLists,
            partialTestRunFilter.getTestCaseIds(),
            sublist -> {
                partialTestRunFilter.setTestCaseIds(sublist);
                intWrapper.add(getMapperWithCurrentContext(batchMode).getCountOfTestRunsByFilter(partialTestRunFilter));
            }
        );
        return intWrapper.getValue();
    }

    public List<String> selectTestRunIdsForReportGeneration(String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectTestRunIdsForReportGeneration(organizationId);
    }

    /**
     * Sums the three list sizes, counting a null list as 0.
     */
    private int getNumberOfElementsInAllLists(TestRunSearchCriteria testRunSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestCaseIds());
        numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestingTemplateRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(testRunSearchCriteria.getTestRunIds());
        return numberOfElementsInAllLists;
    }
}
