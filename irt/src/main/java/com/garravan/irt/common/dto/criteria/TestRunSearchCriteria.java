/*
 * Holds the filters for a search over test runs, tied to one organization that is passed up to the
 * shared criteria base class. Callers can start from the organization-only constructor and set
 * filters through the Lombok setters, or fill every filter at once through the full constructor.
 * The static copy method makes a second instance with the same values, so one instance's fields
 * can be reassigned without touching the other's. The lists and dates are not cloned, though:
 * Lombok setters assign references, so both instances share those objects.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TestCaseType;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;
import java.util.List;

@Getter
@Setter
@ToString
public class TestRunSearchCriteria extends AbstractEntitySearchCriteria {

    /**
     * Each filter stays null until a constructor or setter assigns it; the list fields hold
     * identifiers as strings.
     */
    private List<String> testCaseIds;
    private String testObjectId;
    private List<String> testingTemplateRunIds;
    private String status;
    private Date startDate;
    private Date endDate;
    private TestCaseType testCaseType;
    private List<String> testRunIds;

    /**
     * Sets only the organization and leaves all eight filters null.
     */
    public TestRunSearchCriteria(String organizationId) {
        super(organizationId);
    }

    public TestRunSearchCriteria(
        String organizationId,
        List<String> testCaseIds,
        String testObjectId,
        List<String> testingTemplateRunIds,
        String status,
        Date startDate,
        Date endDate,
        TestCaseType testCaseType,
        List<String> testRunIds
    ) {
        super(organizationId);
        this.testCaseIds = testCaseIds;
        this.testObjectId = testObjectId;
        this.testingTemplateRunIds = testingTemplateRunIds;
        this.status = status;
        this.startDate = startDate;
        this.endDate = endDate;
        this.testCaseType = testCaseType;
        this.testRunIds = testRunIds;
    }

    public static TestRunSearchCriteria copyTestRunSearchCriteria(TestRunSearchCriteria oldTestRunSearchCriteria) {
        // The organization id goes in through the constructor, as in the other constructors, and
        // the eight filters are then copied one by one with the generated getters and setters.
        TestRunSearchCriteria newTestRunSearchCriteria = new TestRunSearchCriteria(oldTestRunSearchCriteria.getOrganizationId());
        newTestRunSearchCriteria.setTestCaseIds(oldTestRunSearchCriteria.getTestCaseIds());
        newTestRunSearchCriteria.setTestObjectId(oldTestRunSearchCriteria.getTestObjectId());
        newTestRunSearchCriteria.setTestingTemplateRunIds(oldTestRunSearchCriteria.getTestingTemplateRunIds());
        newTestRunSearchCriteria.setStatus(oldTestRunSearchCriteria.getStatus());
        newTestRunSearchCriteria.setStartDate(oldTestRunSearchCriteria.getStartDate());
        newTestRunSearchCriteria.setEndDate(oldTestRunSearchCriteria.getEndDate());
        newTestRunSearchCriteria.setTestCaseType(oldTestRunSearchCriteria.getTestCaseType());
        newTestRunSearchCriteria.setTestRunIds(oldTestRunSearchCriteria.getTestRunIds());
        return newTestRunSearchCriteria;
    }

}
