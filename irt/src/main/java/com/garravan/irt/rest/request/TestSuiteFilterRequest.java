/*
 * Receives the JSON body of a test-suite search and turns it into a TestSuiteFilter scoped to one
 * organization. Jackson reads the title, creator, ticket and flag filters from upper-case keys,
 * and the sorting, paging and onlyNonTicketRelatedTestingTemplates fields from their own names.
 * toTestSuiteFilter copies each field into the filter's builder, which is created with the
 * organization id.
 */
package com.garravan.irt.rest.request;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TestSuiteFilter;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TestSuiteFilterRequest {

    private List<SortEntity> sortEntities;

    private int countOfObjectsOnPage;

    private int countOfSkippedObjects;

    @JsonProperty("TITLE")
    private String title;

    @JsonProperty("CREATED_BY")
    private String createdBy;

    @JsonProperty("TICKET_TITLE")
    private String ticketTitle;

    /**
     * This flag and the other Boolean fields are boxed, so an absent key leaves null, distinct
     * from an explicit false.
     */
    @JsonProperty("SCHEDULED")
    private Boolean scheduled;

    @JsonProperty("EMAIL_NOTIFICATION")
    private Boolean emailNotification;

    @JsonProperty("USE_DEFAULT_TEST_SYSTEMS")
    private Boolean useDefaultTestSystems;

    private Boolean onlyNonTicketRelatedTestingTemplates;

    public TestSuiteFilter toTestSuiteFilter(String organizationId) {
        // The builder calls are named, so their order is free, unlike the positional constructors
        // used by the other two filter requests.
        return new TestSuiteFilter.TestSuiteFilterBuilder(organizationId)
            .sortEntities(sortEntities)
            .countOfObjectsOnPage(countOfObjectsOnPage)
            .countOfSkippedObjects(countOfSkippedObjects)
            .title(title)
            .createdBy(createdBy)
            .ticketTitle(ticketTitle)
            .scheduled(scheduled)
            .emailNotification(emailNotification)
            .useDefaultTestSystems(useDefaultTestSystems)
            .onlyNonTicketRelatedTestingTemplates(onlyNonTicketRelatedTestingTemplates)
            .build();
    }
}
