/*
 * Wraps the test run result mapper so that queries, updates and deletes can take id lists of any
 * size. Each method passes its batchMode flag, or no flag in the short overloads, to the inherited
 * getMapperWithCurrentContext and calls the mapper it returns. Count and criteria searches check
 * whether an id list exceeds MAX_NUMBER_OF_PARAMS. If one does, they hand it to
 * performPartialOperation, which calls a callback with pieces of the list. The callback writes
 * each piece into a shared copy of the criteria and appends the results. selectByFilter prepares
 * the caller's filter before querying, and getCountOfTestRunResultsByFilter passes its filter
 * unchanged.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.projection.Counter;
import com.garravan.irt.dao.TestRunResultMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TestRunResultDao extends AbstractDao<TestRunResultMapper> {

    /**
     * Both mappers and the session factory go to AbstractDao. The second is the bean qualified as
     * batchTestRunResultMapper.
     */
    public TestRunResultDao(
        TestRunResultMapper testRunResultMapper,
        @Qualifier("batchTestRunResultMapper") TestRunResultMapper batchTestRunResultMapper,
        SqlSessionFactory sqlSessionFactory
    ) {
        super(testRunResultMapper, batchTestRunResultMapper, sqlSessionFactory);
    }

    public TestRunResult getById(String id, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getById(id);
    }

    /**
     * This overload, like the other short overloads further down, has no batchMode and uses the
     * no-argument getMapperWithCurrentContext.
     */
    public TestRunResult getByIdAndOrganizationId(String id, String organizationId) {
        return getMapperWithCurrentContext().getByIdAndOrganizationId(id, organizationId);
    }

    public TestRunResult getByIdAndOrganizationId(String id, String organizationId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getByIdAndOrganizationId(id, organizationId);
    }

    /**
     * The mapper is resolved once, when the method reference is built, and the helper makes all
     * its calls on it.
     */
    public List<Counter> selectStoredRemotelyCountByTestRunIds(List<String> testRunIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            testRunIds,
            getMapperWithCurrentContext(batchMode)::selectStoredRemotelyCountByTestRunIds
        );
    }

    public List<Counter> selectNotReceivedCountByTestRunIds(List<String> testRunIds, boolean batchMode) {
        // Counts only one status, wrapped as a single-element list, and goes through the same
        // splitting path.
        return selectCountByTestRunIdsAndRunStatuses(testRunIds, Collections.singletonList(RunStatus.NOT_RECEIVED), batchMode);
    }

    public List<Counter> selectCountByTestRunIdsAndRunStatuses(
        List<String> testRunIds,
        List<RunStatus> runStatuses,
        boolean batchMode
    ) {
        // This mapper is captured by the splitting lambda. The direct path below calls
        // getMapperWithCurrentContext again with the same flag.
        TestRunResultMapper testRunResultMapper = getMapperWithCurrentContext(batchMode);
        int numberOfParams = CollectionUtils.size(testRunIds);
        // A null testRunIds has size 0, so it takes the direct path.
        if (numberOfParams <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).selectCountByTestRunIdsAndRunStatuses(testRunIds, runStatuses);
        }
        List<Counter> result = new ArrayList<>();
        // Only the ids are split, and the full runStatuses list goes with every piece. Counter
        // lists are concatenated, not merged, so two pieces returning 3 counters each give 6
        // entries.
        performPartialOperation(
            numberOfParams,
            testRunIds,
            idsSublist -> result.addAll(testRunResultMapper.selectCountByTestRunIdsAndRunStatuses(idsSublist, runStatuses))
        );
        return result;
    }

    public int deleteByIds(List<String> ids, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            ids,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    /**
     * The message ids go through the same inherited list helper that deleteByIds uses.
     */
    public int updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(List<String> messageIds, boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnInt(
            messageIds,
            getMapperWithCurrentContext(batchMode)::updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds
        );
    }

    /**
     * Returns only ids. The branching matches searchByCriteria below, so a change to the split
     * order should be made in both methods.
     */
    public List<String> searchIdsByCriteria(
        TestRunResultSearchCriteria testRunResultSearchCriteria,
        boolean batchMode
    ) {
        List<String> testRunResultIds = new ArrayList<>();
        // The total of all three lists is passed to performPartialOperation, not the size of the
        // list being split. For 4, 0 and 2 ids, the total is 6.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testRunResultSearchCriteria);
        TestRunResultSearchCriteria partialTestRunResultSearchCriteria = TestRunResultSearchCriteria.copyTestRunResultSearchCriteria(
            testRunResultSearchCriteria
        );

        // testRunIds wins over testRunResultIds, and only one list is ever split. Any other
        // oversized list is sent whole with every piece.
        if (CollectionUtils.size(testRunResultSearchCriteria.getTestRunIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getTestRunIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setTestRunIds(sublist);
                    testRunResultIds
                        .addAll(getMapperWithCurrentContext(batchMode).searchIdsByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(testRunResultSearchCriteria.getTestRunResultIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getTestRunResultIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setTestRunResultIds(sublist);
                    testRunResultIds
                        .addAll(getMapperWithCurrentContext(batchMode).searchIdsByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        } else {
            // expectedMessageIds is used when neither list above exceeds the limit, even if it is
            // short or null.
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getExpectedMessageIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setExpectedMessageIds(sublist);
                    testRunResultIds
                        .addAll(getMapperWithCurrentContext(batchMode).searchIdsByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        }
        return testRunResultIds;
    }

    /**
     * Uses the same priority and shared copy as searchIdsByCriteria but returns full rows. The
     * rows from each piece are appended in turn.
     */
    public List<TestRunResult> searchByCriteria(
        TestRunResultSearchCriteria testRunResultSearchCriteria,
        boolean batchMode
    ) {
        List<TestRunResult> testRunResults = new ArrayList<>();
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(testRunResultSearchCriteria);
        TestRunResultSearchCriteria partialTestRunResultSearchCriteria = TestRunResultSearchCriteria.copyTestRunResultSearchCriteria(
            testRunResultSearchCriteria
        );

        if (CollectionUtils.size(testRunResultSearchCriteria.getTestRunIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getTestRunIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setTestRunIds(sublist);
                    testRunResults.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        } else if (CollectionUtils.size(testRunResultSearchCriteria.getTestRunResultIds()) > MAX_NUMBER_OF_PARAMS) {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getTestRunResultIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setTestRunResultIds(sublist);
                    testRunResults.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        } else {
            performPartialOperation(
                numberOfElementsInAllLists,
                testRunResultSearchCriteria.getExpectedMessageIds(),
                sublist -> {
                    partialTestRunResultSearchCriteria.setExpectedMessageIds(sublist);
                    testRunResults.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTestRunResultSearchCriteria));
                }
            );
        }
        return testRunResults;
    }

    public void insert(TestRunResult testRunResult, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(testRunResult);
    }

    public void insert(TestRunResult testRunResult) {
        getMapperWithCurrentContext().insert(testRunResult);
    }

    public void update(TestRunResult testRunResult, boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(testRunResult);
    }

    public void update(TestRunResult testRunResult) {
        getMapperWithCurrentContext().update(testRunResult);
    }

    /**
     * A single test run id needs no splitting, so the call goes straight to the mapper with the
     * flag, the date bound and the chosen mapper.
     */
    public int updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(
        String testRunId,
        boolean coveredByReport,
        Date receivingDateRightBound,
        boolean batchMode
    ) {
        return getMapperWithCurrentContext(batchMode).updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(
            testRunId,
            coveredByReport,
            receivingDateRightBound
        );
    }

    public List<TestRunResult> selectByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        // Both calls act on the caller's own filter object, in this order, before the query runs.
        testRunResultFilter.validateSortEntitiesColumnNames();
        testRunResultFilter.wrapParams();
        return getMapperWithCurrentContext(batchMode).selectByFilter(testRunResultFilter);
    }

    /**
     * Neither of the preparation calls from selectByFilter runs here, so the filter reaches the
     * mapper as the caller built it.
     */
    public int getCountOfTestRunResultsByFilter(TestRunResultFilter testRunResultFilter, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getCountOfTestRunResultsByFilter(testRunResultFilter);
    }

    public List<TestRunResult> selectByTestCaseId(String testCaseId, boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByTestCaseId(testCaseId);
    }

    /**
     * Sums the three list sizes, counting a null list as 0. The result serves only as the count
     * argument to performPartialOperation.
     */
    private int getNumberOfElementsInAllLists(TestRunResultSearchCriteria testRunResultSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(testRunResultSearchCriteria.getTestRunIds());
        numberOfElementsInAllLists += CollectionUtils.size(testRunResultSearchCriteria.getTestRunResultIds());
        numberOfElementsInAllLists += CollectionUtils.size(testRunResultSearchCriteria.getExpectedMessageIds());
        return numberOfElementsInAllLists;
    }
}
