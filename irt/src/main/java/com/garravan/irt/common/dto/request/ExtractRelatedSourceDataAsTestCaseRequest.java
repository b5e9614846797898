/*
 * Carries message group ids, test run ids and a target test suite id and title for extracting
 * source data as test cases.
 */
package com.garravan.irt.common.dto.request;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class ExtractRelatedSourceDataAsTestCaseRequest {

    private List<String> messageGroupIds;

    private List<String> testRunIds;

    private String testSuiteId;

    private String testSuiteTitle;

    /**
     * Package-private, unlike the other fields, but the class-level Lombok annotations still give
     * it accessors.
     */
    boolean skipAlreadyComparedResults;

}
