/*
 * Keeps tracked-object name mappings in step with landscape and tracked-object lifecycle events.
 * Spring event listeners react to a landscape update and to the creation, update or deletion of a
 * tracked object. Creation splits by agent platform: PRO agents use binary landscapes, where
 * source/target mapping pairs are built and names are translated per target item. Other platforms
 * walk composite landscapes, either re-linking mappings that already exist or creating a whole
 * chain through the manager. Mappings are gathered into create and update lists and written only
 * after gathering ends, and each event's batchMode flag is passed to every DAO, search and tag
 * call.
 */
package com.garravan.irt.devops.landscape;

import com.garravan.integration.directory.dto.CommunicationChannelID;
import com.garravan.integration.directory.dto.CommunicationComponentID;
import com.garravan.integration.directory.dto.MessageHeaderID;
import com.garravan.irt.common.dto.criteria.LandscapeSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TagServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.devops.TrackedObjectNameMappingGroup;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.event.LandscapeUpdatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectCreatedEvent;
import com.garravan.irt.common.model.event.TrackedObjectDeletedEvent;
import com.garravan.irt.common.model.event.TrackedObjectUpdatedEvent;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeValidator;
import com.garravan.irt.devops.landscape.domain.TrackedObjectNameMappingManager;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * Holds no mutable state of its own; Lombok builds a constructor over the final collaborator
 * fields, and Spring delivers the events to the annotated methods.
 */
@Service
@lombok.extern.slf4j.Slf4j
@lombok.RequiredArgsConstructor
public class TrackedObjectNameMappingManagementService {

    /**
     * Used both to read existing mappings and name lookups and to write the insert, update and
     * deleted-flag changes decided by the listeners.
     */
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectNameMappingManager trackedObjectNameMappingManager;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;
    private final CompositeLandscapeValidator compositeLandscapeValidator;
    private final TagServiceFacade tagServiceFacade;

    /**
     * Creates the mappings a standalone binary landscape still lacks. Landscapes that are not
     * binary, or that belong to a composite landscape, are ignored. The manager prepares mapping
     * groups, and each group is written as two inserts. Any failure, including one thrown by the
     * manager, is wrapped in an ApplicationException that carries the landscape name.
     */
    @EventListener
    public void initMissingOnLandscapeUpdate(LandscapeUpdatedEvent event) {
        log.debug("#initMissingOnLandscapeUpdate(LandscapeUpdatedEvent event): {}", event);
        final Landscape updatedLandscape = event.getUpdatedLandscape();
        try {
            // Landscapes inside a composite are skipped here because composite chains are built by
            // the composite path of the creation listener instead.
            if (!updatedLandscape.isBinary() || updatedLandscape.getCompositeLandscapeId() != null) {
                log.trace("Updated landscape {} in not binary or related to composite landscape. Skipping event processing.", updatedLandscape.getName());
                return;
            }
            trackedObjectNameMappingManager
                .prepareTrackedObjectNameMappingsForTheLandscape(updatedLandscape, true, event.isBatchMode())
                .forEach(trackedObjectNameMappingGroup -> {
                    // Within each group the source mapping is inserted before its target mapping.
                    trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getSourceMapping(), event.isBatchMode());
                    trackedObjectNameMappingDao.insert(trackedObjectNameMappingGroup.getTargetMapping(), event.isBatchMode());
                });
        } catch (Exception ex) {
            throw new ApplicationException(String.format(
                "Couldn't init object name mappings on creation of landscape %s", updatedLandscape.getName()
            ), ex);
        }
    }

    /**
     * Reacts to a new tracked object on an agent. It returns early for object types that do not
     * support mapping, then collects inserts and updates through the platform-specific path and
     * writes them at the end. The whole body runs inside one try block, so any exception reaches
     * the event publisher as an ApplicationException that names the object, its type and the agent
     * system id.
     */
    @EventListener
    public void initOnTrackedObjectCreation(TrackedObjectCreatedEvent event) {
        log.debug("#initOnTrackedObjectCreation(TrackedObjectCreatedEvent event): {}", event);
        final Agent agent = event.getAgent();
        final TrackedObject trackedObject = event.getNewTrackedObject();
        final boolean batchMode = event.isBatchMode();
        final String trackedObjectNameForLog = String.format("%s (%s, %s)", trackedObject.getName(), trackedObject.getObjectType(), agent.getSystemId());
        try {
            // The type check comes before any database access, so unsupported types cost no
            // queries.
            if (!TrackedObjectType.getObjectTypesThatSupportMapping().contains(trackedObject.getObjectType())) {
                log.trace("Created tracked object {} doesn't support name mapping. Object name mappings won't be created.", trackedObjectNameForLog);
                return;
            }
            long startTime = System.currentTimeMillis();
            List<TrackedObjectNameMapping> objectNameMappingsToCreate = new ArrayList<>();
            List<TrackedObjectNameMapping> objectNameMappingsToUpdate = new ArrayList<>();
            // PRO.equals is called on the constant, so a null platform does not fail here; it
            // falls into the composite-landscape branch like any other non-PRO platform.
            if (Platform.PRO.equals(agent.getPlatform())) {
                initOnTrackedObjectCreationForPro(objectNameMappingsToCreate, objectNameMappingsToUpdate, agent, trackedObject, batchMode);
            } else {
                initOnTrackedObjectCreationForCpiOrApiMgmt(objectNameMappingsToCreate, objectNameMappingsToUpdate, agent, trackedObject, batchMode);
            }
            log.debug("{} object name mappings will be created for source tracked object {}:\n{}", objectNameMappingsToCreate.size(), trackedObjectNameForLog, objectNameMappingsToCreate);
            log.debug("{} object name mappings will be updated for target tracked object {}:\n{}", objectNameMappingsToUpdate.size(), trackedObjectNameForLog, objectNameMappingsToUpdate);
            // Inserts run before updates, and both run only after collection has finished. An
            // exception thrown by the PRO path therefore leaves nothing written. The composite
            // path catches errors per composite landscape, so mappings already gathered from other
            // composites are still written.
            objectNameMappingsToCreate.forEach(objectNameMapping -> trackedObjectNameMappingDao.insert(objectNameMapping, batchMode));
            objectNameMappingsToUpdate.forEach(objectNameMapping -> trackedObjectNameMappingDao.update(objectNameMapping, batchMode));
            log.debug("TrackedObjectNameMapping entries initialization took {} ms for created tracked object {}", System.currentTimeMillis() - startTime, trackedObjectNameForLog);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't init object name mappings on creation of tracked object %s", trackedObjectNameForLog), ex);
        }
    }

    /**
     * Handles a new object on a PRO agent across every binary landscape that contains the agent.
     * When the agent is the landscape's source, the method adds one source mapping and one target
     * mapping per target item. When the agent is not the source, or the landscape is idempotent,
     * it instead re-links existing target-side mappings that carry the object's name and type to
     * the object's group.
     */
    private void initOnTrackedObjectCreationForPro(List<TrackedObjectNameMapping> objectNameMappingsToCreate,
                                                   List<TrackedObjectNameMapping> objectNameMappingsToUpdate,
                                                   Agent agent,
                                                   TrackedObject trackedObject,
                                                   boolean batchMode) {
        List<Landscape> landscapes = getBinaryLandscapesByAgentId(agent.getId(), agent.getOrganizationId(), batchMode);
        for (Landscape landscape : landscapes) {
            // Agent ids are compared here; agentIsUsedInCompositeLandscape compares system ids
            // instead.
            boolean isCurrentAgentSourceSystemInLandscape = landscape.getSourceLandscapeItem().getAgentId().equals(agent.getId());
            if (isCurrentAgentSourceSystemInLandscape) {
                // A fresh random correlationId ties this source mapping to each target mapping
                // built from it through toBuilder below.
                TrackedObjectNameMapping objectNameMappingForSourceObject =
                    TrackedObjectNameMapping.builder()
                        .organizationId(landscape.getOrganizationId())
                        .trackedObjectGroupId(trackedObject.getGroupId())
                        .objectName(trackedObject.getName())
                        .objectType(trackedObject.getObjectType())
                        .landscapeItemId(landscape.getSourceLandscapeItemId())
                        .source(true)
                        .correlationId(UUID.randomUUID().toString())
                        .build();
                objectNameMappingsToCreate.add(objectNameMappingForSourceObject);
                for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
                    // The name is translated for the target item first, so the tracked-object
                    // search below looks for the name as it appears on the target system.
                    String mappedObjectName = applyMappingForPartsOfNameIfNeeds(trackedObject, landscape, targetLandscapeItem.getId(), landscape.getOrganizationId(), batchMode);
                    // The target group id is taken from the first latest object with the mapped
                    // name and type on the target agent. It stays null when no such object exists
                    // yet. When that object is created later, its agent is not the source here, so
                    // the update branch below finds this mapping by name and target item and fills
                    // in the group id.
                    String targetObjectGroupId = trackedObjectDao.searchByCriteria(
                            TrackedObjectSearchCriteria
                                .builder(landscape.getOrganizationId())
                                .agentId(targetLandscapeItem.getAgentId())
                                .objectTypes(Collections.singletonList(trackedObject.getObjectType()))
                                .objectNames(Collections.singletonList(mappedObjectName))
                                .isLastObjects(true)
                                .build(), batchMode)
                        .stream()
                        .findFirst()
                        .map(TrackedObject::getGroupId)
                        .orElse(null);
                // toBuilder keeps the organization, object type and correlationId of the source
                // mapping and overrides only the group, name, item and source flag.
                objectNameMappingsToCreate.add(
                    objectNameMappingForSourceObject.toBuilder()
                        .trackedObjectGroupId(targetObjectGroupId)
                        .objectName(mappedObjectName)
                        .landscapeItemId(targetLandscapeItem.getId())
                        .source(false)
                        .build()
                );
                }
            }

            // For idempotent landscapes both branches can run, so one object may create source
            // mappings and also re-link target mappings that match its name.
            if (!isCurrentAgentSourceSystemInLandscape || landscape.isIdempotent()) {
                // The search is limited to the target items run by this agent and matches the
                // object's untranslated name, which equals the mapped name stored when the source
                // side was created.
                trackedObjectNameMappingDao.searchByCriteria(
                    TrackedObjectNameMappingSearchCriteria.builder(landscape.getOrganizationId())
                        .landscapeItemIds(landscape.getTargetLandscapeItems().stream()
                            .filter(landscapeItem -> landscapeItem.getAgentId().equals(agent.getId()))
                            .map(AbstractEntity::getId)
                            .collect(Collectors.toList()))
                        .objectNames(Collections.singletonList(trackedObject.getName()))
                        .objectTypes(Collections.singletonList(trackedObject.getObjectType()))
                        .build(), batchMode
                ).forEach(objectNameMapping -> {
                    objectNameMapping.setTrackedObjectGroupId(trackedObject.getGroupId());
                    objectNameMappingsToUpdate.add(objectNameMapping);
                });
            }
        }
    }

    /**
     * Handles a new object on a non-PRO agent. For each composite landscape of the agent's
     * platform that uses the agent, it walks the member landscapes in order. Where the agent is
     * the first target of a landscape, existing mappings are re-linked, and the walk stops at the
     * first landscape whose target mapping exists. If nothing was found and the agent is the
     * source of the first landscape, a complete new chain is created.
     */
    private void initOnTrackedObjectCreationForCpiOrApiMgmt(List<TrackedObjectNameMapping> objectNameMappingsToCreate,
                                                            List<TrackedObjectNameMapping> objectNameMappingsToUpdate,
                                                            Agent agent,
                                                            TrackedObject trackedObject,
                                                            boolean batchMode) {
        // The organization id for mapping lookups comes from the tracked object, while the
        // composite search below uses the agent's organization id.
        String organizationId = trackedObject.getOrganizationId();
        SearchCompositeLandscapesRequest searchRequest = new SearchCompositeLandscapesRequest();
        searchRequest.setPlatforms(Collections.singletonList(agent.getPlatform()));
        List<CompositeLandscape> compositeLandscapes = compositeLandscapeSearchService.searchCompositeLandscapes(searchRequest, agent.getOrganizationId(), batchMode);
        for (CompositeLandscape compositeLandscape : compositeLandscapes) {
            try {
                if (!agentIsUsedInCompositeLandscape(agent, compositeLandscape)) {
                    continue;
                }
                List<Landscape> landscapes = compositeLandscape.getLandscapes();
                // Indexes every landscape item of the composite by id. Collectors.toMap throws
                // IllegalStateException on a repeated id; that exception is caught below, and the
                // composite is skipped with a warning.
                Map<String, LandscapeItem> landscapeItemMap = landscapes.stream()
                        .flatMap(landscapeInComposite -> landscapeInComposite.getLandscapeItems().stream())
                        .collect(Collectors.toMap(AbstractEntity::getId, Function.identity()));
                boolean existingTrackedObjectNameMappingIsFound = false;
                for (int landscapeIndex = 0; landscapeIndex < landscapes.size(); landscapeIndex++) {
                    Landscape currentLandscape = landscapes.get(landscapeIndex);
                    // The last landscape has no successor, so null is passed, and only its target
                    // mapping can be re-linked.
                    Landscape nextLandscape = landscapeIndex < landscapes.size() - 1 ? landscapes.get(landscapeIndex + 1) : null;
                    // Only the first target item is checked. Additional target items of a
                    // landscape are not considered on this path.
                    boolean agentIsTargetSystemInTheCurrentLandscape = currentLandscape.getFirstTargetLandscapeItem().getAgentId().equals(agent.getId());
                    if (agentIsTargetSystemInTheCurrentLandscape) {
                        existingTrackedObjectNameMappingIsFound = findAndUpdateExistingTrackedObjectNameMappings(
                                objectNameMappingsToUpdate, trackedObject, currentLandscape, nextLandscape, landscapeItemMap, organizationId, batchMode
                        );
                    }
                    // The flag is set only in landscapes where the agent is a target. A landscape
                    // whose next-source mapping was updated but whose target mapping was missing
                    // does not stop the walk.
                    if (existingTrackedObjectNameMappingIsFound) {
                        break;
                    }
                }
                // Only the source of the first landscape starts a new chain. For example, with
                // DEV→QA then QA→PRD, a new object on the DEV agent creates the chain, while a new
                // object on the QA agent only re-links existing mappings.
                boolean agentIsDevSourceSystemInTheCompositeLandscape = compositeLandscape.getLandscapes().get(0).getSourceLandscapeItem().getAgentId().equals(agent.getId());
                if (agentIsDevSourceSystemInTheCompositeLandscape && !existingTrackedObjectNameMappingIsFound) {
                    createChainOfTrackedObjectNameMappingsForNewObject(objectNameMappingsToCreate, trackedObject, compositeLandscape, landscapeItemMap, organizationId, batchMode);
                }
            } catch (Exception ex) {
                log.warn(String.format("Can't use composite landscape %s for tracked object %s", compositeLandscape.getName(), trackedObject), ex);
            }
        }
    }

    /**
     * Acts only when an object is re-created, that is, when the old version was marked deleted. It
     * then clears the related-object-deleted flag on every mapping that carries the new version's
     * group id in the agent's organization. A plain update of a live object changes no mappings.
     */
    @EventListener
    public void updateOnTrackedObjectUpdate(TrackedObjectUpdatedEvent event) {
        log.debug("#updateOnTrackedObjectUpdate(TrackedObjectUpdatedEvent event): {}", event);
        final Agent agent = event.getAgent();
        final TrackedObject newTrackedObjectVersion = event.getNewTrackedObjectVersion();
        final TrackedObject oldTrackedObjectVersion = event.getOldTrackedObjectVersion();
        final String trackedObjectNameForLog = String.format("%s (%s, %s)", newTrackedObjectVersion.getName(), newTrackedObjectVersion.getObjectType(), agent.getSystemId());
        try {
            if (!TrackedObjectType.getObjectTypesThatSupportMapping().contains(newTrackedObjectVersion.getObjectType())) {
                log.trace("Created tracked object {} doesn't support name mapping. Object name mappings won't be updated.", trackedObjectNameForLog);
                return;
            }
            if (!oldTrackedObjectVersion.isDeleted()) {
                log.trace("Tracked object {} is not recreated, just updated. Object name mappings won't be updated.", trackedObjectNameForLog);
                return;
            }
            trackedObjectNameMappingDao.updateRelatedObjectDeletedFlagByTrackedObjectGroupIdsAndOrganizationId(
                false, Collections.singletonList(newTrackedObjectVersion.getGroupId()), agent.getOrganizationId(), event.isBatchMode()
            );
            log.debug("'Related object deleted' flag was reset to 'false' for object name mappings related to re-created target object {}.", trackedObjectNameForLog);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't init object name mappings on update of tracked object %s", trackedObjectNameForLog), ex);
        }
    }

    /**
     * Does not delete any mappings on deletion. It sets the related-object-deleted flag on the
     * mappings with the object's group id, which the update listener clears again if the object is
     * re-created.
     */
    @EventListener
    public void updateOnTrackedObjectDeletion(TrackedObjectDeletedEvent event) {
        log.debug("#updateOnTrackedObjectDeletion(TrackedObjectCreatedEvent event): {}", event);
        final Agent agent = event.getAgent();
        final TrackedObject trackedObject = event.getDeletedTrackedObject();
        final String trackedObjectNameForLog = String.format("%s (%s, %s)", trackedObject.getName(), trackedObject.getObjectType(), agent.getSystemId());
        try {
            if (!TrackedObjectType.getObjectTypesThatSupportMapping().contains(trackedObject.getObjectType())) {
                log.trace("Deleted tracked object {} doesn't support name mapping. Object name mappings won't be updated.", trackedObjectNameForLog);
                return;
            }
            trackedObjectNameMappingDao.updateRelatedObjectDeletedFlagByTrackedObjectGroupIdsAndOrganizationId(
                true, Collections.singletonList(trackedObject.getGroupId()), agent.getOrganizationId(), event.isBatchMode()
            );
            log.debug("'Related object deleted' flag was reset to 'true' for object name mappings related to deleted target object {}.", trackedObjectNameForLog);
        } catch (Exception ex) {
            throw new ApplicationException(String.format("Couldn't update object name mappings on deletion of tracked object %s", trackedObjectNameForLog), ex);
        }
    }

    /**
     * Makes two queries: first the ids of all landscapes that contain the agent, then the binary
     * landscapes among those ids.
     */
    private List<Landscape> getBinaryLandscapesByAgentId(String agentId, String organizationId, boolean batchMode) {
        return landscapeDao
                .searchByCriteria(
                        LandscapeSearchCriteria
                                .builder(organizationId)
                                .landscapeIds(landscapeDao.selectLandscapeIdsByAgentIdAndOrganizationId(agentId, organizationId, batchMode))
                                .binaryLandscape(true)
                                .build(), batchMode
            );
    }

    /**
     * Builds the full mapping chain for a new object on the first source system of a composite.
     * The validator runs before anything is added, so a duplicate-name failure adds no mappings
     * and propagates to the per-composite catch. Each group adds its source mapping and then its
     * target mapping. Every mapping that already has a group id also links that group to the tag
     * of its landscape item.
     */
    private void createChainOfTrackedObjectNameMappingsForNewObject(List<TrackedObjectNameMapping> objectNameMappingsToCreate,
                                                                    TrackedObject trackedObject,
                                                                    CompositeLandscape compositeLandscape,
                                                                    Map<String, LandscapeItem> landscapeItemMap,
                                                                    String organizationId,
                                                                    boolean batchMode) {
        log.debug("Creating a new branch of object name mappings for object {} of type {} for composite landscape {}", trackedObject.getName(), trackedObject.getObjectType(), compositeLandscape.getName());
        List<TrackedObjectNameMappingGroup> trackedObjectNameMappingGroups = trackedObjectNameMappingManager.prepareTrackedObjectNameMappingsForTheSourceDevTrackedObject(trackedObject, compositeLandscape, batchMode);
        compositeLandscapeValidator.requireThatCompositeLandscapeDontHaveDuplicateTechnicalNames(trackedObjectNameMappingGroups, organizationId, batchMode);
        trackedObjectNameMappingGroups.stream().flatMap(trackedObjectNameMappingGroup -> Stream.of(trackedObjectNameMappingGroup.getSourceMapping(), trackedObjectNameMappingGroup.getTargetMapping()))
                .forEach(trackedObjectNameMapping -> {
                    objectNameMappingsToCreate.add(trackedObjectNameMapping);
                    if (trackedObjectNameMapping.getTrackedObjectGroupId() != null) {
                        // The item is looked up in the map of this composite's items; a mapping
                        // for an item outside the composite would give null here.
                        LandscapeItem landscapeItem = landscapeItemMap.get(trackedObjectNameMapping.getLandscapeItemId());
                        tagServiceFacade.addLinksBetweenTagAndTrackedObjectGroup(landscapeItem.getTagId(), trackedObjectNameMapping.getTrackedObjectGroupId(), organizationId, batchMode);
                    }
                });
    }

    /**
     * Re-links mappings for an object created on the first target item of a landscape. It sets the
     * group id on the target-side mapping of this landscape and, when there is a next landscape,
     * on the source-side mapping of that landscape's source item. It also links each re-linked
     * group to its item's tag. It returns true only when the target-side mapping was found; the
     * next-source mapping has no effect on the result.
     */
    private boolean findAndUpdateExistingTrackedObjectNameMappings(List<TrackedObjectNameMapping> objectNameMappingsToUpdate,
                                                                   TrackedObject trackedObject,
                                                                   Landscape landscape,
                                                                   Landscape nextLandscape,
                                                                   Map<String, LandscapeItem> landscapeItemMap,
                                                                   String organizationId,
                                                                   boolean batchMode) {
        boolean trackedObjectNameMappingIsFound = false;
        // source=false restricts the search to target-side mappings on this item.
        TrackedObjectNameMapping objectNameMappingForTargetObject = getTrackedObjectNameMapping(landscape.getFirstTargetLandscapeItem().getId(), trackedObject.getName(), trackedObject.getObjectType(), false, organizationId, batchMode);
        if (objectNameMappingForTargetObject != null) {
            objectNameMappingForTargetObject.setTrackedObjectGroupId(trackedObject.getGroupId());
            objectNameMappingsToUpdate.add(objectNameMappingForTargetObject);
            LandscapeItem targetLandscapeItem = landscapeItemMap.get(landscape.getFirstTargetLandscapeItem().getId());
            tagServiceFacade.addLinksBetweenTagAndTrackedObjectGroup(targetLandscapeItem.getTagId(), trackedObject.getGroupId(), organizationId, batchMode);
            trackedObjectNameMappingIsFound = true;
        }
        if (nextLandscape != null) {
            // This runs whether or not the target mapping above was found, so a next-source
            // mapping alone can still be re-linked.
            TrackedObjectNameMapping objectNameMappingForSourceObject = getTrackedObjectNameMapping(nextLandscape.getSourceLandscapeItemId(), trackedObject.getName(), trackedObject.getObjectType(), true, organizationId, batchMode);
            if (objectNameMappingForSourceObject != null) {
                objectNameMappingForSourceObject.setTrackedObjectGroupId(trackedObject.getGroupId());
                objectNameMappingsToUpdate.add(objectNameMappingForSourceObject);
                LandscapeItem sourceLandscapeItem = landscapeItemMap.get(nextLandscape.getSourceLandscapeItemId());
                tagServiceFacade.addLinksBetweenTagAndTrackedObjectGroup(sourceLandscapeItem.getTagId(), trackedObject.getGroupId(), organizationId, batchMode);
            }
        }
        return trackedObjectNameMappingIsFound;
    }

    /**
     * Returns the first mapping that matches item, side, name and type, or null when none match.
     * If several match, the choice depends on the order the DAO returns them in.
     */
    private TrackedObjectNameMapping getTrackedObjectNameMapping(String landscapeItemId, String name, TrackedObjectType objectType, boolean source, String organizationId, boolean batchMode) {
        return trackedObjectNameMappingDao.searchByCriteria(TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                .landscapeItemIds(Collections.singletonList(landscapeItemId))
                .source(source)
                .objectNames(Collections.singletonList(name))
                .objectTypes(Collections.singletonList(objectType))
                .build(), batchMode)
                .stream()
                .findFirst()
                .orElse(null);
    }

    /**
     * Translates an object name from the source item into the form expected on the given target
     * item. SYSTEM and COMPONENT names have only their party replaced. CHANNEL names have their
     * leading party|component id replaced. ICO and agreement names have both the sender id and the
     * virtual receiver id replaced. Any other type is returned unchanged.
     */
    private String applyMappingForPartsOfNameIfNeeds(TrackedObject trackedObject, Landscape landscape, String targetLandscapeItemId, String organizationId, boolean batchMode) {
        String name = trackedObject.getName();
        String mappedObjectName = name;
        switch (trackedObject.getObjectType()) {
            case SYSTEM:
            case COMPONENT:
                mappedObjectName = mapPartyInComponentIdIfNeeds(TrackedObject.getCommunicationComponentIDFromName(name), organizationId, targetLandscapeItemId, landscape.getSourceLandscapeItemId(), batchMode).toString();
                break;
            case CHANNEL:
                CommunicationChannelID channelID = TrackedObject.getCommunicationChannelIDFromName(name);
                // A blank party becomes an empty string, so a channel with component C1 and no
                // party gives the id "|C1", matching how that id is searched in the name.
                String sourceComponentId = String.format("%s|%s", StringUtils.defaultIfBlank(channelID.getPartyID(), ""), channelID.getComponentID());
                String mappedComponentId = findMappingOrMapPartyInComponentIdIfNeeds(sourceComponentId, organizationId, targetLandscapeItemId, landscape.getSourceLandscapeItemId(), batchMode);
                // Only the first occurrence of the id text, the leading component part, is
                // replaced.
                mappedObjectName = StringUtils.replaceOnce(name, sourceComponentId, mappedComponentId);
                break;
            case ICO:
            case SENDER_AGREEMENT:
            case RECEIVER_AGREEMENT:
                MessageHeaderID messageHeaderID = TrackedObject.getMessageHeaderIdFromName(name);
                // Built the same way as the channel id, so its text can be found in the name by
                // the replaceOnce below.
                String sourceSenderComponentId = String.format("%s|%s", StringUtils.defaultIfBlank(messageHeaderID.getSenderPartyID(), ""), messageHeaderID.getSenderComponentID());
                // The receiver part may be fully empty, which yields just "|". It is mapped only
                // when it is non-empty, and only at the end of the name, where it stands.
                String sourceVirtualReceiverComponentId = String.format("%s|%s", StringUtils.defaultIfBlank(messageHeaderID.getReceiverPartyID(), ""), StringUtils.defaultIfBlank(messageHeaderID.getReceiverComponentID(), ""));
                // A component or system mapping stored in the database takes priority; when none
                // exists, only the party is translated.
                String mappedSenderComponentId = findMappingOrMapPartyInComponentIdIfNeeds(sourceSenderComponentId, organizationId, targetLandscapeItemId, landscape.getSourceLandscapeItemId(), batchMode);
                mappedObjectName = StringUtils.replaceOnce(name, sourceSenderComponentId, mappedSenderComponentId);
                if (!"|".equals(sourceVirtualReceiverComponentId)) {
                    String mappedVirtualReceiverComponentId = findMappingOrMapPartyInComponentIdIfNeeds(sourceVirtualReceiverComponentId, organizationId, targetLandscapeItemId, landscape.getSourceLandscapeItemId(), batchMode);
                    // The receiver id text is taken off the end of the already sender-mapped name,
                    // and the mapped receiver id is appended in its place.
                    mappedObjectName = StringUtils.removeEnd(mappedObjectName, sourceVirtualReceiverComponentId) + mappedVirtualReceiverComponentId;
                }
                break;
        }
        return mappedObjectName;
    }

    /**
     * Returns the component or system name stored for the target item when the database has one.
     * Otherwise it parses the id and translates only its party part through the PARTY mappings.
     */
    private String findMappingOrMapPartyInComponentIdIfNeeds(String sourceComponentId, String organizationId, String targetLandscapeItemId, String sourceLandscapeItemId, boolean batchMode) {
        String mappedComponentId = tryToFindComponentOrSystemMappingInDb(organizationId, targetLandscapeItemId, sourceComponentId, sourceLandscapeItemId, batchMode);
        if (StringUtils.isBlank(mappedComponentId)) {
            mappedComponentId = mapPartyInComponentIdIfNeeds(TrackedObject.getCommunicationComponentIDFromName(sourceComponentId), organizationId, targetLandscapeItemId, sourceLandscapeItemId, batchMode).toString();
        }
        return mappedComponentId;
    }

    /**
     * Builds a copy of the id so the caller's object is never modified. The party is replaced only
     * when it is non-blank and a non-blank PARTY mapping exists for the target item; the component
     * part is always kept as is.
     */
    private CommunicationComponentID mapPartyInComponentIdIfNeeds(CommunicationComponentID sourceComponentId, String organizationId, String targetLandscapeItemId, String sourceLandscapeItemId, boolean batchMode) {
        CommunicationComponentID mappedComponentId = CommunicationComponentID.builder()
                .partyID(sourceComponentId.getPartyID())
                .componentID(sourceComponentId.getComponentID())
                .build();
        if (StringUtils.isNotBlank(sourceComponentId.getPartyID())) {
            String mappedParty = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(organizationId, targetLandscapeItemId, TrackedObjectType.PARTY, sourceComponentId.getPartyID(), sourceLandscapeItemId, batchMode);
            if (StringUtils.isNotBlank(mappedParty)) {
                mappedComponentId.setPartyID(mappedParty);
            }
        }
        return mappedComponentId;
    }

    /**
     * Looks up the known id as a COMPONENT first and falls back to a SYSTEM lookup only when that
     * returns null. In both cases the search runs across the same landscape from the known item to
     * the target item.
     */
    private String tryToFindComponentOrSystemMappingInDb(String organizationId, String targetLandscapeItemId, String knownComponentId, String knownLandscapeItemId, boolean batchMode) {
        String mappedComponent = trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(organizationId, targetLandscapeItemId, TrackedObjectType.COMPONENT, knownComponentId, knownLandscapeItemId, batchMode);
        if (mappedComponent != null) {
            return mappedComponent;
        }
        return trackedObjectNameMappingDao.lookupObjectNameOnSpecifiedLandscapeItemAcrossTheSameLandscape(organizationId, targetLandscapeItemId, TrackedObjectType.SYSTEM, knownComponentId, knownLandscapeItemId, batchMode);
    }

    /**
     * Collects the system ids of every item in every member landscape and checks for the agent's
     * system id, so an agent counts as used wherever it appears, as source or as target.
     */
    private boolean agentIsUsedInCompositeLandscape(Agent agent, CompositeLandscape compositeLandscape) {
        Set<String> agentSystemIdsUsedInCompositeLandscape = compositeLandscape.getLandscapes().stream()
                .flatMap(landscape -> landscape.getLandscapeItems().stream())
                .map(LandscapeItem::getAgentSystemId)
                .collect(Collectors.toSet());
        return agentSystemIdsUsedInCompositeLandscape.contains(agent.getSystemId());
    }
}
