/*
 * Search filter body for testing templates, turned into a TestingTemplateSearchCriteria scoped to
 * one organization. The visible filters come from the client, while the hidden ones keep their
 * defaults unless set some other way.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.dto.criteria.TestingTemplateSearchCriteria;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TestingTemplatesSearchRequestV1 {

    private String title;
    private Boolean scheduled;
    private List<String> testingTemplateIds;

    /**
     * Hidden from the schema; the next two flags are hidden too and default to false.
     */
    @Schema(hidden = true)
    private List<String> testCaseIdsFilter;
    @Schema(hidden = true)
    private boolean ignoreTestCases = false;
    @Schema(hidden = true)
    private boolean onlyNonTicketRelatedTestingTemplates = false;

    /**
     * organizationId comes from the caller, not from the request body, so every search is scoped
     * to the organization the caller passes in; the constructor arguments are positional and must
     * stay in this order.
     */
    public TestingTemplateSearchCriteria toTestingTemplateSearchCriteria(String organizationId) {
        return new TestingTemplateSearchCriteria(
                organizationId,
                title,
                scheduled,
                testingTemplateIds,
                testCaseIdsFilter,
                ignoreTestCases,
                onlyNonTicketRelatedTestingTemplates
        );
    }
}
