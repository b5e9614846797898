/*
 * Carries the sorting, paging, text filters and load flags of a ticket list request and copies
 * them into a TicketFilter bound to one organization. toTicketFilter holds the only logic, and it
 * passes each field to the builder setter of the same name.
 */
package com.garravan.irt.devops.ticket.rest.request;

import com.garravan.irt.common.dto.filter.SortEntity;
import com.garravan.irt.common.dto.filter.TicketFilter;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
public class TicketFilterRequest {

    private List<SortEntity> sortEntities;
    /**
     * Both paging counts are ints that default to 0 when not set, and they are passed on without
     * range checks.
     */
    private int countOfObjectsOnPage;
    private int countOfSkippedObjects;
    private String technicalTicketId;
    private String title;
    private String releaseTitle;
    private String releaseId;
    private String type;
    private String mainLandscapeName;
    private String status;
    private String lastTestingResult;
    private String externalTicketId;
    private String externalTicketLink;
    private List<String> selectedTagIds;
    /**
     * For an is-prefixed boolean field, Lombok generates the accessors isInitTags() and
     * setInitTags(), dropping the prefix from the setter.
     */
    private boolean isInitTags = false;
    private boolean isInitReleases = false;
    private boolean isInitLastTestingTemplateRun = false;
    private boolean isInitActiveTransportsInfo = false;

    /**
     * The builder setters are chained by name, so their order does not matter.
     */
    public TicketFilter toTicketFilter(String organizationId) {
        return TicketFilter.builder(organizationId)
            .sortEntities(sortEntities)
            .countOfObjectsOnPage(countOfObjectsOnPage)
            .countOfSkippedObjects(countOfSkippedObjects)
            .technicalTicketId(technicalTicketId)
            .title(title)
            .releaseTitle(releaseTitle)
            .releaseId(releaseId)
            .type(type)
            .mainLandscapeName(mainLandscapeName)
            .status(status)
            .lastTestingResult(lastTestingResult)
            .externalTicketId(externalTicketId)
            .externalTicketLink(externalTicketLink)
            .selectedTagIds(selectedTagIds)
            .isInitTags(isInitTags)
            .isInitReleases(isInitReleases)
            .isInitLastTestingTemplateRun(isInitLastTestingTemplateRun)
            .isInitActiveTransportsInfo(isInitActiveTransportsInfo)
            .build();
    }
}
