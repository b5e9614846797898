/*
 * Holds the filters for a search over testing templates within one organization, which is handed
 * to the shared criteria base class. Instances come from the organization-only constructor and
 * setters, or from a Lombok builder. The public builder entry point takes the organization id up
 * front, and toBuilder turns an existing instance back into a builder. Two flags are primitive
 * booleans that default to false, while the other filters default to null.
 */
package com.garravan.irt.common.dto.criteria;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TestingTemplateSearchCriteria extends AbstractEntitySearchCriteria {

    private String title;
    /**
     * Scheduled is a boxed Boolean and can be null; the two flags below are primitive, start as
     * false and can never be null.
     */
    private Boolean scheduled;
    private List<String> testingTemplateIds;
    private List<String> testCaseIdsFilter;
    private boolean ignoreTestCases = false;
    private boolean onlyNonTicketRelatedTestingTemplates = false;

    public TestingTemplateSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates the builder from this constructor. Naming its factory hiddenBuilder frees
     * the name builder for the static method below, which requires an organization id. A primitive
     * flag that is never set on the builder ends up false.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public TestingTemplateSearchCriteria(
        String organizationId,
        String title,
        Boolean scheduled,
        List<String> testingTemplateIds,
        List<String> testCaseIdsFilter,
        boolean ignoreTestCases,
        boolean onlyNonTicketRelatedTestingTemplates
    ) {
        super(organizationId);
        this.title = title;
        this.scheduled = scheduled;
        this.testingTemplateIds = testingTemplateIds;
        this.testCaseIdsFilter = testCaseIdsFilter;
        this.ignoreTestCases = ignoreTestCases;
        this.onlyNonTicketRelatedTestingTemplates = onlyNonTicketRelatedTestingTemplates;
    }

    /**
     * For example, builder("org-1").title("x").build() gives criteria for org-1 with title "x",
     * scheduled null, both lists null and both flags false.
     */
    public static TestingTemplateSearchCriteriaBuilder builder(String organizationId) {
        return TestingTemplateSearchCriteria.hiddenBuilder()
            .organizationId(organizationId);
    }

    public static TestingTemplateSearchCriteria copyTestingTemplateSearchCriteria(TestingTemplateSearchCriteria oldTestingTemplateSearchCriteria) {
        // Only the organization, title, scheduled value and template id list are carried over. The
        // filter list keeps its initial null and the two flags keep false.
        TestingTemplateSearchCriteria newTestingTemplateSearchCriteria = new TestingTemplateSearchCriteria(oldTestingTemplateSearchCriteria.getOrganizationId());
        newTestingTemplateSearchCriteria.setTitle(oldTestingTemplateSearchCriteria.getTitle());
        newTestingTemplateSearchCriteria.setScheduled(oldTestingTemplateSearchCriteria.getScheduled());
        newTestingTemplateSearchCriteria.setTestingTemplateIds(oldTestingTemplateSearchCriteria.getTestingTemplateIds());
        return newTestingTemplateSearchCriteria;
    }

    public TestingTemplateSearchCriteriaBuilder toBuilder() {
        // Every field, including both flags and the filter list, is passed to a fresh builder, so
        // build() creates a new instance through the constructor. The lists are shared by
        // reference with this instance.
        return TestingTemplateSearchCriteria.hiddenBuilder()
            .organizationId(this.organizationId)
            .title(this.title)
            .scheduled(this.scheduled)
            .testingTemplateIds(this.testingTemplateIds)
            .testCaseIdsFilter(this.testCaseIdsFilter)
            .ignoreTestCases(this.ignoreTestCases)
            .onlyNonTicketRelatedTestingTemplates(this.onlyNonTicketRelatedTestingTemplates);
    }

}
