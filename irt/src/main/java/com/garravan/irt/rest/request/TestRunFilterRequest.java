/*
 * Holds the JSON body of a test-run search and turns it into a TestRunFilter bound to one
 * organization. Jackson fills the fields, reading the filter columns from upper-case keys and the
 * sorting, paging, date and test case id fields from their own names. toTestRunFilter then passes
 * every field, plus the caller's organization id, to the filter's constructor.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestRunFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class TestRunFilterRequest {

    private List<SortEntity> sortEntities;

    /**
     * Bound from the JSON key of the same name. A missing key leaves this and
     * countOfSkippedObjects at 0, while the reference fields stay null.
     */
    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    @JsonProperty("AGENT_SYSTEM_ID")
    private String agentSystemId;

    @JsonProperty("TEST_SYSTEM_ID")
    private String testSystemId;

    @JsonProperty("AGENT_OBJECT_TITLE")
    private String agentObjectTitle;

    @JsonProperty("TEST_OBJECT_TITLE")
    private String testObjectTitle;

    @JsonProperty("STATUS")
    private String status;

    @JsonProperty("MESSAGE")
    private String message;

    @JsonProperty("PARTNER")
    private String partner;

    @JsonProperty("RUN_BY")
    private String runBy;

    @JsonProperty("TEST_CASE_TYPE")
    private String testCaseTypeString;

    private Date startDate;

    private Date endDate;

    private List<String> testCaseIds;

    public TestRunFilter toTestRunFilter(String organizationId) {
        // The arguments are positional and most are Strings, so a field moved out of step with the
        // TestRunFilter constructor's parameter order still compiles but lands in the wrong
        // parameter.
        return new TestRunFilter(
            organizationId,
            sortEntities,
            countOfObjectsOnPage,
            countOfSkippedObjects,
            agentSystemId,
            testSystemId,
            agentObjectTitle,
            testObjectTitle,
            status,
            message,
            partner,
            runBy,
            testCaseTypeString,
            startDate,
            endDate,
            testCaseIds
        );
    }
}
