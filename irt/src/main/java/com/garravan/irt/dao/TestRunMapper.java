/*
 * MyBatis mapper for TestRun rows. It offers lookups with or without an organization id, a
 * filtered listing with a matching count, and id-only selects by test objects, Date bounds or a
 * report id. It also returns per-test-case aggregate projections, message group data for a list of
 * test cases, and insert, update and bulk delete, with flush for batched writes.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import com.garravan.irt.common.model.TestRun;
import com.garravan.irt.common.model.projection.PairOfStringAndInteger;
import com.garravan.irt.common.model.projection.TripleOfStringAndResultStatusAndInteger;
import com.garravan.irt.common.model.testcaserunning.TestMessageGroupData;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Flush;
import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface TestRunMapper {

    String getOrganizationIdByTestRunId(String testRunId);

    TestRun getById(String id);

    TestRun getByIdAndOrganizationId(String id, String organizationId);

    List<TestRun> searchByCriteria(TestRunSearchCriteria testRunSearchCriteria);

    List<TestRun> selectByFilter(TestRunFilter testRunFilter);

    /**
     * Integer return lets a null result pass instead of raising a BindingException.
     */
    Integer getCountOfTestRunsByFilter(TestRunFilter testRunFilter);

    List<String> selectTestRunIdsByTestObjectIds(List<String> testObjectIds);

    /**
     * fromTimeLeftBound is bound as a SQL timestamp by the default Date type handler.
     */
    List<TestRun> selectByAgentIdAndLeftBoundDate(String agentId, Date fromTimeLeftBound);

    List<String> selectTestRunIdsForReportGeneration(String recommendAlertsDegreeId);

    /**
     * Both arguments are unannotated and bind positionally as param1 and param2 unless compiled
     * parameter names are kept.
     */
    List<String> selectTestRunIdsWhichAreOlderThanDateAndTestingTemplateRunIdIsNull(Date cleanupDateLeftLimit, String organizationId);

    List<PairOfStringAndInteger> selectCountOfTestCaseRunsByTestCaseIds(List<String> testCaseIds);

    /**
     * Returns one TripleOfStringAndResultStatusAndInteger projection per result row of the
     * statement.
     */
    List<TripleOfStringAndResultStatusAndInteger> selectLastTestRunStatusAndLastTestRunDurationByTestCaseIds(List<String> testCaseIds);

    List<TestMessageGroupData> selectMessagesForRegressionTestRunning(List<String> testCaseIds);

    int insert(TestRun testRun);

    int update(TestRun testRun);

    int deleteByIds(List<String> ids);

    @Flush
    List flush();
}
