/*
 * Imports tags for one agent from a CSV request, in one Spring transaction. It finds the agent,
 * parses and groups the CSV rows into one entry per tag with the objects to tag, applies name
 * mapping rules, and then matches each object name to a stored tracked object. Preview mode stops
 * there and returns counts, not-found names and warnings. Otherwise it creates tags that don't yet
 * exist, can first detach the existing tags' links, and attaches each tag to the groups of the
 * found objects. The existence check fills ids on the shared TrackedObjectShortInfo instances in
 * place, so it must run before the counting, warning and linking steps that read them.
 */
package com.garravan.irt.changetracking.tagging;

import com.garravan.irt.changetracking.tagging.dto.AggregateRequestDataPerTagResult;
import com.garravan.irt.changetracking.tagging.dto.ParseCsvPayloadResult;
import com.garravan.irt.changetracking.tagging.dto.TagToImport;
import com.garravan.irt.changetracking.tagging.dto.TagsImportObjectNameMappingRules;
import com.garravan.irt.changetracking.tagging.dto.TagsImportRequest;
import com.garravan.irt.changetracking.tagging.dto.TagsImportResponse;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.AttachTagsToTrackedObjectGroupsRequest;
import com.garravan.irt.common.dto.request.CreateTagRequest;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.DetachTagsFromTrackedObjectGroupsRequest;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.GeneralShortInfo;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.rest.request.TrackedObjectsRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.ToString;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TagsImportService {

    private static final Logger log = LoggerFactory.getLogger(TagsImportService.class);

    private final TagsImportRequestCsvPayloadParser tagsImportRequestCsvPayloadParser;
    private final TagsImportRequestDataAggregator tagsImportRequestDataAggregator;
    private final TagsImportObjectNameMappingRulesCsvPayloadParser tagsImportObjectNameMappingRulesCsvPayloadParser;
    private final TagService tagService;
    private final TrackedObjectDao trackedObjectDao;
    private final AgentDao agentDao;

    /**
     * Spring supplies every collaborator through this constructor, and each one is kept in a final
     * field.
     */
    public TagsImportService(
        TagsImportRequestCsvPayloadParser tagsImportRequestCsvPayloadParser,
        TagsImportRequestDataAggregator tagsImportRequestDataAggregator,
        TagsImportObjectNameMappingRulesCsvPayloadParser tagsImportObjectNameMappingRulesCsvPayloadParser,
        TagService tagService,
        TrackedObjectDao trackedObjectDao,
        AgentDao agentDao
    ) {
        this.tagsImportRequestCsvPayloadParser = tagsImportRequestCsvPayloadParser;
        this.tagsImportRequestDataAggregator = tagsImportRequestDataAggregator;
        this.tagsImportObjectNameMappingRulesCsvPayloadParser = tagsImportObjectNameMappingRulesCsvPayloadParser;
        this.tagService = tagService;
        this.trackedObjectDao = trackedObjectDao;
        this.agentDao = agentDao;
    }

    /**
     * As a Spring transactional method, a runtime exception thrown anywhere in the call rolls back
     * the tags created and the links changed before it.
     */
    @Transactional
    public TagsImportResponse importTagsFromCsv(TagsImportRequest importRequest, String currentUserName) {
        log.debug("#importTagsFromCsv(TagsImportRequest importRequest, String currentUserName): {}, {}", importRequest, currentUserName);
        // This single flag goes to every DAO and tag service call below, so the whole import runs
        // with batch mode off.
        boolean batchMode = false;
        // The agent is looked up by organization, platform and agent system id, and the first
        // match is used. An empty result throws IllegalArgumentException before the CSV is even
        // parsed, so nothing is read or written.
        Agent agent = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(importRequest.getOrganizationId())
                .platforms(Collections.singletonList(importRequest.getAgentPlatform()))
                .agentSystemIds(Collections.singletonList(importRequest.getAgentSystemId())).build(),
            batchMode
        ).stream().findFirst().orElseThrow(
            () -> new IllegalArgumentException(String.format("Agent with systemId=%s and platform=%s wasn't found", importRequest.getAgentSystemId(), importRequest.getAgentPlatform()))
        );

        ParseCsvPayloadResult parseCsvPayloadResult = tagsImportRequestCsvPayloadParser.parseCsvPayload(importRequest);
        AggregateRequestDataPerTagResult aggregateRequestDataPerTagResult = tagsImportRequestDataAggregator.aggregateRequestDataPerTag(parseCsvPayloadResult, importRequest.getAgentPlatform());
        List<TagToImport> tagsToImport = aggregateRequestDataPerTagResult.getTagsToImport();

        TagsImportObjectNameMappingRules objectNameMappingRules = tagsImportObjectNameMappingRulesCsvPayloadParser.parseObjectNameMappingRules(importRequest.getObjectNameMappingRulesCsvPayload());
        // This runs before the existence check, so any names it changes in the tag list are the
        // names that get looked up.
        objectNameMappingRules.mapObjectNames(tagsToImport);

        // The names go into a TreeSet, so they come out sorted and each appears once. For example,
        // an object name missing under two tags is listed a single time.
        Set<String> notFoundObjectsNames = validateObjectExistenceAndInitializeIdentifiers(tagsToImport, agent.getId(), importRequest.getOrganizationId(), batchMode)
            .stream()
            .map(GeneralShortInfo::getName)
            .collect(Collectors.toCollection(TreeSet::new));

        // Preview returns before processImport, so no tag is created or linked. The response still
        // carries the ids and types that the existence check filled in.
        if (importRequest.isPreviewMode()) {
            return TagsImportResponse.builder()
                .previewMode(true)
                .tagsToImport(tagsToImport)
                .totalCountOfUniqueTagsInRequest(tagsToImport.size())
                .totalCountOfUniqueObjectsInRequest(calculateTotalCountOfUniqueObjectsInRequest(tagsToImport))
                .notFoundObjects(notFoundObjectsNames)
                .countOfTagsWithNotFoundObjects(calculateCountOfTagsWithNotFoundObjects(tagsToImport))
                .warnings(prepareWarningsForNotFoundObjects(tagsToImport))
                .build();
        }
        // The import itself only changes tags and links. The not-found names, counts and warnings
        // come from the same data as in preview mode.
        TagsImportResult tagsImportResult = processImport(tagsToImport, importRequest.isOverwriteLinks(), agent.getId(), currentUserName, importRequest.getOrganizationId(), batchMode);
        return TagsImportResponse.builder()
            .importedSuccessfully(true)
            .totalCountOfUniqueTagsInRequest(tagsToImport.size())
            .totalCountOfUniqueObjectsInRequest(calculateTotalCountOfUniqueObjectsInRequest(tagsToImport))
            .countOfImportedTags(tagsImportResult.getCountOfImportedTags())
            .countOfTagsWithNotFoundObjects(calculateCountOfTagsWithNotFoundObjects(tagsToImport))
            .notFoundObjects(notFoundObjectsNames)
            .warnings(prepareWarningsForNotFoundObjects(tagsToImport))
            .errors(tagsImportResult.getErrors())
            .build();
    }

    /**
     * Sends one DAO query per object type, covering every object of that type across all tags, for
     * the agent's latest objects only. Each found object gets its id, group id and stored type
     * filled in. The method returns the objects whose names matched nothing.
     */
    private Set<TrackedObjectShortInfo> validateObjectExistenceAndInitializeIdentifiers(List<TagToImport> tagsToImport, String agentId, String organizationId, boolean batchMode) {
        Map<TrackedObjectType, List<TrackedObjectShortInfo>> objectsGroupedByType = tagsToImport.stream()
            .flatMap(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached().stream())
            .collect(Collectors.groupingBy(TrackedObjectShortInfo::getTrackedObjectType, HashMap::new, Collectors.toCollection(ArrayList::new)));

        Set<TrackedObjectShortInfo> notFoundObjects = new HashSet<>();
        objectsGroupedByType.forEach((objectType, objectsToCheck) -> {

            List<TrackedObjectType> objectTypesCriteria = Collections.singletonList(objectType);
            // ICO names are also looked up among sender and receiver agreements
            if (objectType.equals(TrackedObjectType.ICO)) {
                objectTypesCriteria = Arrays.asList(TrackedObjectType.ICO, TrackedObjectType.SENDER_AGREEMENT, TrackedObjectType.RECEIVER_AGREEMENT);
            }
            // Each name maps to one found object; if two returned objects share a name, for example
            // an ICO and an agreement with the same name, the one of the requested type is kept,
            // otherwise the first one.
            Map<String, TrackedObject> foundObjectsPerNameMap = trackedObjectDao.searchByCriteria(
                    TrackedObjectSearchCriteria.builder(organizationId)
                        .agentId(agentId)
                        .objectTypes(objectTypesCriteria)
                        .objectNames(objectsToCheck.stream().map(GeneralShortInfo::getName).distinct().collect(Collectors.toList()))
                        .isLastObjects(true)
                        .build(),
                    batchMode
                ).stream()
                .collect(Collectors.toMap(TrackedObject::getName, Function.identity(),
                    (first, second) -> first.getObjectType() != objectType && second.getObjectType() == objectType ? second : first));

            // The type is overwritten with the stored one. So an object listed as ICO whose name
            // only matches a SENDER_AGREEMENT becomes SENDER_AGREEMENT. Objects with no match keep
            // their id unset, and the warnings later find them by their null id.
            objectsToCheck.forEach(objectToCheck -> {
                if (foundObjectsPerNameMap.containsKey(objectToCheck.getName())) {
                    TrackedObject foundObject = foundObjectsPerNameMap.get(objectToCheck.getName());
                    objectToCheck.setId(foundObject.getId());
                    objectToCheck.setGroupId(foundObject.getGroupId());
                    objectToCheck.setTrackedObjectType(foundObject.getObjectType());
                } else {
                    notFoundObjects.add(objectToCheck);
                }
            });
        });
        // This runs only after every type's lookup has filled in the objects it found, so each
        // tag's not-found count sees the final state.
        tagsToImport.forEach(TagToImport::calculateCountOfNotFoundObjects);
        return notFoundObjects;
    }

    /**
     * Reuses existing tags that have a requested name and creates the rest. It then attaches each
     * tag to its objects' groups and counts one import per tag in the request.
     */
    private TagsImportResult processImport(List<TagToImport> tagsToImport, boolean overwriteLinks, String agentId, String currentUserName, String organizationId, boolean batchMode) {
        TagsImportResult tagsImportResult = new TagsImportResult();

        // All of the organization's tags are loaded and then narrowed by name in memory, instead
        // of being queried name by name.
        List<Tag> existentTags = tagService.selectAllTags(organizationId);

        Set<String> tagNamesInImportRequest = tagsToImport.stream()
            .map(TagToImport::getTagName)
            .collect(Collectors.toSet());
        List<Tag> existentTagsThatIncludedToImportRequest = existentTags.stream()
            .filter(existentTag -> tagNamesInImportRequest.contains(existentTag.getName()))
            .collect(Collectors.toList());

        log.debug("{} existent tags are included to the import request", existentTagsThatIncludedToImportRequest.size());

        List<String> existentTagIdsThatIncludedToImportRequest = existentTagsThatIncludedToImportRequest.stream()
            .map(AbstractEntity::getId)
            .collect(Collectors.toList());

        // When overwriting, only tags that existed before this import are detached for this agent,
        // because newly created tags have no links yet. The search asks for 1000 objects per page.
        if (overwriteLinks) {
            tagService.detachTagsFromTrackedObjectGroups(
                DetachTagsFromTrackedObjectGroupsRequest.builder()
                    .tagIds(existentTagIdsThatIncludedToImportRequest)
                    .cttObjectSearchRequest(
                        CttObjectSearchRequest.builder()
                            .trackedObjectsRequest(TrackedObjectsRequest.builder().tagIds(existentTagIdsThatIncludedToImportRequest).countOfObjectsOnPage(1000).build())
                            .countOfObjectsOnPage(1000)
                            .build()
                    )
                    .agentId(agentId)
                    .build(),
                organizationId,
                false,
                batchMode
            );
        }
        // Collectors.toMap throws IllegalStateException if two existing tags share a name that
        // appears in the request.
        Map<String, Tag> existentTagsThatIncludedToImportRequestMap = existentTagsThatIncludedToImportRequest.stream()
            .collect(Collectors.toMap(Tag::getName, Function.identity()));
        tagsToImport.forEach(tagToImport -> {
            Tag tag;
            // A name with no existing tag gets a new tag with the description "Imported tag",
            // created under the current user.
            if (!existentTagsThatIncludedToImportRequestMap.containsKey(tagToImport.getTagName())) {
                tag = tagService.createTag(
                    CreateTagRequest.builder()
                        .name(tagToImport.getTagName())
                        .description("Imported tag")
                        .build(),
                    currentUserName,
                    organizationId,
                    batchMode
                );
            } else {
                tag = existentTagsThatIncludedToImportRequestMap.get(tagToImport.getTagName());
            }

            // Objects left without a group id by the existence check are dropped here. Duplicates
            // are kept, so two objects in the same group pass that group id twice.
            List<String> groupIdsToLink = tagToImport.getObjectsWhereTagShouldBeAttached().stream()
                .map(TrackedObjectShortInfo::getGroupId)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
            // The attach call is made once per tag, even when no group ids remain to link.
            tagService.attachTagsToTrackedObjectGroups(
                AttachTagsToTrackedObjectGroupsRequest.builder()
                    .tagIds(Collections.singletonList(tag.getId()))
                    .trackedObjectGroupIds(groupIdsToLink)
                    .build(),
                organizationId,
                true,
                batchMode
            );
            // The count goes up for every tag processed, including tags whose list of groups to
            // link was empty.
            tagsImportResult.incCountOfImportedTags();
        });

        return tagsImportResult;
    }

    /**
     * Objects are deduplicated with TrackedObjectShortInfo.equals, so the same object listed under
     * two tags is counted once.
     */
    private long calculateTotalCountOfUniqueObjectsInRequest(List<TagToImport> tagsToImport) {
        return tagsToImport.stream()
            .flatMap(tagToImport -> tagToImport.getObjectsWhereTagShouldBeAttached().stream())
            .distinct()
            .count();
    }

    /**
     * A tag counts once here, however many of its objects were not found.
     */
    private long calculateCountOfTagsWithNotFoundObjects(List<TagToImport> tagsToImport) {
        return tagsToImport.stream()
            .filter(tagToImport -> tagToImport.getCountOfNotFoundObjects() > 0)
            .count();
    }

    /**
     * Builds one line per tag with missing objects, listing the objects whose id is still null.
     * For example, a tag "tagA" with 2 of 5 objects missing, X and Y, gives "tagA: 2 of 5 objects
     * are not found: [X, Y]".
     */
    private List<String> prepareWarningsForNotFoundObjects(List<TagToImport> tagsToImport) {
        return tagsToImport.stream()
            .filter(tagToImport -> tagToImport.getCountOfNotFoundObjects() > 0)
            .map(
                tagToImport -> String.format(
                    "%s: %d of %d objects are not found: %s",
                    tagToImport.getTagName(),
                    tagToImport.getCountOfNotFoundObjects(),
                    tagToImport.getTotalCountOfObjectsWhereTagShouldBeAttached(),
                    tagToImport.getObjectsWhereTagShouldBeAttached().stream().filter(object -> object.getId() == null).map(GeneralShortInfo::getName).collect(Collectors.toList())
                )
            )
            .collect(Collectors.toList());
    }


    /**
     * A mutable tally for one processImport call. Lombok generates the count getter and toString,
     * while the hand-written getErrors takes the place of Lombok's getter for errors.
     */
    @Getter
    @ToString
    private static class TagsImportResult {
        private int countOfImportedTags;
        private List<String> errors;

        public void incCountOfImportedTags() {
            this.countOfImportedTags ++;
        }

        /**
         * Creates the list on first access, so callers never receive null.
         */
        public List<String> getErrors() {
            if (errors == null) {
                this.errors = new ArrayList<>();
            }
            return errors;
        }
    }

}
