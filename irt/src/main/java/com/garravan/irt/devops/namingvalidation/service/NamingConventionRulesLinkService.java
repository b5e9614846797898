/*
 * Turns parsed naming-rule CSV rows into stored tags and then applies those tags to an agent's
 * tracked objects. createNamingConventionRulesWithTags runs first. It creates one technical tag
 * per distinct rule name, links each tag to the agent, writes the tag id back onto the rows and
 * stores the raw CSV. tagTrackedObjects then takes those tagged rows, loads the agent's latest
 * tracked objects of the rule types, groups the rows per object type and tag, and hands both to
 * NamingConventionRulesTaggingProcessor. Its result is written back as tag-to-group links, with
 * objects no rule matched linked to a per-agent fallback tag, and summarized as per-tag object
 * counts.
 */
package com.garravan.irt.devops.namingvalidation.service;

import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.tag.TagScope;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRuleTagWithObjectsCount;
import com.garravan.irt.common.model.devops.namingvalidation.NamingConventionRules;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentToNamingConventionRuleTagDao;
import com.garravan.irt.dao.daowrapper.NamingConventionRulesDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRuleCsvRow;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesCsvRowsGroupedByTag;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesCsvRowsWithCsvFile;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesTaggingAsyncResult;
import com.garravan.irt.devops.namingvalidation.domain.NamingConventionRulesTaggingProcessor;
import com.garravan.irt.devops.namingvalidation.dto.NamingConventionRulesResponse;
import com.garravan.irt.devops.namingvalidation.exception.NamingConventionRulesException;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Keeps no per-call state in fields: every method works only on its arguments and the four
 * injected DAOs, and passes batchMode through unchanged to each DAO call.
 */
@Service
public class NamingConventionRulesLinkService {

    private static final Logger log = LoggerFactory.getLogger(NamingConventionRulesLinkService.class);

    private final TagDao tagDao;
    private final AgentToNamingConventionRuleTagDao agentToNamingConventionRuleTagDao;
    private final TrackedObjectDao trackedObjectDao;
    private final NamingConventionRulesDao namingConventionRulesDao;

    /**
     * @return NamingConventionRuleCsvRows with set tagIds for every each individual row accordingly
     */
    public List<NamingConventionRuleCsvRow> createNamingConventionRulesWithTags(String organizationId,
                                                                                String agentId,
                                                                                NamingConventionRulesCsvRowsWithCsvFile namingConventionRulesCsvRowsWithCsvFile,
                                                                                boolean batchMode) {
        log.debug("start persistTags  --");

        List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows =
            namingConventionRulesCsvRowsWithCsvFile.getNamingConventionRulesCsvRows();

        // Rows are grouped by rule name, so each distinct name gets exactly one tag. For example,
        // rows named A, A and B give two tags: the two A rows share the first tag's id and the B
        // row gets the second's. groupingBy rejects a null name with a NullPointerException.
        Map<String, List<NamingConventionRuleCsvRow>> tagNameToNamingConventionRulesCsvRows =
            namingConventionRulesCsvRows.stream().collect(Collectors.groupingBy(NamingConventionRuleCsvRow::getName));

        tagNameToNamingConventionRulesCsvRows.forEach((tagName, innerNamingConventionRulesCsvRows) -> {

            // Each tag is marked technical, created by SYSTEM and scoped to NAMING_VALIDATION_RULE
            // within the organization. The builder sets no id, so the id read below is whatever
            // tagDao.insert leaves on the object.
            Tag tag = Tag.builder().name(tagName).creationDate(new Date()).createdBy("SYSTEM").technical(true).tagScope(
                TagScope.NAMING_VALIDATION_RULE).organizationId(organizationId).build();

            // The tag must be inserted before the agent link and the row updates, because both
            // read tag.getId().
            tagDao.insert(tag, batchMode);
            agentToNamingConventionRuleTagDao.insert(tag.getId(), agentId, batchMode);

            // Rows are updated in place, so the returned list is the one
            // getNamingConventionRulesCsvRows() gave, now carrying tag ids. tagTrackedObjects and
            // createNamingConventionRulesCsvRowsReducerPerTrackedObjectType depend on these ids.
            innerNamingConventionRulesCsvRows.stream().filter(Objects::nonNull).forEach(namingConventionRuleCsvRow -> namingConventionRuleCsvRow
                .setTagId(tag.getId()));
        });

        // The full CSV text is saved once per call for the agent, after all tags exist; this is
        // getNamingConventionRulesCsvToStore, not the parsed rows.
        // NamingConventionRulesRetrieverService later reads it back by agent id.
        persistNamingConventionRules(agentId, namingConventionRulesCsvRowsWithCsvFile.getNamingConventionRulesCsvToStore(), batchMode);

        log.debug("end persistTags  --");

        return namingConventionRulesCsvRows;
    }


    /**
     * Builds a NamingConventionRules record from only the agent id and the raw CSV string and
     * inserts it.
     */
    private void persistNamingConventionRules(String agentId, String namingConventionRulesCsvRowsToStore, boolean batchMode) {
        NamingConventionRules namingConventionRules = NamingConventionRules.builder().agentId(agentId).rulesCsv(
            namingConventionRulesCsvRowsToStore).build();
        namingConventionRulesDao.insert(namingConventionRules, batchMode);
    }

    /**
     * Expects rows that already carry tag ids from createNamingConventionRulesWithTags. It loads
     * the matching tracked objects, builds the per-type rule lookup, runs the tagging processor
     * (which may throw ExecutionException or InterruptedException) and persists the tag-to-group
     * links. It then links unmatched objects to the fallback tag and reports object counts per
     * tag.
     */
    public NamingConventionRulesResponse tagTrackedObjects(List<NamingConventionRuleCsvRow> namingConventionRulesCsvRowsLinkedWithTags,
                                                           Set<TrackedObjectType> supportedObjectTypesByAgent,
                                                           String organizationId,
                                                           Agent agent,
                                                           boolean batchMode) throws ExecutionException, InterruptedException {

        List<TrackedObject> trackedObjects = getTrackedObjects(namingConventionRulesCsvRowsLinkedWithTags, organizationId, agent.getId(), batchMode);

        // Only object types the agent supports get an entry. Rows whose type the agent does not
        // support are left out of this lookup, though objects of that type are still loaded above.
        Map<TrackedObjectType, NamingConventionRulesCsvRowsGroupedByTag> namingConventionRulesCsvRowsReducer =
            createNamingConventionRulesCsvRowsReducerPerTrackedObjectType(supportedObjectTypesByAgent, namingConventionRulesCsvRowsLinkedWithTags);

        NamingConventionRulesTaggingProcessor namingConventionRulesTaggingProcessor =
            new NamingConventionRulesTaggingProcessor(trackedObjects, namingConventionRulesCsvRowsReducer);

        NamingConventionRulesTaggingAsyncResult namingConventionRulesTaggingAsyncResult = namingConventionRulesTaggingProcessor.executeTrackedObjectsTaggingTasks();
        // Each group id maps to a collection of tag ids, and every group-and-tag pair becomes its
        // own link insert.
        namingConventionRulesTaggingAsyncResult.getGroupIdToNamingConventionRuleTagId().forEach((groupId, tagIds) -> {
            tagIds.forEach(tagId -> tagDao.insertTagToTrackedObjectGroupLink(tagId, groupId, batchMode));
        });

        // The fallback tag name is the agent's system id plus ':no-naming-validation', so system
        // id abc gives 'abc:no-naming-validation'. NamingConventionRulesRetrieverService builds
        // the same name to find this tag again.
        String nameOfUnMatchedObjectsTag = agent.getSystemId() + ":no-naming-validation";
        NamingConventionRuleTagWithObjectsCount namingConventionRuleTagWithUnTaggedObjectsCount =
            NamingConventionRuleTagWithObjectsCount.builder()
                .tagName(nameOfUnMatchedObjectsTag)
                .build();

        // The fallback tag is created and linked only when at least one object was left untagged,
        // so a run where every object got a tag creates no fallback tag.
        if (!namingConventionRulesTaggingAsyncResult.getUntaggedTrackedObjects().isEmpty()) {
            linkUntaggedObjectsWithNoMatchingTag(namingConventionRulesTaggingAsyncResult, namingConventionRuleTagWithUnTaggedObjectsCount,
                nameOfUnMatchedObjectsTag, organizationId, agent.getId(), batchMode);
        }

        // Counts come from the processor's tag-name-to-objects map, one entry per tag name it
        // reports. For example, a tag name mapped to three short infos yields objectsCount 3.
        List<NamingConventionRuleTagWithObjectsCount> namingConventionRuleTagsWithTaggedObjectsCount =
            namingConventionRulesTaggingAsyncResult.getTagNameToTrackedObjectsShortInfos().entrySet().stream().map(tagNameToTrackedObjectShortInfoEntry -> NamingConventionRuleTagWithObjectsCount.builder()
                .tagName(tagNameToTrackedObjectShortInfoEntry.getKey())
                .objectsCount(tagNameToTrackedObjectShortInfoEntry.getValue().size())
                .build()).collect(Collectors.toList());

        // the count is only set when untagged objects were linked to the fallback tag
        if (Optional.ofNullable(namingConventionRuleTagWithUnTaggedObjectsCount.getObjectsCount()).isPresent()) {
            // The fallback entry is appended after all rule-tag entries, so it is always last in
            // the list.
            namingConventionRuleTagsWithTaggedObjectsCount.add(namingConventionRuleTagWithUnTaggedObjectsCount);
        }

        // Untagged objects and the multiple-tags warning are passed through from the processor
        // result unchanged.
        return NamingConventionRulesResponse.builder()
            .namingConventionRuleTagsWithObjectsCount(namingConventionRuleTagsWithTaggedObjectsCount)
            .untaggedTrackedObjects(namingConventionRulesTaggingAsyncResult.getUntaggedTrackedObjects())
            .nonBlockingValidationWarningRelatedToMultipleTagsPerObject(namingConventionRulesTaggingAsyncResult.getNonBlockingValidationWarningRelatedToMultipleTagsPerObject())
            .build();
    }

    /**
     * Creates the fallback tag with the same technical, SYSTEM and NAMING_VALIDATION_RULE settings
     * as the rule tags and links it to the agent. It then links the tag to the group id of every
     * untagged object and records the untagged count on the passed holder, which the caller reads
     * afterwards.
     */
    private void linkUntaggedObjectsWithNoMatchingTag(NamingConventionRulesTaggingAsyncResult namingConventionRulesTaggingAsyncResult,
                                                      NamingConventionRuleTagWithObjectsCount namingConventionRuleTagWithUnTaggedObjectsCount,
                                                      String nameOfUnMatchedObjectsTag,
                                                      String organizationId,
                                                      String agentId,
                                                      boolean batchMode) {
        Tag tagForUnMatchedObjects = Tag.builder()
            .name(nameOfUnMatchedObjectsTag)
            .creationDate(new Date())
            .createdBy("SYSTEM")
            .technical(true)
            .tagScope(TagScope.NAMING_VALIDATION_RULE)
            .organizationId(organizationId)
            .build();

        // The tag is inserted first because both the agent link and each group link use its id.
        tagDao.insert(tagForUnMatchedObjects, batchMode);
        agentToNamingConventionRuleTagDao.insert(tagForUnMatchedObjects.getId(), agentId, batchMode);

        namingConventionRulesTaggingAsyncResult.getUntaggedTrackedObjects()
            .forEach(untaggedObject -> tagDao.insertTagToTrackedObjectGroupLink(tagForUnMatchedObjects.getId(), untaggedObject.getGroupId(), batchMode));

        // The count is the number of untagged objects, not of distinct groups, so five untagged
        // objects give objectsCount 5.
        namingConventionRuleTagWithUnTaggedObjectsCount.setObjectsCount(namingConventionRulesTaggingAsyncResult.getUntaggedTrackedObjects().size());
    }


    /**
     * Builds, for each supported object type, the rows of that type grouped by tag id plus a
     * tag-id-to-name map. Types with no rows get no entry. Every row needs its tag id set, since
     * groupingBy rejects null keys. An objectType string that names no TrackedObjectType makes
     * valueOf throw IllegalArgumentException.
     */
    public Map<TrackedObjectType, NamingConventionRulesCsvRowsGroupedByTag> createNamingConventionRulesCsvRowsReducerPerTrackedObjectType(
        Set<TrackedObjectType> supportedObjectTypesByAgent,
        List<NamingConventionRuleCsvRow> namingConventionRuleCsvRows) {

        // EnumMap keeps its entries in TrackedObjectType declaration order, whatever order the
        // supported types arrive in.
        EnumMap<TrackedObjectType, NamingConventionRulesCsvRowsGroupedByTag> namingConventionRulesCsvRowsReducer =
            new EnumMap<>(TrackedObjectType.class);

        supportedObjectTypesByAgent.forEach(supportedObjectType -> {

            // The whole row list is rescanned once per supported type. A row whose type is not in
            // the supported set matches no pass and is dropped.
            List<NamingConventionRuleCsvRow> namingConventionRulesCsvRows =
                namingConventionRuleCsvRows.stream().filter(namingConventionRulesCsvRow -> TrackedObjectType.valueOf(
                    namingConventionRulesCsvRow
                        .getObjectType()).equals(supportedObjectType)).collect(Collectors.toList());

            Map<String, List<NamingConventionRuleCsvRow>> tagIdToNamingConventionRulesCsvRows =
                namingConventionRulesCsvRows.stream().collect(Collectors.groupingBy(
                    NamingConventionRuleCsvRow::getTagId));

            Map<String, String> namingConventionRuleTagIdsToTagNames =
                getNamingConventionRuleTagIdsToTagNames(tagIdToNamingConventionRulesCsvRows);

            NamingConventionRulesCsvRowsGroupedByTag innerNamingConventionRulesCsvRowsLinkedWithTagsPerObjectType =
                NamingConventionRulesCsvRowsGroupedByTag.builder().tagIdToCsvRows(
                    tagIdToNamingConventionRulesCsvRows).tagIdToTagName(namingConventionRuleTagIdsToTagNames).build();

            // The grouping is built even for an empty row list but stored only when at least one
            // row matched this type.
            if (!namingConventionRulesCsvRows.isEmpty()) {
                namingConventionRulesCsvRowsReducer.put(supportedObjectType,
                    innerNamingConventionRulesCsvRowsLinkedWithTagsPerObjectType);
            }
        });

        return namingConventionRulesCsvRowsReducer;
    }

    /**
     * Maps each tag id to the name of any one row in its group.
     * createNamingConventionRulesWithTags gives one tag per distinct name, so all rows sharing a
     * tag id share a name and the choice of row does not change the result. The filter compares
     * each row's tag id with the key it was grouped under.
     */
    private Map<String, String> getNamingConventionRuleTagIdsToTagNames(Map<String, List<NamingConventionRuleCsvRow>> tagIdToNamingConventionRulesCsvRows) {
        return tagIdToNamingConventionRulesCsvRows.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey,
            tagIdToNamingConventionRuleCsvRowEntry -> tagIdToNamingConventionRuleCsvRowEntry.getValue()
                                                           .stream()
                                                           .filter(innerTagIdToNamingConventionRuleCsvRowEntry -> innerTagIdToNamingConventionRuleCsvRowEntry
                                                               .getTagId()
                                                               .equals(tagIdToNamingConventionRuleCsvRowEntry
                                                                           .getKey()))
                                                           .findAny()
                                                           .orElseThrow(() -> new NamingConventionRulesException("No name for the tag_id :"))
                                                           .getName()));
    }

    /**
     * Loads only the latest tracked objects (isLastObjects) of this organization and agent whose
     * type appears in at least one non-null row. For example, rows of types X, X and Y produce one
     * search over the two types X and Y.
     */
    private List<TrackedObject> getTrackedObjects(List<NamingConventionRuleCsvRow> namingConventionRulesCsvRowsLinkedWithTags,
                                                  String organizationId,
                                                  String agentId,
                                                  boolean batchMode) {
        Set<TrackedObjectType> trackedObjectTypes = namingConventionRulesCsvRowsLinkedWithTags.stream()
            .filter(Objects::nonNull)
            .map(e -> TrackedObjectType.valueOf(
                e.getObjectType()))
            .collect(Collectors.toSet());

        TrackedObjectSearchCriteria trackedObjectSearchCriteria =
            TrackedObjectSearchCriteria.builder(organizationId)
                .isLastObjects(true)
                .agentId(agentId)
                .objectTypes(new ArrayList<>(trackedObjectTypes))
                .build();
        return trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
    }

    public NamingConventionRulesLinkService(
        final TagDao tagDao,
        final AgentToNamingConventionRuleTagDao agentToNamingConventionRuleTagDao,
        final TrackedObjectDao trackedObjectDao,
        final NamingConventionRulesDao namingConventionRulesDao) {
        this.tagDao = tagDao;
        this.agentToNamingConventionRuleTagDao = agentToNamingConventionRuleTagDao;
        this.trackedObjectDao = trackedObjectDao;
        this.namingConventionRulesDao = namingConventionRulesDao;
    }
}
