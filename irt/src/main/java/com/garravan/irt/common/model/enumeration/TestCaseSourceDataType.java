/*
 * Origins of test case data, with a lookup that falls back to UNKNOWN.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.Arrays;
import java.util.Optional;

public enum TestCaseSourceDataType {
    RECORDING,
    MANUAL_UPLOAD_FROM_ARCHIVE,
    MANUAL_UPLOAD,
    PROJECTION,
    TESTING_RESULTS,
    ALERT,
    MERGING,
    PI_CPI_MIGRATION,
    DATA_TRANSFER,

    UNKNOWN;

    /**
     * Unlike valueOf, never throws: null or an unmatched label, such as lowercase "recording",
     * gives UNKNOWN.
     */
    public static TestCaseSourceDataType valueOfOrUnknown(String label) {
        Optional<TestCaseSourceDataType> testCaseSourceDataType = Arrays.stream(TestCaseSourceDataType.values())
                .filter(innerTestCaseSourceDataType -> innerTestCaseSourceDataType.name().equals(label))
                .findFirst();
        return testCaseSourceDataType.orElse(TestCaseSourceDataType.UNKNOWN);
    }
}
