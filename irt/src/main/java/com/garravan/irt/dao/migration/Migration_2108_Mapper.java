/*
 * MyBatis mapper for one organization's regression test run results with wrong run statuses: a
 * count plus a limit/offset page to find them, and updates that set a not-received status by id
 * list or for baseline test cases.
 */
package com.garravan.irt.dao.migration;

import com.garravan.irt.common.model.TestRunResult;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

@Mapper
public interface Migration_2108_Mapper {

    List<TestRunResult> getRegressionTestRunResultsWithWrongRunStatuses(String organizationId, int limit, int offset);

    int getCountOfRegressionTestRunResultsWithWrongRunStatuses(String organizationId);

    int setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesByIds(String organizationId, List<String> testRunResultIds);

    int setNotReceivedStatusToTestRunResultsInsteadOfWrongStatusesForBaseLineTestCases(String organizationId);

}
