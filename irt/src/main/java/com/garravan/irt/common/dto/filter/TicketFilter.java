/*
 * Carries paging, sorting and criteria for listing tickets, plus isInit flags a caller can set.
 * Instances come from the organization-id constructor or from the Lombok builder generated on the
 * full constructor, reached through builder(organizationId) or toBuilder. wrapParams rewrites all
 * String criteria except releaseId with the inherited like-statement helper.
 * addDefaultSortsIfNecessary appends a CREATION_DATE DESC sort when none was requested.
 */
package com.garravan.irt.common.dto.filter;

import com.garravan.commons.Utils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Slf4j
@Getter
@Setter
@ToString(callSuper = true)
public class TicketFilter extends AbstractFilter {

    private static final List<String> POSSIBLE_COLUMN_NAMES = Arrays.asList(
        "CREATION_DATE",
        "TECHNICAL_TICKET_ID",
        "NAME",
        "RELEASE_TITLE",
        "TICKET_TYPE",
        "LANDSCAPE_NAME",
        "STATUS",
        "LAST_RESULT",
        "EXTERNAL_TICKET_ID",
        "EXTERNAL_TICKET_LINK"
    );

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
     * These false initializers apply only to the organization-id constructor. The builder path
     * sets the flags from its own values, which also default to false when not given.
     */
    private boolean isInitTags = false;

    private boolean isInitReleases = false;

    private boolean isInitLastTestingTemplateRun = false;

    private boolean isInitActiveTransportsInfo = false;

    public TicketFilter(String organizationId) {
        super(organizationId);
    }


    /**
     * releaseId and selectedTagIds are left untouched and keep their exact values, while the nine
     * other text criteria are rewritten by the like-statement helper.
     */
    public void wrapParams() {
        technicalTicketId = wrapParamForLikeStatementWithIgnoringNull(technicalTicketId);
        title = wrapParamForLikeStatementWithIgnoringNull(title);
        releaseTitle = wrapParamForLikeStatementWithIgnoringNull(releaseTitle);
        type = wrapParamForLikeStatementWithIgnoringNull(type);
        mainLandscapeName = wrapParamForLikeStatementWithIgnoringNull(mainLandscapeName);
        status = wrapParamForLikeStatementWithIgnoringNull(status);
        lastTestingResult = wrapParamForLikeStatementWithIgnoringNull(lastTestingResult);
        externalTicketId = wrapParamForLikeStatementWithIgnoringNull(externalTicketId);
        externalTicketLink = wrapParamForLikeStatementWithIgnoringNull(externalTicketLink);
    }

    public List<String> getPossibleColumnNames() {
        return POSSIBLE_COLUMN_NAMES;
    }

    /**
     * Any sort already present suppresses the default; otherwise one CREATION_DATE DESC entry is
     * appended, so sortEntities must allow add.
     */
    public void addDefaultSortsIfNecessary() {
        Map<String, SortEntity> sortEntityMap = Utils.buildIdToObjectMap(sortEntities, SortEntity::getColumnName);
        if (sortEntityMap.isEmpty()) {
            sortEntities.add(new SortEntity("CREATION_DATE", SortEntity.SortDirection.DESC));
        }
    }

    /**
     * Renaming the generated entry point to hiddenBuilder leaves the name builder free for the
     * method below, which starts every builder with an organization id. The generated
     * TicketFilterBuilder's build method calls this constructor.
     */
    @Builder(builderMethodName = "hiddenBuilder")
    public TicketFilter(String organizationId,
                        List<SortEntity> sortEntities,
                        int countOfObjectsOnPage,
                        int countOfSkippedObjects,
                        String technicalTicketId,
                        String title,
                        String releaseTitle,
                        String releaseId,
                        String type,
                        String mainLandscapeName,
                        String status,
                        String lastTestingResult,
                        String externalTicketId,
                        String externalTicketLink,
                        List<String> selectedTagIds,
                        boolean isInitTags,
                        boolean isInitReleases,
                        boolean isInitLastTestingTemplateRun,
                        boolean isInitActiveTransportsInfo) {
        // Only the four paging and sorting values go to the parent; all ticket criteria and flags
        // are stored in this class.
        super(organizationId, sortEntities, countOfObjectsOnPage, countOfSkippedObjects);
        this.technicalTicketId = technicalTicketId;
        this.title = title;
        this.releaseTitle = releaseTitle;
        this.releaseId = releaseId;
        this.type = type;
        this.mainLandscapeName = mainLandscapeName;
        this.status = status;
        this.lastTestingResult = lastTestingResult;
        this.selectedTagIds = selectedTagIds;
        this.isInitTags = isInitTags;
        this.isInitReleases = isInitReleases;
        this.isInitLastTestingTemplateRun = isInitLastTestingTemplateRun;
        this.isInitActiveTransportsInfo = isInitActiveTransportsInfo;
        this.externalTicketId = externalTicketId;
        this.externalTicketLink = externalTicketLink;
    }

    /**
     * Equivalent to hiddenBuilder with organizationId already filled. Other values keep the
     * builder defaults (null, 0 or false) unless set.
     */
    public static TicketFilterBuilder builder(String organizationId) {
        return hiddenBuilder().organizationId(organizationId);
    }

    /**
     * Copies every constructor argument from this instance into a fresh builder. sortEntities and
     * selectedTagIds are handed over as the same list references, so a filter built from it shares
     * those lists with this one.
     */
    public TicketFilterBuilder toBuilder() {
        return new TicketFilterBuilder()
            .organizationId(organizationId)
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
            .isInitActiveTransportsInfo(isInitActiveTransportsInfo);
    }
}
