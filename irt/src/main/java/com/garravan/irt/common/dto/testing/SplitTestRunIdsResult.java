/*
 * Groups test runs by agent id in two maps, the first holding test run ids and the second holding
 * TestRun objects.
 */
package com.garravan.irt.common.dto.testing;

import com.garravan.irt.common.model.TestRun;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@AllArgsConstructor
@ToString
@Getter
public class SplitTestRunIdsResult {

    private Map<String, List<String>> agentIdToTestRunIds;
    private Map<String, List<TestRun>> agentIdToTestRunsRelatedToBeWithMockDataTesting;

}
