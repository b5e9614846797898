/*
 * Carries the filters of a test run search from the request body. toTestRunSearchCriteria turns
 * them, together with an organization id given by the caller, into a TestRunSearchCriteria. The
 * fields are filled through the setters, and then that method copies them in one call.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testrun;

import com.garravan.irt.common.dto.criteria.TestRunSearchCriteria;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;
import java.util.List;

@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TestRunsSearchRequestV1 {

    /**
     * The id filters are lists, while testObjectId is a single value; the lists are handed on by
     * reference, not copied.
     */
    private List<String> testCaseIds;
    private String testObjectId;
    private List<String> testingTemplateRunIds;
    /**
     * Status is free text here, unlike the ResultStatus enum in TestRunV1, and is passed on
     * unchanged without being matched to any enum value.
     */
    private String status;
    /**
     * startDate and endDate are independent fields; nothing here requires startDate to come before
     * endDate.
     */
    private Date startDate;
    private Date endDate;
    private TestCaseType testCaseType;
    private List<String> testRunIds;

    /**
     * The arguments are positional, so their order must match the TestRunSearchCriteria
     * constructor exactly; swapping two String or List arguments would still compile but filter on
     * the wrong field. organizationId comes from the caller, not from the request body, so a
     * client cannot set it through this object.
     */
    public TestRunSearchCriteria toTestRunSearchCriteria(String organizationId) {
        return new TestRunSearchCriteria(
            organizationId,
            testCaseIds,
            testObjectId,
            testingTemplateRunIds,
            status,
            startDate,
            endDate,
            testCaseType,
            testRunIds
        );
    }

    public List<String> getTestCaseIds() {
        return this.testCaseIds;
    }

    public String getTestObjectId() {
        return this.testObjectId;
    }

    public List<String> getTestingTemplateRunIds() {
        return this.testingTemplateRunIds;
    }

    public String getStatus() {
        return this.status;
    }

    public Date getStartDate() {
        return this.startDate;
    }

    public Date getEndDate() {
        return this.endDate;
    }

    public TestCaseType getTestCaseType() {
        return this.testCaseType;
    }

    public List<String> getTestRunIds() {
        return this.testRunIds;
    }

    public void setTestCaseIds(final List<String> testCaseIds) {
        this.testCaseIds = testCaseIds;
    }

    public void setTestObjectId(final String testObjectId) {
        this.testObjectId = testObjectId;
    }

    public void setTestingTemplateRunIds(final List<String> testingTemplateRunIds) {
        this.testingTemplateRunIds = testingTemplateRunIds;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    public void setStartDate(final Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(final Date endDate) {
        this.endDate = endDate;
    }

    public void setTestCaseType(final TestCaseType testCaseType) {
        this.testCaseType = testCaseType;
    }

    public void setTestRunIds(final List<String> testRunIds) {
        this.testRunIds = testRunIds;
    }

    @Override
    public String toString() {
        return "TestRunsSearchRequestV1(testCaseIds=" + this.getTestCaseIds() + ", testObjectId=" + this.getTestObjectId() + ", testingTemplateRunIds=" + this.getTestingTemplateRunIds() + ", status=" + this.getStatus() + ", startDate=" + this.getStartDate() + ", endDate=" + this.getEndDate() + ", testCaseType=" + this.getTestCaseType() + ", testRunIds=" + this.getTestRunIds() + ")";
    }
}
