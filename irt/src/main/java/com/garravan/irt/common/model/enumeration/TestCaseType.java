/*
 * Test case kinds, with a search by partial, case-insensitive name.
 */
package com.garravan.irt.common.model.enumeration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public enum TestCaseType {
    REGRESSION, BASELINE;

    /**
     * Blank input gives null, not an empty list; otherwise each type whose name contains the text
     * is kept, e.g. "sion" gives [REGRESSION] and "e" gives both.
     */
    public static List<TestCaseType> convertFromPartOfTestCaseType(String partOfTestCaseType) {
        if (StringUtils.isBlank(partOfTestCaseType)) {
            return null;
        }
        List<TestCaseType> testCaseTypes = new ArrayList<>();
        for (TestCaseType testCaseType : TestCaseType.values()) {
            if (StringUtils.containsIgnoreCase(testCaseType.name(), partOfTestCaseType)) {
                testCaseTypes.add(testCaseType);
            }
        }
        return testCaseTypes;
    }
}
