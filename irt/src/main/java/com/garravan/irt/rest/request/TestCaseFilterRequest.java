/*
 * Carries the JSON filter body for listing test cases and converts it into a TestCaseFilter for
 * one organization. Jackson binds most fields from upper-case keys. The paging fields, id lists,
 * hasConfidentialData and the two init flags have no JsonProperty and bind by their Java names.
 * toTestCaseFilter then passes each field positionally, with the organization id supplied by the
 * caller.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestCaseFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Setter
@Getter
@ToString
public class TestCaseFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * Primitive page counts default to 0 when their keys are absent.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    @JsonProperty("AGENT_SYSTEM_ID")
    private String agentSystemId;
    @JsonProperty("AGENT_OBJECT_TYPE")
    private String agentObjectTypeStr;
    @JsonProperty("AGENT_OBJECT_TITLE")
    private String agentObjectTitle;
    @JsonProperty("TITLE")
    private String title;
    @JsonProperty("MESSAGE")
    private String message;
    @JsonProperty("PARTNER")
    private String partner;
    @JsonProperty("LANDSCAPE_NAME")
    private String landscapeName;
    @JsonProperty("TEST_OBJECT")
    private String testObjectTitle;
    @JsonProperty("TEST_SUITE")
    private String testSuiteTitle;
    /**
     * Status and type values arrive as plain strings and are handed on unparsed.
     */
    @JsonProperty("LAST_TEST_RUN_STATUS")
    private String lastTestRunStatusStr;
    @JsonProperty("TEST_CASE_TYPE")
    private String testCaseTypeStr;
    @JsonProperty("CREATED_BY")
    private String createdBy;
    private List<String> agentObjectIds;
    private List<String> testObjectIds;
    private List<String> testSuiteIds;
    /**
     * Boxed, so an absent key leaves null rather than false.
     */
    private Boolean hasConfidentialData;

    /**
     * These initializers act as defaults when the body omits the flags, because Jackson only calls
     * setters for keys that are present. initFullAgentObject defaults to false and
     * initTrimmedDataCollections defaults to true.
     */
    private boolean initFullAgentObject = false;
    private boolean initTrimmedDataCollections = true;

    /**
     * All parameters are positional and many are adjacent Strings, so a swap would still compile.
     * The argument order must therefore match the TestCaseFilter constructor exactly.
     */
    public TestCaseFilter toTestCaseFilter(String organizationId) {
        return new TestCaseFilter(
            organizationId, 
            sortEntities, 
            countOfObjectsOnPage, 
            countOfSkippedObjects, 
            agentSystemId, 
            agentObjectTypeStr, 
            agentObjectTitle, 
            title, 
            message, 
            partner, 
            landscapeName, 
            testObjectTitle, 
            testSuiteTitle, 
            lastTestRunStatusStr, 
            testCaseTypeStr, 
            createdBy, 
            agentObjectIds, 
            testObjectIds, 
            testSuiteIds, 
            hasConfidentialData, 
            initFullAgentObject, 
            initTrimmedDataCollections
        );
    }
}
