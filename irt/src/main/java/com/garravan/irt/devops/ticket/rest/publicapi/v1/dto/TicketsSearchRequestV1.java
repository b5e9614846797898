/*
 * Carries the filters of a public v1 ticket search and maps them to internal search criteria for
 * one organization. The lists narrow the search by attribute, and the boolean flags choose which
 * related data to load. toTicketSearchCriteria passes every field on unchanged and adds the given
 * organization id.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import com.garravan.irt.common.dto.criteria.TicketSearchCriteria;
import com.garravan.irt.common.model.enumeration.TicketStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@Getter
@Setter
@ToString
@Schema(description = "If a field is null it will just not be added to the select request, so all objects with any value of that field can be selected")
public class TicketsSearchRequestV1 {
    private List<String> technicalTicketIds;
    private List<String> ticketIds;
    private List<String> testingTemplateIds;
    private List<String> releaseIds;
    private List<String> landscapeIds;
    private List<TicketStatus> ticketStatuses;
    /**
     * These flags are primitive, so they are never null and stay false when unset.
     */
    private boolean initReleases = false;
    private boolean initLastTestingTemplateRun = false;
    private List<String> externalTicketIds;
    private List<String> externalTicketLinks;
    private boolean initActiveTransportsInfo = false;
    private boolean initTags = false;
    private List<String> tagIds;

    /**
     * The constructor is positional and most arguments are List<String>. Swapping two of them,
     * such as ticketIds and externalTicketIds, still compiles but filters on the wrong attribute.
     */
    public TicketSearchCriteria toTicketSearchCriteria(String organizationId) {
        return new TicketSearchCriteria(
            organizationId,
            technicalTicketIds,
            externalTicketIds,
            externalTicketLinks,
            ticketIds,
            testingTemplateIds,
            releaseIds,
            landscapeIds,
            ticketStatuses,
            initReleases,
            initLastTestingTemplateRun,
            initActiveTransportsInfo,
            initTags,
            tagIds
        );
    }
}
