/*
 * Persistence interface for Tag rows, the link table joining tags to tracked object groups, and
 * naming-convention projections per agent. Link rows are read or removed by tag ids, by group ids,
 * or by both lists together, and are added one pair at a time. Every write returns void, so
 * callers cannot see how many rows changed.
 */
package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;

import java.util.List;
import java.util.Set;

public interface TagMapper {

    Tag selectByIdAndOrganizationId(String tagId, String organizationId);

    List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria);

    /**
     * The Set of TrackedObjectType is handed to the statement as a collection, and its enum
     * elements bind by name through the default EnumTypeHandler.
     */
    List<NamingConventionRuleTagWithObjectsCount> getTagToObjectCountByAgentAndObjectTypes(String agentId, Set<TrackedObjectType> trackedObjectTypes);

    /**
     * Names arrive as a Set, so duplicates are gone before the query runs.
     */
    List<Tag> selectByNamesAndOrganizationId(Set<String> names, String organizationId);

    List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId, String organizationId);

    /**
     * Both id lists are unannotated and bind as param1 and param2, or by their own names when
     * compiled parameter names are kept.
     */
    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> trackedObjectGroupIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds);

    List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(String agentId);

    List<TrackedObjectShortInfoWithTagNames> getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(String agentId, Set<TrackedObjectType> trackedObjectTypes);

    void insert(Tag tag);

    void update(Tag tag);

    void updateTechnicalTagScopeIfNotDefined(String tagId, TagScope tagScope);

    void deleteByIds(List<String> tagIds);

    void insertTagToTrackedObjectGroupLink(String tagId, String trackedObjectGroupId);

    /**
     * Takes the same two-list parameters as selectTagToTrackedObjectGroupLinks, bound the same
     * way.
     */
    void deleteTagToTrackedObjectGroupLinks(List<String> tagIds, List<String> trackedObjectGroupIds);

    void deleteTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds);

    void deleteTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds);
}
