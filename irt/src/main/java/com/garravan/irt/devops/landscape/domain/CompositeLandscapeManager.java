/*
 * Builds the command objects for creating or updating a composite landscape, which is an ordered
 * chain of binary landscapes. Each binary landscape has a source item and a target item. Creation
 * maps each binary request to a landscape request and hands it to LandscapeManager, passing the
 * agents loaded once for the whole request. It then numbers and chains the resulting landscapes
 * and derives the cross-branch object mappings and a technical tag for each landscape's source and
 * first target item. Update loads the stored composite, validates the request and copies the
 * editable settings onto the stored landscapes; when name-mapping rules changed or a rebuild is
 * forced, reconfigureParameters regenerates the tags. Both paths edit each landscape's
 * deserialized additional data and then call serializeAdditionalData so the edits are stored.
 */
package com.garravan.irt.devops.landscape.domain;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TagSearchCriteria;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.Tag;
import com.garravan.irt.common.model.TagToTrackedObjectGroupLink;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.ObjectAcrossTheBranchOfCompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TransportDenyingRules;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRules;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TagDao;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateBinaryLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.framework.util.DomainService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;

/**
 * Holds no mutable state of its own: every field is a final collaborator set through the
 * Lombok-generated constructor, so each method works only on the request and model objects passed
 * in.
 */
@DomainService
@Slf4j
@RequiredArgsConstructor
public class CompositeLandscapeManager {

    /**
     * Read only by loadAgentsRelatedToRequest, to fetch the agents named by a creation request.
     */
    private final AgentDao agentDao;
    /**
     * Read only by removeLandscapeItemTechnicalTagsFromDenyingRules, which turns technical tag ids
     * into the tag names that transport denying rules hold.
     */
    private final TagDao tagDao;

    private final LandscapeManager landscapeManager;
    /**
     * Used only on the update path, to load the stored composite landscape that is then changed in
     * place.
     */
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeValidator compositeLandscapeValidator;
    /**
     * Supplies the object-across-the-branch lists: freshly built ones on creation and
     * reconfiguration, and stored ones on a plain update.
     */
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;

    /**
     * performs necessary preparations and validations for composite landscape creation
     */
    public CreateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForCreation(CreateCompositeLandscapeRequest createCompositeLandscapeRequest,
                                                                                           boolean batchMode
    ) {
        log.debug("#prepareAndValidateCompositeLandscapeForCreation(CreateCompositeLandscapeRequest request, boolean batchMode): {}, {}", createCompositeLandscapeRequest, batchMode);

        createCompositeLandscapeRequest.validate();

        // The batchMode flag is passed through unchanged to every validator and data access call
        // that takes it.
        compositeLandscapeValidator.requireThatCompositeLandscapeNotExists(createCompositeLandscapeRequest.getNewCompositeLandscapeId(), createCompositeLandscapeRequest.getOrganizationId(), batchMode);

        compositeLandscapeValidator.requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(createCompositeLandscapeRequest);

        compositeLandscapeValidator.requireThatTransportReviewerIsAlsoLandscapeDeveloper(createCompositeLandscapeRequest);
        compositeLandscapeValidator.requireThatTransportExecutorIsAlsoLandscapeDeveloper(createCompositeLandscapeRequest);

        //load agents from request
        Map<String, Agent> agents = loadAgentsRelatedToRequest(createCompositeLandscapeRequest, batchMode);

        //validate that landscape items are unique across all binary landscapes
        compositeLandscapeValidator.requireLandscapeItemDefinitionUniqueness(createCompositeLandscapeRequest, agents, batchMode);

        // map create request for each binary landscape to create landscape request,
        // validate each binary landscape and prepare binary landscape create commands
        List<CreateLandscapeCommand> createLandscapeCommands = prepareBinaryLandscapesForCreation(createCompositeLandscapeRequest, agents, batchMode);


        // Walks the landscapes in list order, which is the request order, and fills predecessors
        // and successors on the same Landscape objects the composite is built from next; for three
        // landscapes it returns two link requests.
        List<AddBinaryLandscapeLinkRequest> binaryLandscapeLinksToCreate = prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(
            createLandscapeCommands.stream()
                .map(CreateLandscapeCommand::getLandscapeToCreate)
                .collect(Collectors.toList())
        );

        // Built after the chaining above, so the landscapes inside the composite already carry
        // their predecessors and successors.
        CompositeLandscape compositeLandscape = CompositeLandscape.createFromLandscapes(
            createLandscapeCommands
                .stream()
                .map(CreateLandscapeCommand::getLandscapeToCreate)
                .collect(Collectors.toList())
        );

        List<Landscape> landscapes = createLandscapeCommands.stream().map(CreateLandscapeCommand::getLandscapeToCreate).collect(Collectors.toList());

        // The mappings are built from the composite's landscape items, so they must come after the
        // composite exists and before the technical tags, which group these mappings by landscape
        // item id.
        List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape =
            trackedObjectNameMappingManager.buildObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, batchMode);

        // Returns the item-id-to-new-tag map together with the links between those tags and
        // tracked object groups; both feed the command built below.
        TechnicalTagsInitializationResult technicalTagsInitializationResult = initializeTechnicalTagsForLandscapeItems(compositeLandscape, objectsAcrossTheBranchOfCompositeLandscape);

        // Sets each item's tagId from the map; the next call then adds the source item's tag name
        // to the allow-if-matches criteria of denying rules that were copied from the request
        // during mapping.
        enrichLandscapeItemsWithTechnicalTagIds(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());
        initTransportDenyingRulesForBinaryLandscapes(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());


        // The tags to create are the map's values copied into a list, in landscape order with each
        // source tag before its target tag.
        CreateCompositeLandscapeCommand createCompositeLandscapeCommand = CreateCompositeLandscapeCommand.builder()
            .compositeLandscapeToCreate(compositeLandscape)
            .objectsAcrossTheBranchOfCompositeLandscape(objectsAcrossTheBranchOfCompositeLandscape)
            .binaryLandscapeLinksToCreate(binaryLandscapeLinksToCreate)
            .technicalTagsToCreate(new ArrayList<>(technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap().values()))
            .technicalTagLinksToCreate(technicalTagsInitializationResult.getTagToTrackedObjectGroupLinks())
            .build();

        log.trace("Prepared createCompositeLandscapeCommand: {}", createCompositeLandscapeCommand);

        return createCompositeLandscapeCommand;
    }

    /**
     * performs necessary preparations and validations for existing composite landscape update
     * reconfigures parameter mapping if technical name mapping rules of underlying binary landscapes are changed
     * or reconfiguration is requested forcibly
     */
    public UpdateCompositeLandscapeCommand prepareAndValidateCompositeLandscapeForUpdate(UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest,
                                                                                         boolean batchMode) {

        log.debug("#prepareAndValidateCompositeLandscapeForUpdate(UpdateCompositeLandscapeRequest updateRequest, boolean batchMode): {}, {}", updateCompositeLandscapeRequest, batchMode);

        updateCompositeLandscapeRequest.validate();

        // This loaded model is edited in place by the steps below and is the same object the
        // command carries as the composite to update.
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            updateCompositeLandscapeRequest.getCompositeLandscapeId(),
            updateCompositeLandscapeRequest.getOrganizationId(),
            batchMode
        );

        // Should require that update request contains all landscapes of composite landscape. Not less, not more
        compositeLandscapeValidator.requireThatLandscapeIdsInUpdateRequestMatchLandscapeIdsInCompositeLandscape(updateCompositeLandscapeRequest, compositeLandscape);

        compositeLandscapeValidator.requireThatCompositeLandscapeIsConsistentForReplicationIfEnabled(updateCompositeLandscapeRequest);

        compositeLandscapeValidator.requireThatLandscapeDoesntHaveTransportsDependentOnApprove(
            updateCompositeLandscapeRequest,
            compositeLandscape,
            batchMode
        );

        // Started before the branch so that reconfigureParameters can add its own fields to the
        // same builder.
        UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder updateCompositeLandscapeCommandBuilder = UpdateCompositeLandscapeCommand.builder()
            .compositeLandscapeToUpdate(compositeLandscape);

        //check if tech names rules are changed which leads to reconfiguration of parameter mapping
        List<Landscape> existingLandscapesWhichParameterMappingRulesAreChanged = getExistingLandscapesWhichParameterMappingRulesAreChanged(updateCompositeLandscapeRequest, compositeLandscape);

        // Receives only the landscapes whose rules changed, so when none changed it gets an empty
        // list.
        compositeLandscapeValidator.requireThatLandscapesDoesntHaveApprovedTransports(existingLandscapesWhichParameterMappingRulesAreChanged, batchMode);
        compositeLandscapeValidator.requireThatAllParameterValuesOfSourceSystemAreNotEmpty(updateCompositeLandscapeRequest, compositeLandscape);

        compositeLandscapeValidator.requireThatTransportReviewerIsAlsoLandscapeDeveloper(updateCompositeLandscapeRequest);
        compositeLandscapeValidator.requireThatTransportExecutorIsAlsoLandscapeDeveloper(updateCompositeLandscapeRequest);

        // Overwrites each landscape's additional data, including its name mapping rules, from the
        // request; the changed-rules list is therefore computed before this call, while the stored
        // rules still hold the old values.
        updateCompositeLandscapeModelParametersThatCanBeUpdated(compositeLandscape, updateCompositeLandscapeRequest);

        // rebuild predecessors and successors based on the binary landscapes of the composite landscape
        prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(
            compositeLandscape.getLandscapes()
        );

        // Reconfiguration runs if forced or if at least one landscape's technical name rules
        // changed; for example, one changed landscape out of three is enough to rebuild the tags
        // of all of them.
        if (updateCompositeLandscapeRequest.isReconfigureForcibly() || CollectionUtils.isNotEmpty(existingLandscapesWhichParameterMappingRulesAreChanged)) {

            reconfigureParameters(updateCompositeLandscapeCommandBuilder, compositeLandscape, updateCompositeLandscapeRequest.getOrganizationId(), batchMode);

        } else {
            // Without reconfiguration the stored mappings are reused and the items keep their
            // existing technical tags.
            List<ObjectAcrossTheBranchOfCompositeLandscape> existentObjectsAcrossTheBranchOfCompositeLandscape = trackedObjectNameMappingManager
                .getExistentObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, updateCompositeLandscapeRequest.getOrganizationId(), batchMode);

            updateCompositeLandscapeCommandBuilder.existentObjectsAcrossTheBranchOfCompositeLandscape(existentObjectsAcrossTheBranchOfCompositeLandscape);
        }

        UpdateCompositeLandscapeCommand updateCompositeLandscapeCommand = updateCompositeLandscapeCommandBuilder.build();
        log.trace("Prepared updateCompositeLandscapeCommand: {}", updateCompositeLandscapeCommand);

        return updateCompositeLandscapeCommand;
    }

    /**
     * Replaces every technical tag of the composite: it rebuilds the cross-branch mappings,
     * records the old tag ids for deletion, strips their names from the denying rules, creates new
     * tags and links, and adds them to the builder with both reinitialization flags set.
     */
    public void reconfigureParameters(UpdateCompositeLandscapeCommand.UpdateCompositeLandscapeCommandBuilder updateCompositeLandscapeCommandBuilder,
                                        CompositeLandscape compositeLandscape,
                                        String organizationId,
                                        boolean batchMode) {
        // Built from the composite as already updated, so the new name mapping rules take effect
        // here.
        List<ObjectAcrossTheBranchOfCompositeLandscape> newObjectsAcrossTheBranchOfCompositeLandscape = trackedObjectNameMappingManager
            .buildObjectsAcrossTheBranchOfCompositeLandscape(compositeLandscape, batchMode);

        // Collected before enrichLandscapeItemsWithTechnicalTagIds overwrites each item's tagId;
        // after that call the old ids could no longer be read from the items.
        List<String> technicalTagIdsToDelete =
            compositeLandscape.getLandscapes().stream()
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .map(LandscapeItem::getTagId)
                .collect(Collectors.toList());

        // Runs before the new tags are added to the denying rules, so a new tag name equal to an
        // old one is removed first and then added again rather than removed after being added.
        removeLandscapeItemTechnicalTagsFromDenyingRules(compositeLandscape, technicalTagIdsToDelete, organizationId, batchMode);

        TechnicalTagsInitializationResult technicalTagsInitializationResult = initializeTechnicalTagsForLandscapeItems(compositeLandscape, newObjectsAcrossTheBranchOfCompositeLandscape);

        enrichLandscapeItemsWithTechnicalTagIds(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());
        initTransportDenyingRulesForBinaryLandscapes(compositeLandscape, technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap());

        // Both flags are set to true only on this path; a plain update leaves them at the
        // builder's defaults.
        updateCompositeLandscapeCommandBuilder
            .requiresObjectNameMappingReinitialization(true)
            .newObjectsAcrossTheBranchOfCompositeLandscape(newObjectsAcrossTheBranchOfCompositeLandscape)
            .requiresTechnicalTagsReinitialization(true)
            .technicalTagIdsToDelete(technicalTagIdsToDelete)
            .technicalTagsToCreate(new ArrayList<>(technicalTagsInitializationResult.getLandscapeItemIdToTechnicalTagMap().values()))
            .technicalTagLinksToCreate(technicalTagsInitializationResult.getTagToTrackedObjectGroupLinks());
    }

    /**
     * Builds one CreateLandscapeCommand for each binary request through LandscapeManager, all
     * sharing the one agents map loaded for the whole composite.
     */
    private List<CreateLandscapeCommand> prepareBinaryLandscapesForCreation(CreateCompositeLandscapeRequest createCompositeLandscapeRequest, Map<String, Agent> agents, boolean batchMode) {
        // peek runs while collect consumes the stream, so every landscape gets the new composite
        // id before the numbering loop below.
        List<CreateLandscapeCommand> createLandscapeCommands = createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests().stream()
            .map(createBinaryLandscapeRequest -> mapCreateBinaryLandscapeRequestToCreateLandscapeRequest(
                createBinaryLandscapeRequest,
                createCompositeLandscapeRequest.getRequestedBy(),
                createCompositeLandscapeRequest.getOrganizationId()
            ))
            .map(createRequest -> landscapeManager.prepareAndValidateLandscapeForCreation(createRequest, agents, batchMode))
            .peek(createLandscapeCommand -> createLandscapeCommand.getLandscapeToCreate().setCompositeLandscapeId(createCompositeLandscapeRequest.getNewCompositeLandscapeId()))
            .collect(Collectors.toList());

        //set order number
        for (int landscapeIndex = 0; landscapeIndex < createLandscapeCommands.size(); landscapeIndex++) {
            // Order numbers are 1-based and follow request order: three binary requests get 1, 2
            // and 3.
            createLandscapeCommands.get(landscapeIndex).getLandscapeToCreate().setOrderNumber(landscapeIndex + 1);
        }

        return createLandscapeCommands;
    }

    /**
     * Expects a non-empty list; it links each landscape to the next and returns the link requests,
     * while its main side effect is adding to predecessor and successor lists on the passed
     * landscapes.
     */
    private List<AddBinaryLandscapeLinkRequest> prepareLinksForBinaryLandscapesAndEnrichWithPredecessorsAndSuccessors(List<Landscape> binaryLandscapes) {
        List<AddBinaryLandscapeLinkRequest> linksToCreate = new ArrayList<>();

        // A single landscape has no neighbours, so no links are needed and its predecessor and
        // successor lists stay untouched.
        if (binaryLandscapes.size() == 1) {
            return linksToCreate;
        }

        Landscape previousLandscape = binaryLandscapes.get(0);

        for (int ind = 1; ind < binaryLandscapes.size(); ind++) {
            Landscape currentLandscape = binaryLandscapes.get(ind);

            // Adds copies made with toBuilder().build() rather than the neighbouring objects
            // themselves; for A, B and C, A gets a copy of B as successor, B gets copies of A and
            // C, and C gets a copy of B.
            previousLandscape.getSuccessors().add(currentLandscape.toBuilder().build());
            currentLandscape.getPredecessors().add(previousLandscape.toBuilder().build());

            // Each link points from the earlier landscape to the later one by id.
            linksToCreate.add(new AddBinaryLandscapeLinkRequest(previousLandscape.getId(), currentLandscape.getId()));
            previousLandscape = currentLandscape;
        }

        return linksToCreate;
    }

    /**
     * Pairs a newly created tag for each source and first target item with links from that tag to
     * every tracked object group mapped to the same item.
     */
    protected TechnicalTagsInitializationResult initializeTechnicalTagsForLandscapeItems(CompositeLandscape compositeLandscape,
                                                                                         List<ObjectAcrossTheBranchOfCompositeLandscape> objectsAcrossTheBranchOfCompositeLandscape) {
        //Map LandscapeItem id to LandscapeItem Technical Tag
        Map<String, Tag> landscapeItemIdToTechnicalTagMap = prepareLandscapeItemTechnicalTags(compositeLandscape);

        // Both the source and target mapping of every group are considered, and mappings without a
        // tracked object group id are dropped; groupingBy keeps duplicates, so a group id seen
        // twice for an item yields two links.
        Map<String, List<String>> landscapeItemIdToRelatedTrackedObjectGroupIds = objectsAcrossTheBranchOfCompositeLandscape.stream()
            .flatMap(objectAcrossTheBranchOfCompositeLandscape -> objectAcrossTheBranchOfCompositeLandscape.getObjectNameMappingGroups().stream())
            .flatMap(objectNameMappingGroup -> Stream.of(objectNameMappingGroup.getSourceMapping(), objectNameMappingGroup.getTargetMapping()))
            .filter(objectNameMapping -> objectNameMapping.getTrackedObjectGroupId() != null)
            .collect(Collectors.groupingBy(
                TrackedObjectNameMapping::getLandscapeItemId,
                Collectors.mapping(TrackedObjectNameMapping::getTrackedObjectGroupId, Collectors.toList())
            ));

        // Items with no related groups still get a tag but produce no links.
        List<TagToTrackedObjectGroupLink> landscapeItemTechnicalTagsToTrackedObjectLinks = prepareLinksBetweenLandscapeItemTechnicalTagsAndTrackedObjectGroups(
            landscapeItemIdToTechnicalTagMap,
            landscapeItemIdToRelatedTrackedObjectGroupIds);


        return new TechnicalTagsInitializationResult(
            landscapeItemIdToTechnicalTagMap,
            landscapeItemTechnicalTagsToTrackedObjectLinks
        );
    }

    /**
     * Returns the stored landscapes whose technical name mapping rules differ from those in their
     * update request, in request order.
     */
    private List<Landscape> getExistingLandscapesWhichParameterMappingRulesAreChanged(UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest,
                                                                                      CompositeLandscape existingCompositeLandscape) {
        Map<String, Landscape> existingLandscapeMap = Utils.buildIdToObjectMap(existingCompositeLandscape.getLandscapes(), AbstractEntity::getId);

        //check difference in parameter mapping rules for landscapes
        List<Landscape> existingLandscapesWhichParameterMappingRulesAreChanged = new ArrayList<>();

        for (UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest : updateCompositeLandscapeRequest.getUpdateBinaryLandscapeRequests()) {
            // Never null here, because the ids were already checked to match the stored composite
            // exactly.
            Landscape existingLandscape = existingLandscapeMap.get(updateBinaryLandscapeRequest.getLandscapeId());
            ParameterMappingRules existingParameterRules = existingLandscape.getDeserializedAdditionalData().getCommonObjectNameMappingRules();
            ParameterMappingRules newMappingRules = updateBinaryLandscapeRequest.getParameterMappingRules();

            boolean technicalNameRulesAreDifferent = areTechnicalNameMappingRulesChanged(existingParameterRules, newMappingRules);

            if (technicalNameRulesAreDifferent) {
                existingLandscapesWhichParameterMappingRulesAreChanged.add(existingLandscape);
            }
        }

        return existingLandscapesWhichParameterMappingRulesAreChanged;
    }

    /**
     * Applies each binary update request to the stored landscape with the same id.
     */
    private void updateCompositeLandscapeModelParametersThatCanBeUpdated(CompositeLandscape compositeLandscape, UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest) {

        // Collectors.toMap throws IllegalStateException if two binary requests carry the same
        // landscape id.
        Map<String, UpdateBinaryLandscapeRequest> landscapeIdToUpdateBinaryLandscapeRequestMap = updateCompositeLandscapeRequest.getUpdateBinaryLandscapeRequests().stream()
            .collect(Collectors.toMap(
                UpdateBinaryLandscapeRequest::getLandscapeId,
                Function.identity()
            ));

        for (Landscape landscape : compositeLandscape.getLandscapes()) {
            UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest = landscapeIdToUpdateBinaryLandscapeRequestMap.get(landscape.getId());
            updateBinaryLandscapeModelParametersThatCanBeUpdated(landscape, updateBinaryLandscapeRequest);
        }
    }

    /**
     * LinkedHashMap keeps landscape order with source before target; if two landscapes used the
     * same item id, the later put would replace the earlier tag.
     */
    private Map<String, Tag> prepareLandscapeItemTechnicalTags(CompositeLandscape compositeLandscape) {
        Map<String, Tag> landscapeItemIdToTechnicalTagMap = new LinkedHashMap<>();

        compositeLandscape.getLandscapes().forEach(landscape -> {
            // The source item's tag is created with the last argument true and the target item's
            // with false; only the source tag's name is later added to the allow-if-matches
            // criteria.
            landscapeItemIdToTechnicalTagMap.put(
                landscape.getSourceLandscapeItemId(),
                LandscapeItemTechnicalTagFactory.createLandscapeItemTechnicalTag(landscape.getSourceLandscapeItem().getSystemDescription(), landscape.getSourceLandscapeItem().getAgentSystemId(), landscape.getOrganizationId(), true)
            );

            landscapeItemIdToTechnicalTagMap.put(
                landscape.getFirstTargetLandscapeItem().getId(),
                LandscapeItemTechnicalTagFactory.createLandscapeItemTechnicalTag(landscape.getFirstTargetLandscapeItem().getSystemDescription(), landscape.getFirstTargetLandscapeItem().getAgentSystemId(), landscape.getOrganizationId(), false)
            );
        });

        return landscapeItemIdToTechnicalTagMap;
    }

    /**
     * Every landscape item's id must be a key in the map, since the lookup result is used without
     * a null check.
     */
    private void enrichLandscapeItemsWithTechnicalTagIds(CompositeLandscape compositeLandscape, Map<String, Tag> landscapeItemIdToTechnicalTagMap) {
        compositeLandscape.getLandscapes().stream()
            .flatMap(landscape -> landscape.getLandscapeItems().stream())
            .forEach(landscapeItem -> landscapeItem.setTagId(landscapeItemIdToTechnicalTagMap.get(landscapeItem.getId()).getId()));
    }

    /**
     * Removes the names of the given tags from all three object-tag criteria of every landscape's
     * denying rules, then writes each landscape's additional data back.
     */
    private void removeLandscapeItemTechnicalTagsFromDenyingRules(CompositeLandscape existingCompositeLandscape, List<String> idsOfTechnicalTagsToDeleteFromDenyingRules, String organizationId, boolean batchMode) {
        // An empty id list returns before the tag search, leaving the rules and serialized data
        // untouched.
        if (CollectionUtils.isEmpty(idsOfTechnicalTagsToDeleteFromDenyingRules)) {
            return;
        }

        // The rules store tag names, not ids, so the ids are first resolved to names; ids with no
        // matching tag simply contribute no name.
        Set<String> technicalTagsNamesToDeleteFromDenyingRules = tagDao.searchByCriteria(
            TagSearchCriteria.builder(organizationId)
                .tagIds(idsOfTechnicalTagsToDeleteFromDenyingRules)
                .build(),
            batchMode)
            .stream().map(Tag::getName).collect(Collectors.toSet());

        // Landscapes whose additional data holds no denying rules are skipped.
        existingCompositeLandscape.getLandscapes().stream()
            .map(Landscape::getDeserializedAdditionalData)
            .map(Landscape.AdditionalData::getTransportDenyingRules)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .forEach(transportDenyingRules -> {
                transportDenyingRules.getCommonCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
                transportDenyingRules.getAllowIfMatchesCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
                transportDenyingRules.getDenyIfObjectExistsCriteria().getObjectTags().removeAll(technicalTagsNamesToDeleteFromDenyingRules);
            });

        // Serializes every landscape, including those without denying rules, so all edits made
        // above are stored.
        existingCompositeLandscape.getLandscapes().forEach(Landscape::serializeAdditionalData);
    }

    /**
     * Makes sure each landscape has denying rules and adds its source item's technical tag name to
     * the allow-if-matches object tags.
     */
    private void initTransportDenyingRulesForBinaryLandscapes(CompositeLandscape compositeLandscape, Map<String, Tag> landscapeItemIdToTechnicalTagMap) {
        compositeLandscape.getLandscapes().forEach(landscape -> {
            Landscape.AdditionalData landscapeAdditionalData = landscape.getDeserializedAdditionalData();

            // Creates empty rules when none exist, so the tag name always has a list to go into.
            if (!landscapeAdditionalData.getTransportDenyingRules().isPresent()) {
                landscapeAdditionalData.setTransportDenyingRules(new TransportDenyingRules());
            }

            TransportDenyingRules transportDenyingRules = landscapeAdditionalData.getTransportDenyingRules().get();
            // Only the source item's tag is added; the lookup needs the source item id to be in
            // the map built by prepareLandscapeItemTechnicalTags.
            transportDenyingRules.getAllowIfMatchesCriteria().getObjectTags().add(landscapeItemIdToTechnicalTagMap.get(landscape.getSourceLandscapeItemId()).getName());
            // Stores the edited additional data back on the landscape.
            landscape.serializeAdditionalData();
        });
    }

    /**
     * Produces one link for each tracked object group id related to an item, pointing from that
     * item's tag id to the group.
     */
    private List<TagToTrackedObjectGroupLink> prepareLinksBetweenLandscapeItemTechnicalTagsAndTrackedObjectGroups(Map<String, Tag> landscapeItemIdToTechnicalTagMap,
                                                                                                                  Map<String, List<String>> landscapeItemIdToRelatedTrackedObjectGroupIds) {
        List<TagToTrackedObjectGroupLink> preparedLinks = new ArrayList<>();

        // Iterates in the map's insertion order, so links come grouped by item in landscape order;
        // for example, an item with groups g1 and g2 yields two links from its tag.
        landscapeItemIdToTechnicalTagMap.forEach((landscapeItemId, tag) -> {
            if (landscapeItemIdToRelatedTrackedObjectGroupIds.containsKey(landscapeItemId)) {
                preparedLinks.addAll(
                    landscapeItemIdToRelatedTrackedObjectGroupIds.get(landscapeItemId).stream()
                        .map(trackedObjectGroupId -> new TagToTrackedObjectGroupLink(tag.getId(), trackedObjectGroupId))
                        .collect(Collectors.toList())
                );
            }
        });

        return preparedLinks;
    }

    /**
     * Compares only the values of the object-type-to-rule maps, ignoring order but counting
     * repeats; values [r1, r2] and [r2, r1] count as unchanged, while [r1] and [r1, r1] count as
     * changed.
     */
    protected boolean areTechnicalNameMappingRulesChanged(ParameterMappingRules existingParameterRules, ParameterMappingRules newMappingRules) {
        // Keys are not compared, so moving a rule from one object type to another with the same
        // overall values counts as unchanged.
        boolean technicalNameRulesAreEqual = CollectionUtils.isEqualCollection(
            existingParameterRules.getObjectTypeToTechnicalNameMappingRuleMap().values(),
            newMappingRules.getObjectTypeToTechnicalNameMappingRuleMap().values()
        );

        return !technicalNameRulesAreEqual;
    }

    /**
     * Fetches every agent named as source or target in any binary request and returns them keyed
     * by id for the per-landscape preparation.
     */
    protected Map<String, Agent> loadAgentsRelatedToRequest(CreateCompositeLandscapeRequest createCompositeLandscapeRequest,
                                                          boolean batchMode) {
        // Ids that match no agent are simply absent from the returned map.
        Map<String, Agent> agents = agentDao.searchByCriteria(
            AgentSearchCriteria.builder(createCompositeLandscapeRequest.getOrganizationId())
                .agentIds(getUniqueAgentIdsFromRequest(createCompositeLandscapeRequest.getCreateBinaryLandscapeRequests()))
                .build(),
            batchMode
        )
            .stream().collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));

        // Throw exception if at least 1 agent has platform different from specified one in request
        if (!agents.values().stream().allMatch(agent -> agent.getPlatform().equals(createCompositeLandscapeRequest.getPlatform()))) {
            // allMatch is true for an empty result, so this exception is thrown only when at least
            // one loaded agent has a different platform.
            throw new IllegalArgumentException("Not all agent ids in request have specified platform " + createCompositeLandscapeRequest.getPlatform());
        }

        return agents;
    }

    /**
     * Collects source and target agent ids into a HashSet so that each agent is searched once;
     * requests a1→a2 and a2→a3 give the three ids a1, a2, a3 in no set order.
     */
    private List<String> getUniqueAgentIdsFromRequest(List<CreateBinaryLandscapeRequest> createBinaryLandscapeRequests) {
        Set<String> agentIds = new HashSet<>();

        for (CreateBinaryLandscapeRequest createBinaryLandscapeRequest : createBinaryLandscapeRequests) {
            agentIds.add(createBinaryLandscapeRequest.getSourceAgentId());
            agentIds.add(createBinaryLandscapeRequest.getTargetAgentId());
        }

        return new ArrayList<>(agentIds);
    }

    /**
     * Turns one binary request into a general landscape request that is always binary and has
     * exactly two items, the source with order number 1 and the target with order number 2.
     */
    protected CreateLandscapeRequest mapCreateBinaryLandscapeRequestToCreateLandscapeRequest(CreateBinaryLandscapeRequest createBinaryLandscapeRequest,
                                                                                             String requestedBy,
                                                                                             String organizationId) {

        CreateLandscapeRequest createLandscapeRequest = CreateLandscapeRequest.builder()
            .platform(createBinaryLandscapeRequest.getPlatform())
            .name(createBinaryLandscapeRequest.getName())

            .binary(true)

            // always enabled for binary landscapes in composite landscape
            .useIntegratedTransportManagement(true)

            .restrictExecution(createBinaryLandscapeRequest.isRestrictExecution())
            .transportExecutorEmails(createBinaryLandscapeRequest.getTransportExecutorEmails())

            .restrictAccess(createBinaryLandscapeRequest.isRestrictAccess())
            .landscapeDevelopers(createBinaryLandscapeRequest.getLandscapeDevelopers())

            .saveTransportConfigurationBeforeApproval(createBinaryLandscapeRequest.isSaveTransportConfigurationBeforeApproval())
            .allowTransportOfOlderVersions(createBinaryLandscapeRequest.isAllowTransportOfOlderVersions())
            .enableNamingValidation(createBinaryLandscapeRequest.isEnableNamingValidation())
            .scheduledTransportsExecutionTime(createBinaryLandscapeRequest.getScheduledTransportsExecutionTime())

            .transportDenyingRules(createBinaryLandscapeRequest.getTransportDenyingRules())

            .parameterMappingRules(createBinaryLandscapeRequest.getParameterMappingRules())
            .webhookIntegrations(createBinaryLandscapeRequest.getWebhookIntegrations())
            .transportValidationTags(createBinaryLandscapeRequest.getTransportValidationTags())
            .emailNotificationConfig(createBinaryLandscapeRequest.getEmailNotificationConfig())
            .replacementStrategyParameters(createBinaryLandscapeRequest.getReplacementStrategyParameters())

            .requestedBy(requestedBy)
            .organizationId(organizationId)
            .build();

        // The source item carries only its agent and description; approval settings, where used,
        // go to the target item.
        CreateLandscapeRequest.CreateLandscapeItemRequest createSourceLandscapeItemRequest = CreateLandscapeRequest.CreateLandscapeItemRequest.builder()
            .orderNum(1)
            .agentId(createBinaryLandscapeRequest.getSourceAgentId())
            .systemDescription(createBinaryLandscapeRequest.getSourceItemDescription())
            .build();

        CreateLandscapeRequest.CreateLandscapeItemRequest createTargetLandscapeItemRequest = CreateLandscapeRequest.CreateLandscapeItemRequest.builder()
            .orderNum(2)
            .agentId(createBinaryLandscapeRequest.getTargetAgentId())
            .systemDescription(createBinaryLandscapeRequest.getTargetItemDescription())
            .build();

        // The request's platform decides where approval settings live: for CPI they go on the
        // target item along with replication and deploy-after-transport, for other platforms on
        // the landscape itself.
        if (createBinaryLandscapeRequest.getPlatform().equals(Platform.CPI)) {
            createLandscapeRequest.setEnableReplication(createBinaryLandscapeRequest.isEnableReplication());

            createTargetLandscapeItemRequest.setRequireApproval(createBinaryLandscapeRequest.isRequireTransportApproval());
            createTargetLandscapeItemRequest.setReviewerEmails(createBinaryLandscapeRequest.getTransportReviewerEmails());
            createTargetLandscapeItemRequest.setDeployAfterTransport(createBinaryLandscapeRequest.isDeployAfterTransport());
        } else {
            createLandscapeRequest.setRequireTransportApproval(createBinaryLandscapeRequest.isRequireTransportApproval());
            createLandscapeRequest.setTransportReviewerEmails(createBinaryLandscapeRequest.getTransportReviewerEmails());
        }

        // Items are added source first, then target, matching their order numbers.
        createLandscapeRequest.getLandscapeItems().add(createSourceLandscapeItemRequest);
        createLandscapeRequest.getLandscapeItems().add(createTargetLandscapeItemRequest);

        // Validation runs on the fully built request, including its items, and the given text
        // prefixes the validation message.
        createLandscapeRequest.validate("Mapped request for binary landscape creation is not valid:\n");

        return createLandscapeRequest;
    }

    /**
     * Copies the editable settings from the update request onto one stored binary landscape; name,
     * platform, agents and items are not touched here.
     */
    private void updateBinaryLandscapeModelParametersThatCanBeUpdated(Landscape binaryLandscape, UpdateBinaryLandscapeRequest updateBinaryLandscapeRequest) {
        // Settings are written to this deserialized object and saved in one
        // serializeAdditionalData call at the end.
        Landscape.AdditionalData binaryLandscapeAdditionalData = binaryLandscape.getDeserializedAdditionalData();

        binaryLandscapeAdditionalData.setRestrictExecution(updateBinaryLandscapeRequest.isRestrictExecution());
        binaryLandscapeAdditionalData.setTransportExecutorEmails(updateBinaryLandscapeRequest.getTransportExecutorEmails());

        binaryLandscapeAdditionalData.setRestrictAccess(updateBinaryLandscapeRequest.isRestrictAccess());
        binaryLandscapeAdditionalData.setLandscapeDevelopers(updateBinaryLandscapeRequest.getLandscapeDevelopers());

        binaryLandscapeAdditionalData.setSaveTransportConfigurationBeforeApproval(updateBinaryLandscapeRequest.isSaveTransportConfigurationBeforeApproval());
        binaryLandscapeAdditionalData.setAllowTransportOfOlderVersions(updateBinaryLandscapeRequest.isAllowTransportOfOlderVersions());

        // Replaces the stored denying rules with the request's, so any technical tag names added
        // earlier are kept only if the request still contains them.
        binaryLandscapeAdditionalData.setTransportDenyingRules(updateBinaryLandscapeRequest.getTransportDenyingRules());

        binaryLandscapeAdditionalData.setWebhookIntegrations(updateBinaryLandscapeRequest.getWebhookIntegrations());
        binaryLandscapeAdditionalData.setEmailNotificationConfig(updateBinaryLandscapeRequest.getEmailNotificationConfig());
        // This is where the new name mapping rules become stored, which is why they are compared
        // with the old ones before this method runs.
        binaryLandscapeAdditionalData.setCommonObjectNameMappingRules(updateBinaryLandscapeRequest.getParameterMappingRules());
        binaryLandscapeAdditionalData.setReplacementStrategyParameters(updateBinaryLandscapeRequest.getReplacementStrategyParameters());
        binaryLandscapeAdditionalData.setTransportValidationTags(updateBinaryLandscapeRequest.getTransportValidationTags());

        // Same split as on creation, decided here by the stored landscape's platform: CPI keeps
        // approval, reviewers and deploy-after-transport on the target item.
        if (binaryLandscape.getPlatform().equals(Platform.CPI)) {
            binaryLandscape.setEnableReplication(updateBinaryLandscapeRequest.isEnableReplication());

            binaryLandscape.getFirstTargetLandscapeItem().setRequireApproval(updateBinaryLandscapeRequest.isRequireTransportApproval());

            // The target item has its own additional data, so it is serialized separately from the
            // landscape's.
            LandscapeItem.AdditionalData targetLandscapeItemAdditionalData = binaryLandscape.getFirstTargetLandscapeItem().getDeserializedAdditionalData();
            targetLandscapeItemAdditionalData.setReviewerEmails(updateBinaryLandscapeRequest.getTransportReviewerEmails());
            targetLandscapeItemAdditionalData.setDeployAfterTransport(updateBinaryLandscapeRequest.isDeployAfterTransport());
            binaryLandscape.getFirstTargetLandscapeItem().serializeAdditionalData();
        } else {
            // For other platforms approval is a landscape field and the reviewer emails go into
            // the landscape's additional data.
            binaryLandscape.setRequireTransportApproval(updateBinaryLandscapeRequest.isRequireTransportApproval());

            binaryLandscapeAdditionalData.setTransportReviewerEmails(updateBinaryLandscapeRequest.getTransportReviewerEmails());
        }

        binaryLandscape.setEnableNamingValidation(updateBinaryLandscapeRequest.isEnableNamingValidation());
        binaryLandscape.setScheduledTransportsExecutionTime(updateBinaryLandscapeRequest.getScheduledTransportsExecutionTime());

        // Saves every change made to the landscape's additional data above.
        binaryLandscape.serializeAdditionalData();
    }

    /**
     * Carries the two outputs of initializeTechnicalTagsForLandscapeItems between its callers and
     * the command builders.
     */
    @AllArgsConstructor
    @Getter
    @Setter
    private static class TechnicalTagsInitializationResult {
        /**
         * Keys are landscape item ids and values are the new tags to create; insertion order
         * follows landscapes, source before target.
         */
        private Map<String, Tag> landscapeItemIdToTechnicalTagMap;
        /**
         * Each link ties one new tag id to one tracked object group id and may repeat if a group
         * id appears twice for an item.
         */
        private List<TagToTrackedObjectGroupLink> tagToTrackedObjectGroupLinks;
    }
}
