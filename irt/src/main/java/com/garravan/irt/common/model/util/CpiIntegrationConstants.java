package com.garravan.irt.common.model.util;

import com.garravan.irt.common.model.testcaserunning.SourceOfDataForTestCaseRunning;

import org.apache.commons.lang3.StringUtils;

/**
 * Constants and utilities to build names and descriptions for IRT.
 *
 */
public class CpiIntegrationConstants {

    public static final String IRT_PACKAGE_DESCRIPTION = "Package contains copies of agent objects of the package %s with the replaced sender integration";

    public static final String IRT_PACKAGE_VENDOR = "Acme";

    public static final String IRT_PACKAGE_VERSION = "1.0";

    public static final String IRT_PACKAGE_TECHNICAL_NAME_PREFIX = "ZAcme";

    /**
     * {@code packageTechnicalName = "Test_package1"} then return value is {@code ZAcmeTest_package1}
     */
    public static String buildIrtPackageTechnicalName(String packageTechnicalName) {
        // No separator is inserted and the input is not checked, so a null name gives "ZAcmenull".
        return IRT_PACKAGE_TECHNICAL_NAME_PREFIX + packageTechnicalName;
    }

    /**
     * {@code packageDisplayName = "Test package1"} then return value is {@code Z_Acme|Test package1}
     */
    public static String buildIrtPackageDisplayName(String packageDisplayName) {
        // The display name uses the prefix "Z_Acme|", not IRT_PACKAGE_TECHNICAL_NAME_PREFIX, so
        // isIrtTestPackage does not recognise display names.
        return "Z_Acme|" + packageDisplayName;
    }

    /**
     * {@code technicalName = "Test_IFlow"} then return value is {@code AcmeTest_IFlow}
     */
    public static String buildIrtTestObjectName(String technicalName, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning) {
        if (SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
            return "AcmeMock" + technicalName;
        }
        return "Acme" + technicalName;
    }

    /**
     * {@code irtTestObjectName = "ZAcmeTest_IFlow"} then return value is {@code /irt/zacmetest_iflow/test}
     */
    public static String buildIrtTestObjectUrl(String irtTestObjectName, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning) {
        // The path segment is the lower-cased object name. Mock runs get their own
        // "test-with-mock-data" endpoint.
        if (SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
            return String.format("/irt/%s/test-with-mock-data", irtTestObjectName.toLowerCase());
        }
        return String.format("/irt/%s/test", irtTestObjectName.toLowerCase());
    }

    /**
     * {@code oldQueueName = "TEST_Queue"} then return value is {@code FT_TEST_Queue}
     * and for sourceOfDataForTestCaseRunning = RUN_WITH_MOCK_DATA return value is {@code FTM_TEST_Queue}
     */
    public static String buildIrtTestQueueName(String oldQueueName, SourceOfDataForTestCaseRunning sourceOfDataForTestCaseRunning) {
        String newQueueName;
        if (SourceOfDataForTestCaseRunning.RUN_WITH_MOCK_DATA.equals(sourceOfDataForTestCaseRunning)) {
            newQueueName = String.format("FTM_%s", oldQueueName);
        } else {
            newQueueName = String.format("FT_%s", oldQueueName);
        }

        // Cuts the result to at most 20 characters. The 3- or 4-character prefix counts toward the
        // limit, so with "FT_" only 17 characters of the old name survive. Two long names that
        // differ only after that point produce the same queue name.
        return StringUtils.substring(newQueueName, 0, 20);
    }

    /**
     * Only the technical-name prefix is checked, and the check is case sensitive.
     */
    public static boolean isIrtTestPackage(String packageName) {
        return packageName != null && packageName.startsWith(IRT_PACKAGE_TECHNICAL_NAME_PREFIX);
    }
}
