/*
 * Search request body for test cases, converted into TestCaseSearchCriteria for the query.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TestCasesSearchRequestV1 {

    private String title;

    private List<String> agentObjectIds;

    private List<String> testCaseIds;

    private Boolean hasConfidentialData;

    /**
     * The organization id comes from the caller, not the body, and the four body fields are passed
     * through unchanged, nulls included.
     */
    public TestCaseSearchCriteria toTestCaseSearchCriteria(String organizationId) {
        return new TestCaseSearchCriteria(organizationId, title, agentObjectIds, testCaseIds, hasConfidentialData);
    }
}
