/*
 * Carries the paging, sorting and field criteria for a test-run query, including a start and end
 * date. wrapParams trims testCaseTypeString and converts it into testCaseTypes. It then passes
 * that string and the other text fields through the inherited
 * wrapParamForLikeStatementWithIgnoringNull. copyTestRunFilter clones every field, the derived
 * list included, into a new instance.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.irt.common.model.enumeration.TestCaseType;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ToString(callSuper = true)
public class TestRunFilter extends AbstractFilter {

    private static final Logger log = LoggerFactory.getLogger(TestRunFilter.class);

    /**
     * Returned by getPossibleColumnNames as the sort columns this filter accepts.
     */
    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "ID",
        "TEST_CASE_ID",
        "TEST_OBJECT_ID",
        "TEST_TEMPLATE_RUN_ID",
        "RUN_DATE",
        "RUN_BY",
        "DURATION",
        "STATUS",
        "EXCEL_REPORT_ID",
        "LAST_REPORT_BUILD_DATE",
        "TEST_CASE_TYPE",
        "AGENT_SYSTEM_ID",
        "TEST_SYSTEM_ID",
        "AGENT_OBJECT_TITLE",
        "TEST_OBJECT_TITLE",
        "TEST_CASE_TITLE",
        "TESTING_TEMPLATE_TITLE",
        "MESSAGE",
        "PARTNER",
        "TOTAL_TESTED_MESSAGES_COUNT",
        "SUCCESSFUL_MESSAGES_COUNT",
        "FAILED_MESSAGES_COUNT",
        "NOT_RECEIVED_MESSAGES_COUNT",
        "UNEXPECTED_MESSAGES_COUNT",
        "NOT_COMPARED_MESSAGES_COUNT",
        "HAS_CONFIDENTIAL_DATA"
    );

    @Getter
    @Setter
    private String agentSystemId;

    @Getter
    @Setter
    private String testSystemId;

    @Getter
    @Setter
    private String agentObjectTitle;

    @Getter
    @Setter
    private String testObjectTitle;

    /**
     * Kept as text and wrapped by wrapParams like the other free-text fields, with no enum list
     * derived from it.
     */
    @Getter
    @Setter
    private String status;

    @Getter
    @Setter
    private String message;

    @Getter
    @Setter
    private String partner;

    @Getter
    @Setter
    private String runBy;

    /**
     * Used twice by wrapParams: first trimmed to derive testCaseTypes, then replaced by its
     * wrapped form.
     */
    @Getter
    @Setter
    private String testCaseTypeString;

    @Getter
    @Setter
    private Date startDate;

    @Getter
    @Setter
    private Date endDate;

    @Getter
    @Setter
    private List<String> testCaseIds;

    /**
     * Derived field: each wrapParams call overwrites it from testCaseTypeString.
     */
    @Getter
    @Setter
    private List<TestCaseType> testCaseTypes;

    public TestRunFilter(String organizationId) {
        super(organizationId);
    }

    /**
     * Leaves testCaseTypes null; only wrapParams or the setter fills it.
     */
    public TestRunFilter(
        String organizationId, List<SortEntity> sortEntities,
        int countOfObjectsOnPage, int countOfSkippedObjects,
        String agentSystemId, String testSystemId,
        String agentObjectTitle, String testObjectTitle,
        String status, String message, String partner,
        String runBy, String testCaseTypeString, Date startDate, Date endDate,
        List<String> testCaseIds
    ) {
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.agentSystemId = agentSystemId;
        this.testSystemId = testSystemId;
        this.agentObjectTitle = agentObjectTitle;
        this.testObjectTitle = testObjectTitle;
        this.status = status;
        this.message = message;
        this.partner = partner;
        this.runBy = runBy;
        this.testCaseTypeString = testCaseTypeString;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testCaseIds = testCaseIds;
    }

    /**
     * Reassigns each field from its own value, so a second call would convert and wrap
     * already-wrapped text. startDate, endDate and testCaseIds are left unchanged.
     */
    public void wrapParams() {
        testCaseTypeString = Objects.nonNull(testCaseTypeString)
            ? testCaseTypeString.trim()
            : null;
        // The conversion must read the trimmed string before the wrapping below replaces it;
        // moving this step after the wrap would hand the converter the wrapped text.
        testCaseTypes = TestCaseType.convertFromPartOfTestCaseType(testCaseTypeString);
        agentSystemId = wrapParamForLikeStatementWithIgnoringNull(agentSystemId);
        testSystemId = wrapParamForLikeStatementWithIgnoringNull(testSystemId);
        agentObjectTitle = wrapParamForLikeStatementWithIgnoringNull(agentObjectTitle);
        testObjectTitle = wrapParamForLikeStatementWithIgnoringNull(testObjectTitle);
        status = wrapParamForLikeStatementWithIgnoringNull(status);
        message = wrapParamForLikeStatementWithIgnoringNull(message);
        partner = wrapParamForLikeStatementWithIgnoringNull(partner);
        runBy = wrapParamForLikeStatementWithIgnoringNull(runBy);
        testCaseTypeString = wrapParamForLikeStatementWithIgnoringNull(testCaseTypeString);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Copies the current field values as they are, wrapped or not, and does not call wrapParams.
     * Because the Lombok setters assign references, testCaseIds and testCaseTypes are shared with
     * the source, and changing either list affects both filters.
     */
    public static TestRunFilter copyTestRunFilter(TestRunFilter testRunFilter) {
        TestRunFilter newTestRunFilter = new TestRunFilter(testRunFilter.getOrganizationId());
        newTestRunFilter.setSortEntities(testRunFilter.getSortEntities());
        newTestRunFilter.setCountOfObjectsOnPage(testRunFilter.getCountOfObjectsOnPage());
        newTestRunFilter.setCountOfSkippedObjects(testRunFilter.getCountOfSkippedObjects());
        newTestRunFilter.setAgentSystemId(testRunFilter.getAgentSystemId());
        newTestRunFilter.setTestSystemId(testRunFilter.getTestSystemId());
        newTestRunFilter.setAgentObjectTitle(testRunFilter.getAgentObjectTitle());
        newTestRunFilter.setTestObjectTitle(testRunFilter.getTestObjectTitle());
        newTestRunFilter.setStatus(testRunFilter.getStatus());
        newTestRunFilter.setMessage(testRunFilter.getMessage());
        newTestRunFilter.setPartner(testRunFilter.getPartner());
        newTestRunFilter.setRunBy(testRunFilter.getRunBy());
        newTestRunFilter.setTestCaseTypeString(testRunFilter.getTestCaseTypeString());
        newTestRunFilter.setStartDate(testRunFilter.getStartDate());
        newTestRunFilter.setEndDate(testRunFilter.getEndDate());
        newTestRunFilter.setTestCaseIds(testRunFilter.getTestCaseIds());
        newTestRunFilter.setTestCaseTypes(testRunFilter.getTestCaseTypes());
        return newTestRunFilter;
    }
}
