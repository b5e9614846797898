/*
 * Declares the MyBatis data access for TestRunResult records: single lookups, criteria and filter
 * searches, Counter aggregates keyed by lists of test run ids, and insert, update and delete
 * calls. MyBatis binds each method to the mapped statement whose id matches the method name in
 * this interface's namespace, so renaming a method breaks that binding.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunResultSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunResultFilter;
import com.garravan.irt.common.model.TestRunResult;
import com.garravan.irt.common.model.enumeration.RunStatus;
import com.garravan.irt.common.model.projection.Counter;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunResultMapper {

    /**
     * Returns null when no row matches, and MyBatis throws TooManyResultsException if the
     * statement yields more than one row.
     */
    TestRunResult getById(String id);

    TestRunResult getByIdAndOrganizationId(String id, String organizationId);

    List<String> searchIdsByCriteria(TestRunResultSearchCriteria criteria);

    List<TestRunResult> searchByCriteria(TestRunResultSearchCriteria criteria);

    List<TestRunResult> selectByFilter(TestRunResultFilter filter);

    /**
     * With a primitive int return, MyBatis throws a BindingException if the statement yields null
     * instead of a number.
     */
    int getCountOfTestRunResultsByFilter(TestRunResultFilter filter);

    List<TestRunResult> selectByTestCaseId(String testCaseId);

    List<Counter> selectStoredRemotelyCountByTestRunIds(List<String> testRunIds);

    List<Counter> selectCountByTestRunIdsAndRunStatuses(List<String> testRunIds, List<RunStatus> runStatuses);

    int insert(TestRunResult testRunResult);

    int update(TestRunResult testRunResult);

    int updateCoveredByReportByTestRunIdForResultsWithReceivingDateLessThenSpecifiedValue(String testRunId, boolean coveredByReport, Date receivingDate);

    int deleteByIds(List<String> ids);

    int updateStatusByTestRunIdAndInboundMessageIdAndRunStatus(String testRunId, String inboundMessageId, RunStatus currentRunStatus, RunStatus newRunStatus);

    int updateInboundMsgIdAndExpectedOutbMsgIdWithNullValuesByMessageIds(List<String> messageIds);

    @Flush
    List flush();

}
