/*
 * Holds the filter values and loading flags for a ticket search, scoped to one organization whose
 * id goes to the superclass constructor. Callers build it through builder(organizationId), which
 * starts from the Lombok-generated builder with the organization already set. They can also derive
 * a variant from an existing instance through toBuilder() or copyTicketSearchCriteria. Both of
 * those copy references, so the lists stay shared between the original and the copy.
 */
package com.garravan.irt.common.dto.criteria;

import com.garravan.irt.common.model.enumeration.TicketStatus;
import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.List;

@ToString
@Getter
@Setter
public class TicketSearchCriteria extends AbstractEntitySearchCriteria {

    private List<String> technicalTicketIds;
    private List<String> externalTicketIds;
    private List<String> externalTicketLinks;
    private List<String> ticketIds;
    private List<String> testingTemplateIds;
    private List<String> releaseIds;
    private List<String> landscapeIds;
    private List<TicketStatus> ticketStatuses;
    /**
     * These four flags are primitives, so an instance made by the one-argument constructor, or a
     * builder that never sets them, leaves them false.
     */
    private boolean initReleases;
    private boolean initLastTestingTemplateRun;
    private boolean initActiveTransportsInfo;
    private boolean initTags;
    private List<String> tagIds;

    /**
     * Only the organization id is set here: every list stays null and every flag false until the
     * setters are called, as copyTicketSearchCriteria does.
     */
    public TicketSearchCriteria(String organizationId) {
        super(organizationId);
    }

    /**
     * Lombok generates TicketSearchCriteriaBuilder from this constructor's parameters; naming the
     * factory hiddenBuilder leaves the name builder free for the organization-aware overload
     * below.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public TicketSearchCriteria(
        String organizationId,
        List<String> technicalTicketIds,
        List<String> externalTicketIds,
        List<String> externalTicketLinks,
        List<String> ticketIds,
        List<String> testingTemplateIds,
        List<String> releaseIds,
        List<String> landscapeIds,
        List<TicketStatus> ticketStatuses,
        boolean initReleases,
        boolean initLastTestingTemplateRun,
        boolean initActiveTransportsInfo,
        boolean initTags,
        List<String> tagIds
    ) {
        super(organizationId);
        this.technicalTicketIds = technicalTicketIds;
        this.externalTicketIds = externalTicketIds;
        this.externalTicketLinks = externalTicketLinks;
        this.ticketIds = ticketIds;
        this.testingTemplateIds = testingTemplateIds;
        this.releaseIds = releaseIds;
        this.landscapeIds = landscapeIds;
        this.ticketStatuses = ticketStatuses;
        this.initReleases = initReleases;
        this.initLastTestingTemplateRun = initLastTestingTemplateRun;
        this.initActiveTransportsInfo = initActiveTransportsInfo;
        this.initTags = initTags;
        this.tagIds = tagIds;
    }

    /**
     * Pre-sets organizationId so callers cannot forget it; a later .organizationId(...) call on
     * the returned builder would still overwrite it.
     */
    public static TicketSearchCriteriaBuilder builder(String organizationId) {
        return TicketSearchCriteria.hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Makes a shallow copy: each list reference is handed over as is, so adding to or removing
     * from a list on the copy changes the original too; a null argument fails on the first getter
     * call.
     */
    public static TicketSearchCriteria copyTicketSearchCriteria(TicketSearchCriteria oldTicketSearchCriteria) {
        TicketSearchCriteria newTicketSearchCriteria = new TicketSearchCriteria(oldTicketSearchCriteria.getOrganizationId());
        newTicketSearchCriteria.setTechnicalTicketIds(oldTicketSearchCriteria.getTechnicalTicketIds());
        newTicketSearchCriteria.setExternalTicketIds(oldTicketSearchCriteria.getExternalTicketIds());
        newTicketSearchCriteria.setExternalTicketLinks(oldTicketSearchCriteria.getExternalTicketLinks());
        newTicketSearchCriteria.setTicketIds(oldTicketSearchCriteria.getTicketIds());
        newTicketSearchCriteria.setTestingTemplateIds(oldTicketSearchCriteria.getTestingTemplateIds());
        newTicketSearchCriteria.setReleaseIds(oldTicketSearchCriteria.getReleaseIds());
        newTicketSearchCriteria.setLandscapeIds(oldTicketSearchCriteria.getLandscapeIds());
        newTicketSearchCriteria.setTicketStatuses(oldTicketSearchCriteria.getTicketStatuses());
        newTicketSearchCriteria.setInitReleases(oldTicketSearchCriteria.isInitReleases());
        newTicketSearchCriteria.setInitLastTestingTemplateRun(oldTicketSearchCriteria.isInitLastTestingTemplateRun());
        newTicketSearchCriteria.setInitActiveTransportsInfo(oldTicketSearchCriteria.isInitActiveTransportsInfo());
        newTicketSearchCriteria.setInitTags(oldTicketSearchCriteria.isInitTags());
        newTicketSearchCriteria.setTagIds(oldTicketSearchCriteria.getTagIds());

        return newTicketSearchCriteria;
    }

    public static TicketSearchCriteriaBuilder hiddenBuilder() {
        return new TicketSearchCriteriaBuilder();
    }

    /**
     * Prefills a new builder with every current value, passing list references rather than copies,
     * so changes built on top share those lists with this instance.
     */
    public TicketSearchCriteriaBuilder toBuilder() {
        return new TicketSearchCriteriaBuilder()
            .organizationId(this.organizationId)
            .technicalTicketIds(this.technicalTicketIds)
            .externalTicketIds(this.externalTicketIds)
            .externalTicketLinks(this.externalTicketLinks)
            .ticketIds(this.ticketIds)
            .testingTemplateIds(this.testingTemplateIds)
            .releaseIds(this.releaseIds)
            .landscapeIds(this.landscapeIds)
            .ticketStatuses(this.ticketStatuses)
            .initReleases(this.initReleases)
            .initLastTestingTemplateRun(this.initLastTestingTemplateRun)
            .initActiveTransportsInfo(this.initActiveTransportsInfo)
            .initTags(this.initTags)
            .tagIds(this.tagIds);
    }
}
