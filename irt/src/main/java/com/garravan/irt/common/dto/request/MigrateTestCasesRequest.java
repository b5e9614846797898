/*
 * Holds the inputs for migrating test cases: two integration object ids, the test case ids, a
 * target suite id or title, a key-to-element-id map and a flag for run step selection.
 */
package com.garravan.irt.common.dto.request;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class MigrateTestCasesRequest {

    private String piIntegrationObjectId;
    private String iflowIntegrationObjectId;
    private List<String> testCaseIds;
    private String testSuiteId;
    private String testSuiteTitle;
    private Map<String, String> piMessageInterfaceKeyToIFlowElementId;
    private boolean overrideRunStepsSelection;

}
