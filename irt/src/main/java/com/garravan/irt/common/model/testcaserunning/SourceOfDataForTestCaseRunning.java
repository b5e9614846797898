/*
 * Chooses whether a test case runs with mock data or normal data. Comparison settings take
 * precedence over the test configuration, and with neither present the result is normal data.
 */
package com.garravan.irt.common.model.testcaserunning;

import com.garravan.irt.common.model.ComparisonSettings;
import com.garravan.irt.common.model.IntegrationObject;

public enum SourceOfDataForTestCaseRunning {

    RUN_WITH_NORMAL_DATA,
    RUN_WITH_MOCK_DATA;

    public static SourceOfDataForTestCaseRunning defineSourceOfDataForTestCaseRunning(
        ComparisonSettings comparisonSettings,
        IntegrationObject.TestConfiguration testConfiguration
    ) {
        // A non-null comparisonSettings decides alone, and its settings data and additional data
        // must be non-null. For example, a false settings flag with a true configuration flag
        // gives RUN_WITH_NORMAL_DATA.
        if (comparisonSettings != null) {
            return comparisonSettings.getComparisonSettingsData().getDeserializedAdditionalData().isTestWithMockData() ?
                RUN_WITH_MOCK_DATA :
                RUN_WITH_NORMAL_DATA;
        } else if (testConfiguration != null) {
            return testConfiguration.isTestWithMockData() ?
                RUN_WITH_MOCK_DATA :
                RUN_WITH_NORMAL_DATA;
        } else {
            return RUN_WITH_NORMAL_DATA;
        }
    }
}
