/*
 * Data access for tags and for the links between tags and tracked object groups, built on a
 * TagMapper and a MyBatis session factory. Every public method passes its batchMode flag to the
 * inherited getMapperWithCurrentContext and calls the mapper it gets back, so each call decides
 * whether the regular or the batch mapper runs. Methods that take id lists total the list sizes
 * and compare the total with the inherited MAX_NUMBER_OF_PARAMS. When the total is over the limit,
 * one list is split through performPartialOperation, with one mapper call per piece and the
 * results appended into one list. Single-list methods hand the list and a mapper method reference
 * to the inherited applyMethodWithStringCollectionArgument helpers.
 */
package com.garravan.irt.dao.daowrapper;

import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.TrackedObjectShortInfoWithTagNames;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.TagMapper;
import com.garravan.irt.dao.config.DaoComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@DaoComponent
public class TagDao extends AbstractDao<TagMapper> {

    /**
     * Receives the default mapper and the one qualified as batchTagMapper, and passes both to
     * AbstractDao with the session factory; getMapperWithCurrentContext later picks one of them
     * per call from the batchMode argument.
     */
    public TagDao(TagMapper tagMapper,
                  @Qualifier("batchTagMapper") TagMapper batchTagMapper,
                  SqlSessionFactory sqlSessionFactory) {
        super(tagMapper, batchTagMapper, sqlSessionFactory);
    }

    public Tag selectByIdAndOrganizationId(String id,
                                           String organizationId,
                                           boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).selectByIdAndOrganizationId(id, organizationId);
    }

    public List<Tag> searchByCriteria(TagSearchCriteria tagSearchCriteria,
                                      boolean batchMode) {
        // Only the tag id list counts toward the limit, so no other list in the criteria can cause
        // splitting.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(tagSearchCriteria);
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).searchByCriteria(tagSearchCriteria);
        } else {
            List<Tag> tags = new ArrayList<>();
            // One copy is reused for every piece. Only its tag ids are replaced before each query,
            // so all other filters stay the same across the pieces.
            TagSearchCriteria partialTagSearchCriteria = TagSearchCriteria.copyTagSearchCriteria(tagSearchCriteria);
            // Each piece of the tag id list is queried on its own and the results are appended in
            // piece order. There is no merging or re-sorting, so any ordering the mapper query
            // applies holds only within a piece.
            performPartialOperation(
                numberOfElementsInAllLists,
                tagSearchCriteria.getTagIds(),
                sublist -> {
                    // The copy is changed in place before each query. The lambda calls the mapper
                    // synchronously, so each query sees the tag ids set just before it.
                    partialTagSearchCriteria.setTagIds(sublist);
                    tags.addAll(getMapperWithCurrentContext(batchMode).searchByCriteria(partialTagSearchCriteria));
                }
            );
            return tags;
        }
    }

    public void insert(Tag tag,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).insert(tag);
    }

    public void update(Tag tag,
                       boolean batchMode) {
        getMapperWithCurrentContext(batchMode).update(tag);
    }

    public void updateTechnicalTagScopeIfNotDefined(String tagId,
                                                    TagScope technicalTagScope,
                                                    boolean batchMode) {
        getMapperWithCurrentContext(batchMode).updateTechnicalTagScopeIfNotDefined(tagId, technicalTagScope);
    }

    public void deleteByIds(List<String> tagIds,
                            boolean batchMode) {
        // This is a bound method reference, so getMapperWithCurrentContext(batchMode) is evaluated
        // once, right here. Every call the helper makes then goes to that one mapper.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            tagIds,
            getMapperWithCurrentContext(batchMode)::deleteByIds
        );
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinks(List<String> tagIds,
                                                                                List<String> trackedObjectGroupIds,
                                                                                boolean batchMode) {
        // Both lists count toward the limit, and CollectionUtils.size counts a null list as 0. For
        // example, 3 tag ids and 2 group ids give a total of 5.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(tagIds, trackedObjectGroupIds);
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            return getMapperWithCurrentContext(batchMode).selectTagToTrackedObjectGroupLinks(
                tagIds,
                trackedObjectGroupIds
            );
        } else {
            List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks = new ArrayList<>();
            // Only one list is split. If the tag ids alone exceed the limit, they are split and
            // the full group id list goes with every piece. Otherwise the group ids are split and
            // the full tag id list is sent each time. For example, a short tag list with a long
            // group list is handled by splitting the groups.
            if (CollectionUtils.size(tagIds) > MAX_NUMBER_OF_PARAMS) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    tagIds,
                    sublist -> tagToTrackedObjectGroupLinks.addAll(
                        getMapperWithCurrentContext(batchMode).selectTagToTrackedObjectGroupLinks(
                            sublist,
                            trackedObjectGroupIds
                        )
                    )
                );
            } else {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectGroupIds,
                    sublist -> tagToTrackedObjectGroupLinks.addAll(
                        getMapperWithCurrentContext(batchMode).selectTagToTrackedObjectGroupLinks(
                            tagIds,
                            sublist
                        )
                    )
                );
            }
            return tagToTrackedObjectGroupLinks;
        }
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds,
                                                                                          boolean batchMode) {
        // As with the other bound method references, the mapper is chosen once here, before the
        // helper runs.
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            trackedObjectGroupIds,
            getMapperWithCurrentContext(batchMode)::selectTagToTrackedObjectGroupLinksByGroupIds
        );
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds,
                                                                                        boolean batchMode) {
        return applyMethodWithStringCollectionArgumentAndThatReturnList(
            tagIds,
            getMapperWithCurrentContext(batchMode)::selectTagToTrackedObjectGroupLinksByTagIds
        );
    }

    public List<TagToTrackedObjectGroupLink> selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(String organizationId,
                                                                                                                                      boolean batchMode) {
        // The query takes a single organization id, so no splitting applies.
        return getMapperWithCurrentContext(batchMode)
            .selectTagToTrackedObjectGroupLinksForTaggingRulesAndInitTagNameAndTrackedObjectShortInfo(
                organizationId
            );
    }

    public List<NamingConventionRuleTagWithObjectsCount> getTagToObjectCountByAgentAndObjectTypes(String agentId,
                                                                                                  Set<TrackedObjectType> objectTypes,
                                                                                                  boolean batchMode) {
        // The object type set goes to the mapper in one call, whatever its size.
        return getMapperWithCurrentContext(batchMode).getTagToObjectCountByAgentAndObjectTypes(agentId, objectTypes);
    }

    public List<TrackedObjectShortInfoWithTagNames> getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(String agentId,
                                                                                                                  Set<TrackedObjectType> trackedObjectTypes,
                                                                                                                  boolean batchMode) {
        return getMapperWithCurrentContext(batchMode).getTrackedObjectsLinkedWithMoreThanOneNamingConventionRuleTag(
            agentId,
            trackedObjectTypes
        );
    }

    public void insertTagToTrackedObjectGroupLink(String tagId,
                                                  String trackedObjectGroupId,
                                                  boolean batchMode) {
        // Adds exactly one link per call; insertions of many links must be repeated by the caller.
        getMapperWithCurrentContext(batchMode).insertTagToTrackedObjectGroupLink(tagId, trackedObjectGroupId);
    }

    public void deleteTagToTrackedObjectGroupLinks(List<String> tagIds,
                                                   List<String> trackedObjectGroupIds,
                                                   boolean batchMode) {
        // Uses the same size rule as selectTagToTrackedObjectGroupLinks. Each piece becomes a
        // separate delete call, and the list that is not split is sent whole every time.
        int numberOfElementsInAllLists = getNumberOfElementsInAllLists(tagIds, trackedObjectGroupIds);
        if (numberOfElementsInAllLists <= MAX_NUMBER_OF_PARAMS) {
            getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinks(tagIds, trackedObjectGroupIds);
        } else {
            // The choice between the two lists mirrors the select method: tag ids are split only
            // when they alone exceed the limit.
            if (CollectionUtils.size(tagIds) > MAX_NUMBER_OF_PARAMS) {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    tagIds,
                    sublist -> getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinks(
                        sublist,
                        trackedObjectGroupIds
                    )
                );
            } else {
                performPartialOperation(
                    numberOfElementsInAllLists,
                    trackedObjectGroupIds,
                    sublist -> getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinks(
                        tagIds,
                        sublist
                    )
                );
            }
        }
    }

    /**
     * Deletes the one link of a tag to a tracked object group.
     */
    public void deleteByCompositeKey(String tagId,
                                     String trackedObjectGroupId,
                                     boolean batchMode) {
        // Reuses the list-based delete with one-element lists. List.of throws NullPointerException
        // for a null element, so both ids must be non-null here.
        getMapperWithCurrentContext(batchMode).deleteTagToTrackedObjectGroupLinks(List.of(tagId), List.of(trackedObjectGroupId));
    }

    public void deleteTagToTrackedObjectGroupLinksByGroupIds(List<String> trackedObjectGroupIds,
                                                             boolean batchMode) {
        // The mapper is bound before the helper runs, the same way as in deleteByIds.
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            trackedObjectGroupIds,
            getMapperWithCurrentContext(batchMode)::deleteTagToTrackedObjectGroupLinksByGroupIds
        );
    }

    public void deleteTagToTrackedObjectGroupLinksByTagIds(List<String> tagIds,
                                                           boolean batchMode) {
        applyMethodWithStringCollectionArgumentAndThatReturnVoid(
            tagIds,
            getMapperWithCurrentContext(batchMode)::deleteTagToTrackedObjectGroupLinksByTagIds
        );
    }

    /**
     * The criteria's tag id list is the only list counted; a null list counts as 0.
     */
    private int getNumberOfElementsInAllLists(TagSearchCriteria tagSearchCriteria) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(tagSearchCriteria.getTagIds());
        return numberOfElementsInAllLists;
    }

    /**
     * Sums both sizes with no upper bound check, so the caller compares the result with
     * MAX_NUMBER_OF_PARAMS.
     */
    private int getNumberOfElementsInAllLists(List<String> tagIds,
                                              List<String> trackedObjectGroupIds) {
        int numberOfElementsInAllLists = 0;
        numberOfElementsInAllLists += CollectionUtils.size(tagIds);
        numberOfElementsInAllLists += CollectionUtils.size(trackedObjectGroupIds);
        return numberOfElementsInAllLists;
    }

    public List<Tag> selectByNamesAndOrganizationId(Set<String> names,
                                                    String organizationId,
                                                    boolean batchMode) {
        // The names set goes to the mapper in one call with no splitting, whatever its size.
        return getMapperWithCurrentContext(batchMode).selectByNamesAndOrganizationId(names, organizationId);
    }

    public List<Tag> selectTagsByTrackedObjectGroupIdAndOrganizationId(String trackedObjectGroupId,
                                                                       String organizationId,
                                                                       boolean batchMode) {
        // Lookup by one group id and one organization id, so no list handling is needed.
        return getMapperWithCurrentContext(batchMode).selectTagsByTrackedObjectGroupIdAndOrganizationId(trackedObjectGroupId, organizationId);
    }
}
