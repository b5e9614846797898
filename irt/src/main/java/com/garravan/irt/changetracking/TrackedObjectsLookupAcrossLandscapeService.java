/*
 * Finds the tracked objects that correspond to one requested object on the different agents of a
 * landscape, and stamps each result with the landscape and landscape item it came from. There are
 * two paths. The name path builds a map from landscape item id to object names and queries each
 * item's agent by name. On the PRO platform those names come from transport configurations and
 * scenario mapping; otherwise the same name is used on every non-virtual item. The group-id path
 * serves binary landscapes when only development objects are wanted: it consolidates object name
 * mappings across predecessor and successor landscapes, or across a composite landscape through
 * global correlation ids, into item id to group ids, then queries the source items of the
 * development landscapes. That path rewrites the request's group ids before consolidation reads
 * them, so the order of those two calls matters.
 */
package com.garravan.irt.changetracking;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectNameMappingSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.LookupObjectNameMappingsAcrossCompositeLandscapeRequest;
import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.dto.response.LookupObjectNameMappingsAcrossCompositeLandscapeResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeItem;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.enumeration.TransportConfigurationDataType;
import com.garravan.irt.common.model.transport.TransportConfiguration;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectNameMappingDao;
import com.garravan.irt.dao.daowrapper.TransportConfigurationDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.transport.dto.TransportConfigurationObjectMetadata;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service. The DAOs and search services arrive through the constructor, but the transport
 * configuration locator is field-injected, so it is only set after construction.
 */
@Service
public class TrackedObjectsLookupAcrossLandscapeService implements TrackedObjectsLookupAcrossLandscapeServiceFacade {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectsLookupAcrossLandscapeService.class);

    /**
     * Data access and landscape lookup collaborators. They are set once in the constructor and
     * never reassigned, and they are shared by every lookup running on this singleton.
     */
    private final TrackedObjectDao trackedObjectDao;
    private final TransportConfigurationDao transportConfigurationDao;
    private final TrackedObjectNameMappingDao trackedObjectNameMappingDao;
    private final LandscapeSearchService landscapeSearchService;
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    /**
     * Used only on the PRO name path. It builds per-item transport configuration metadata and
     * translates an object name from one system to another.
     */
    @Autowired
    private TransportConfigurationServiceLocator transportConfigurationServiceLocator;

    /**
     * <ul>
     * <li>If the landscape is binary and the flag {@code onlyDevelopmentObjects} is {@code true},
     * only the development tracked objects from the source agents of the development landscapes are returned</li>
     * <li>Otherwise:
     * <ul>
     * <li>the mapping between landscape items and tracked object names to fetch is built</li>
     * <li>the tracked objects are fetched from the agents of the mapped landscape items</li>
     * <li>each fetched tracked object gets the landscape and landscape item in which it has been found</li>
     * </ul>
     * </li>
     * </ul>
     *
     * @return the list of tracked objects with filled landscape and landscape item fields
     */
    @Override
    public List<TrackedObject> lookupTrackedObjectsAcrossLandscape(
            String landscapeId,
            LookupTrackedObjectsAcrossLandscapeRequest lookupRequest,
            String organizationId,
            boolean onlyDevelopmentObjects,
            boolean batchMode
    ) {
        log.debug("#lookupTrackedObjectsAcrossLandscape(String landscapeId, LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, String organizationId, boolean onlyDevelopmentObjects): {}, {}, {}, {}, {}",
                landscapeId, lookupRequest, organizationId, onlyDevelopmentObjects, batchMode);

        // Fail fast before any database work. The agent id is needed for the landscape membership
        // check below, and the name, agent and type drive the PRO name mapping.
        Assert.notNull(landscapeId, "Landscape Id must be not null!");
        Assert.notNull(lookupRequest.getObjectName(), "Object name must be not null!");
        Assert.notNull(lookupRequest.getAgentId(), "Agent Id must be not null!");
        Assert.notNull(lookupRequest.getObjectType(), "Object type must be not null!");
        Assert.notNull(organizationId, "Organization Id must be not null!");

        // Loads the landscape and checks that one of its items belongs to the requesting agent, so
        // every later step may assume the agent is part of this landscape.
        Landscape landscape = landscapeSearchService.getAndValidateThatLandscapeContainsItemWithAgentId(
                landscapeId,
                organizationId,
                lookupRequest.getAgentId(),
                batchMode
        );

        // Only a binary landscape with onlyDevelopmentObjects set takes the group-id path. In
        // every other case the flag is passed on as onlySourceObjects, so a non-binary landscape
        // with the flag true returns only what is found on its source item.
        if (landscape.isBinary() && onlyDevelopmentObjects) {
            return lookupDevelopmentTrackedObjectsAcrossLandscape(lookupRequest, landscape, batchMode);
        } else {
            return lookupTrackedObjectsAcrossLandscape(lookupRequest, landscape, onlyDevelopmentObjects, batchMode);
        }
    }

    /**
     * Name-based lookup on a single landscape. It first resolves which object names to search on
     * which landscape item, then queries each matching item's agent with those names and the
     * requested type.
     */
    @Override
    public List<TrackedObject> lookupTrackedObjectsAcrossLandscape(
            LookupTrackedObjectsAcrossLandscapeRequest lookupRequest,
            Landscape landscape,
            boolean onlySourceObjects,
            boolean batchMode
    ) {
        log.debug("#lookupTrackedObjectsAcrossLandscape(LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, Landscape landscape, boolean onlySourceObjects, boolean batchMode): {}, {}, {}, {}",
                lookupRequest, landscape, onlySourceObjects, batchMode);
        // Keys are landscape item ids and values are the names to search on that item. Items
        // missing from this map are not queried at all.
        Map<String, Set<String>> landscapeItemIdToObjectNamesMap = buildLandscapeItemIdToObjectNamesMapOld(lookupRequest, landscape, batchMode);
        return getTrackedObjectsFromSourceAndTargetAgentsForNonBinaryLandscapes(landscape, landscapeItemIdToObjectNamesMap, lookupRequest.getObjectType(), lookupRequest.isDoesSelectOnlyLastObjects(), onlySourceObjects, batchMode);
    }

    /**
     * Group-id lookup for binary landscapes. It walks back to the landscapes that have no
     * predecessors, handles object types without mapping support by name on the first such
     * landscape's source agent, and handles the remaining group ids through backward name-mapping
     * consolidation. The results are then fetched from the source item of each development
     * landscape.
     */
    @Override
    public List<TrackedObject> lookupDevelopmentTrackedObjectsAcrossLandscape(
            LookupTrackedObjectsAcrossLandscapeRequest lookupRequest,
            Landscape currentLandscape,
            boolean batchMode
    ) {
        log.debug("#lookupTrackedObjectsAcrossLandscape(LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, Landscape currentLandscape, boolean batchMode): {}, {}, {}",
                lookupRequest, currentLandscape, batchMode);
        List<Landscape> developmentLandscapes = new ArrayList<>();
        // Collects every landscape reached by following predecessors until none remain. If the
        // current landscape has no predecessors, it is its own development landscape. A landscape
        // reachable through two branches is added twice, which only repeats a query whose results
        // the set below absorbs.
        determineDevelopmentLandscapes(currentLandscape, developmentLandscapes);

        // called before the consolidation because it leaves in the request only the group ids of objects that support mapping
        Set<TrackedObject> trackedObjects = new HashSet<>(lookupDevelopmentTrackedObjectsThatHaveOnlyIdenticalNameAcrossTheCompositeLandscapeAndFilterRelatedGroupIds(lookupRequest, developmentLandscapes.get(0).getSourceAgentId(), currentLandscape.getOrganizationId(), batchMode));

        long startTime = System.currentTimeMillis();
        // Only a backward lookup is requested, because development objects lie on the predecessor
        // side of the current landscape.
        LookupObjectNameMappingsAcrossCompositeLandscapeResponse lookupResult = consolidateObjectMappingAcrossCompositeLandscape(
                LookupObjectNameMappingsAcrossCompositeLandscapeRequest.builder()
                        .trackedObjectGroupIds(lookupRequest.getTrackedObjectGroupIds())
                        .landscape(currentLandscape)
                        .doBackwardLookup(true)
                        .build(),
                batchMode
        );
        log.info("DURATION OF consolidateObjectMappingAcrossLandscape: {} ms", System.currentTimeMillis() - startTime);

        // onlySourceObjects is true, so on each development landscape only its source item is
        // queried. Items absent from the consolidation map are skipped.
        for (Landscape developmentLandscape : developmentLandscapes) {
            trackedObjects.addAll(
                    getTrackedObjectsFromSourceAndTargetAgents(
                            developmentLandscape,
                            lookupResult.getLandscapeItemIdToTrackedObjectGroupIdsMap(),
                            lookupRequest.isDoesSelectOnlyLastObjects(),
                            true, batchMode
                    )
            );
        }
        // The set merges the name-based and mapping-based results, and removes duplicates as far
        // as TrackedObject equality allows. The order of the returned list is therefore not
        // defined.
        return new ArrayList<>(trackedObjects);
    }

    @Override
    public LookupObjectNameMappingsAcrossCompositeLandscapeResponse consolidateObjectMappingAcrossCompositeLandscape(
            LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest,
            boolean batchMode
    ) {
        log.debug("#consolidateObjectMappingAcrossCompositeLandscape(LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest, boolean batchMode): {}, {}",
                lookupRequest, batchMode
        );
        // Each failed requirement below ends in an IllegalArgumentException carrying the given
        // message.
        Validator<IllegalArgumentException> requestValidator = new Validator<>(IllegalArgumentException::new, false, "");
        requestValidator.requireObjectIsNotNull(lookupRequest.getLandscape(), "Landscape must be initialized in the lookup request");
        requestValidator.requireObjectIsNotNull(lookupRequest.getTrackedObjectGroupIds(), "Tracked Object Group Ids must be initialized in the lookup request");

        // A landscape outside any composite landscape has no stored global correlation ids, so
        // they are derived by walking correlation ids along predecessors and successors. Inside a
        // composite landscape, the stored global correlation ids are used directly.
        if (lookupRequest.getLandscape().getCompositeLandscapeId() == null) {
            return consolidateObjectMappingAcrossCompositeLandscapeUsingGroupIdsCorrelation(lookupRequest, batchMode);
        } else {
            return consolidateObjectMappingAcrossCompositeLandscapeUsingGlobalCorrelationId(lookupRequest, batchMode);
        }
    }

    /**
     * Builds the response by graph traversal. Each requested direction recursively gathers the
     * name mappings of every landscape it reaches. The landscapes are then ordered from the head
     * of the chain, so that global correlation ids propagate in that order.
     */
    protected LookupObjectNameMappingsAcrossCompositeLandscapeResponse consolidateObjectMappingAcrossCompositeLandscapeUsingGroupIdsCorrelation(
            LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest,
            boolean batchMode
    ) {
        log.debug("#consolidateObjectMappingAcrossCompositeLandscapeUsingGroupIdsCorrelation(LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest, boolean batchMode): {}, {}",
                lookupRequest, batchMode
        );
        LookupObjectNameMappingsAcrossCompositeLandscapeResponse response = new LookupObjectNameMappingsAcrossCompositeLandscapeResponse();

        // Shared by both directions. Entries are only added when absent, so the current landscape,
        // which both passes visit first, keeps the mappings found by the first pass.
        Map<String, List<TrackedObjectNameMapping>> landscapeIdToObjectNameMappingsMap = new HashMap<>();

        if (lookupRequest.isDoBackwardLookup()) {
            determineObjectNameMappingsPerLandscapeAndFillLandscapeItemsMapInSpecifiedDirection(
                    landscapeIdToObjectNameMappingsMap,
                    response.getLandscapeItemsMap(),
                    lookupRequest.getLandscape(),
                    lookupRequest.getTrackedObjectGroupIds(),
                    LookupDirection.BACKWARD, batchMode
            );
        }
        if (lookupRequest.isDoForwardLookup()) {
            determineObjectNameMappingsPerLandscapeAndFillLandscapeItemsMapInSpecifiedDirection(
                    landscapeIdToObjectNameMappingsMap,
                    response.getLandscapeItemsMap(),
                    lookupRequest.getLandscape(),
                    lookupRequest.getTrackedObjectGroupIds(),
                    LookupDirection.FORWARD, batchMode
            );
        }

        // Backward, the current landscape comes first and is followed by its predecessors in
        // breadth-first order; reversing the list puts the farthest predecessor first and the
        // current landscape last. Forward, the successors are appended, and the current landscape
        // is added only if the backward pass did not add it already. Example: for chain A→B→C and
        // request B in both directions, backward gives [B, A], reversed to [A, B], and forward
        // appends [C], giving [A, B, C].
        List<Landscape> landscapesToProcessFromTheHeadOfCompositeLandscape = new ArrayList<>();

        if (lookupRequest.isDoBackwardLookup()) {
            landscapesToProcessFromTheHeadOfCompositeLandscape.addAll(
                    prepareFlatSuccessorsOrPredecessorsListForBSFTraversal(
                            lookupRequest.getLandscape(),
                            Landscape::getPredecessors,
                            true
                    )
            );
            Collections.reverse(landscapesToProcessFromTheHeadOfCompositeLandscape);
        }
        if (lookupRequest.isDoForwardLookup()) {
            landscapesToProcessFromTheHeadOfCompositeLandscape.addAll(
                    prepareFlatSuccessorsOrPredecessorsListForBSFTraversal(
                            lookupRequest.getLandscape(),
                            Landscape::getSuccessors,
                            !lookupRequest.isDoBackwardLookup()
                    )
            );
        }
        // The processing order matters: fillLookupResponse gives each group id the global id it
        // meets first, so landscapes closer to the head decide the shared ids.
        fillLookupResponse(response, landscapesToProcessFromTheHeadOfCompositeLandscape, landscapeIdToObjectNameMappingsMap);

        return response;
    }

    /**
     * Composite-landscape variant. It relies on the global correlation ids already stored on the
     * name mappings rather than on traversing landscape links.
     */
    protected LookupObjectNameMappingsAcrossCompositeLandscapeResponse consolidateObjectMappingAcrossCompositeLandscapeUsingGlobalCorrelationId(
            LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest,
            boolean batchMode
    ) {
        log.debug("#consolidateObjectMappingAcrossCompositeLandscapeUsingGlobalCorrelationId(LookupObjectNameMappingsAcrossCompositeLandscapeRequest lookupRequest, boolean batchMode): {}, {}",
                lookupRequest, batchMode
        );
        // The organization of the requested landscape scopes the composite landscape lookup and
        // both mapping queries.
        String organizationId = lookupRequest.getLandscape().getOrganizationId();
        LookupObjectNameMappingsAcrossCompositeLandscapeResponse response = new LookupObjectNameMappingsAcrossCompositeLandscapeResponse();

        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
                lookupRequest.getLandscape().getCompositeLandscapeId(),
                organizationId,
                batchMode
        );
        // Only the source item and first target item of each member landscape are registered. The
        // grouping below finds each mapping's landscape through this map, so it depends on every
        // returned mapping belonging to one of these items.
        compositeLandscape.getLandscapes().forEach(landscape -> {
            response.getLandscapeItemsMap().put(landscape.getSourceLandscapeItemId(), landscape.getSourceLandscapeItem());
            response.getLandscapeItemsMap().put(landscape.getFirstTargetLandscapeItemId(), landscape.getFirstTargetLandscapeItem());
        });

        // The global ids come from mappings of the requested group ids on the current landscape's
        // items. Those ids then pull in the correlated mappings from every member landscape.
        List<String> globalCorrelationIds = trackedObjectNameMappingDao.selectGlobalCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
                lookupRequest.getTrackedObjectGroupIds(),
                Utils.getValuesList(lookupRequest.getLandscape().getLandscapeItems(), AbstractEntity::getId),
                organizationId, batchMode
        );

        // The mappings are grouped by the landscape that owns their item, so fillLookupResponse
        // can process them landscape by landscape.
        Map<String, List<TrackedObjectNameMapping>> landscapeIdToObjectNameMappingsMap = trackedObjectNameMappingDao.searchByCriteria(
                        TrackedObjectNameMappingSearchCriteria.builder(organizationId)
                                .globalCorrelationIds(globalCorrelationIds)
                                .build(), batchMode
                )
                .stream()
                .collect(Collectors.groupingBy(objectNameMapping -> response.getLandscapeItemsMap().get(objectNameMapping.getLandscapeItemId()).getLandscapeId()));

        // The member landscapes are processed in the order the composite landscape lists them.
        fillLookupResponse(response, compositeLandscape.getLandscapes(), landscapeIdToObjectNameMappingsMap);
        return response;
    }

    /**
     * Fills three maps of the response from per-landscape mappings: landscape item id to group
     * ids, group id to global correlation id, and global correlation id to all of its mappings.
     * The landscapes are processed in the given order.
     */
    private void fillLookupResponse(LookupObjectNameMappingsAcrossCompositeLandscapeResponse response, List<Landscape> landscapesToProcessFromTheHeadOfCompositeLandscape, Map<String, List<TrackedObjectNameMapping>> landscapeIdToObjectNameMappingsMap) {
        // Every known item starts with an empty set. This way each item in the items map appears
        // in the result even without mappings, and the later get(...).add finds a set for any
        // mapping whose item is registered.
        for (LandscapeItem landscapeItem : response.getLandscapeItemsMap().values()) {
            response.getLandscapeItemIdToTrackedObjectGroupIdsMap().put(landscapeItem.getId(), new HashSet<>());
        }
        for (Landscape landscape : landscapesToProcessFromTheHeadOfCompositeLandscape) {
            // A landscape with no collected mappings contributes nothing, but it is still
            // iterated.
            List<TrackedObjectNameMapping> objectNameMappingsForCurrentLandscape = landscapeIdToObjectNameMappingsMap.getOrDefault(landscape.getId(), new ArrayList<>());

            // Mappings without a group id are not added to an item's group id set, but they are
            // still correlated below.
            objectNameMappingsForCurrentLandscape.stream()
                    .filter(objectNameMapping -> objectNameMapping.getTrackedObjectGroupId() != null)
                    .forEach(objectNameMapping -> response.getLandscapeItemIdToTrackedObjectGroupIdsMap().get(objectNameMapping.getLandscapeItemId()).add(objectNameMapping.getTrackedObjectGroupId()));

            // Within one landscape, mappings that share a correlation id describe the same object
            // on its source and target items.
            Map<String, List<TrackedObjectNameMapping>> correlationIdToObjectNameMappingsMap = Utils.buildMultiValueMapFromList(
                    objectNameMappingsForCurrentLandscape,
                    TrackedObjectNameMapping::getCorrelationId, Function.identity()
            );
            for (List<TrackedObjectNameMapping> objectNameMappingsWithTheSameCorrelationId : correlationIdToObjectNameMappingsMap.values()) {
                // Without a composite landscape, the source mapping's group id receives a new
                // random id only if it has none yet. If it got one earlier as a target in a
                // landscape nearer the head, that id is kept. Example: X is the source in A and Y
                // its target; X gets G1 and Y gets G1. Then Y is the source in B and Z its target:
                // Y keeps G1, so Z also gets G1. The whole chain shares G1. A correlation group
                // without a source mapping is ignored.
                if (landscape.getCompositeLandscapeId() == null) {
                    objectNameMappingsWithTheSameCorrelationId.stream()
                            .filter(TrackedObjectNameMapping::isSource)
                            .findFirst()
                            .ifPresent(sourceObjectNameMapping -> {
                                response.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().putIfAbsent(sourceObjectNameMapping.getTrackedObjectGroupId(), UUID.randomUUID().toString());

                                String globalCorrelationId = response.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().get(sourceObjectNameMapping.getTrackedObjectGroupId());

                                // Targets are overwritten rather than kept, so a target always
                                // takes the global id of the source it is correlated with in this
                                // landscape.
                                objectNameMappingsWithTheSameCorrelationId.stream()
                                        .filter(TrackedObjectNameMapping::isTarget)
                                        .forEach(targetObjectNameMapping -> response.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().put(targetObjectNameMapping.getTrackedObjectGroupId(), globalCorrelationId));

                                // Every mapping of the correlation group, source and targets
                                // alike, is filed under the shared global id. Mappings therefore
                                // accumulate across all landscapes in the chain.
                                response.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().putIfAbsent(globalCorrelationId, new ArrayList<>());
                                response.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().get(globalCorrelationId).addAll(objectNameMappingsWithTheSameCorrelationId);
                            });
                } else {
                    // Inside a composite landscape the stored global correlation id is used as it
                    // stands. Mappings without a group id are still listed under their global id.
                    objectNameMappingsWithTheSameCorrelationId.forEach(objectNameMapping -> {
                        if (objectNameMapping.getTrackedObjectGroupId() != null) {
                            response.getTrackedObjectGroupIdToGlobalMappingCorrelationIdMap().put(objectNameMapping.getTrackedObjectGroupId(), objectNameMapping.getGlobalCorrelationId());
                        }
                        response.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().putIfAbsent(objectNameMapping.getGlobalCorrelationId(), new ArrayList<>());
                        response.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().get(objectNameMapping.getGlobalCorrelationId()).add(objectNameMapping);
                    });
                }
            }
        }
    }

    /**
     * Breadth-first flattening of the predecessor or successor graph: first the direct neighbours,
     * then their neighbours, and so on. There is no visited check, so a landscape reachable by two
     * paths is listed once per path.
     */
    public List<Landscape> prepareFlatSuccessorsOrPredecessorsListForBSFTraversal(
            Landscape landscape,
            Function<Landscape, List<Landscape>> landscapesFetcher,
            boolean addRequestedLandscapeToTheList
    ) {
        List<Landscape> landscapes = new ArrayList<>();

        if (addRequestedLandscapeToTheList) {
            landscapes.add(landscape);
        }

        // The starting landscape is never queued itself; whether it appears in the list depends
        // only on the flag.
        Queue<Landscape> landscapeToAdd = new ArrayDeque<>(landscapesFetcher.apply(landscape));

        while (!landscapeToAdd.isEmpty()) {
            Landscape currentLandscape = landscapeToAdd.poll();
            landscapes.add(currentLandscape);
            landscapeToAdd.addAll(landscapesFetcher.apply(currentLandscape));
        }
        return landscapes;
    }

    /**
     * Selects whether the recursive mapping discovery follows predecessors and source-side
     * mappings (BACKWARD) or successors and target-side mappings (FORWARD).
     */
    enum LookupDirection {
        BACKWARD, FORWARD;

        public boolean isForward() {
            if (this.equals(FORWARD)) {
                return true;
            }
            return false;
        }

        public boolean isBackward() {
            if (this.equals(BACKWARD)) {
                return true;
            }
            return false;
        }
    }

    /**
     * Depth-first recursion down the predecessor links. Only landscapes without predecessors are
     * added to the accumulator.
     */
    private void determineDevelopmentLandscapes(Landscape currentBinaryLandscape, List<Landscape> developmentLandscapesAcc) {
        if (currentBinaryLandscape.getPredecessors().isEmpty()) {
            developmentLandscapesAcc.add(currentBinaryLandscape);
            return;
        }

        for (Landscape predecessor : currentBinaryLandscape.getPredecessors()) {
            determineDevelopmentLandscapes(predecessor, developmentLandscapesAcc);
        }
    }

    /**
     * Recursive discovery for one direction. On each landscape it finds the correlation ids of
     * mappings for the incoming group ids on that landscape's items, and loads every mapping with
     * those correlation ids. It records those mappings and the landscape's items, then passes the
     * group ids on the chosen side to each neighbour in that direction. An empty incoming list
     * still triggers queries, and the recursion stops where a landscape has no neighbours.
     */
    private void determineObjectNameMappingsPerLandscapeAndFillLandscapeItemsMapInSpecifiedDirection(
            Map<String, List<TrackedObjectNameMapping>> landscapeIdToObjectNameMappingsMap,
            Map<String, LandscapeItem> landscapeItemsMap,
            Landscape landscape,
            List<String> trackedObjectGroupIdsToLookup,
            LookupDirection lookupDirection,
            boolean batchMode
    ) {
        // Backward keeps source-side mappings and steps to predecessors; forward keeps target-side
        // mappings and steps to successors.
        Function<TrackedObjectNameMapping, Boolean> filterPredicate = lookupDirection.isBackward() ? TrackedObjectNameMapping::isSource : TrackedObjectNameMapping::isTarget;
        Function<Landscape, List<Landscape>> landscapesFetcher = lookupDirection.isBackward() ? Landscape::getPredecessors : Landscape::getSuccessors;

        List<String> correlationIdsOfMappingsFromCurrentLandscape = trackedObjectNameMappingDao.selectCorrelationIdsByTrackedObjectGroupIdsAndLandscapeItemIds(
                trackedObjectGroupIdsToLookup,
                Utils.getValuesList(landscape.getLandscapeItems(), AbstractEntity::getId),
                landscape.getOrganizationId(), batchMode
        );
        // Loading by correlation id rather than by group id also brings in the correlated mappings
        // of other group ids, which is how the next hop learns which group ids to follow.
        List<TrackedObjectNameMapping> objectNameMappingsForCurrentLandscape = trackedObjectNameMappingDao.searchByCriteria(
                TrackedObjectNameMappingSearchCriteria.builder(landscape.getOrganizationId())
                        .correlationIds(correlationIdsOfMappingsFromCurrentLandscape)
                        .build(), batchMode
        );
        // The first visit to a landscape wins, so a landscape reached twice, or by both
        // directions, keeps the mappings of its first visit.
        landscapeIdToObjectNameMappingsMap.putIfAbsent(landscape.getId(), objectNameMappingsForCurrentLandscape);

        // These items feed fillLookupResponse, which creates an empty group id set for each of
        // them.
        landscape.getLandscapeItems().forEach(landscapeItem -> landscapeItemsMap.putIfAbsent(landscapeItem.getId(), landscapeItem));

        // A mapping without a group id would pass a null into the next hop's query list.
        List<String> trackedObjectGroupIdsToLookupInSuccessors = objectNameMappingsForCurrentLandscape.stream()
                .filter(filterPredicate::apply)
                .map(TrackedObjectNameMapping::getTrackedObjectGroupId)
                .collect(Collectors.toList());

        landscapesFetcher.apply(landscape).forEach(currentLandscape ->
                determineObjectNameMappingsPerLandscapeAndFillLandscapeItemsMapInSpecifiedDirection(
                        landscapeIdToObjectNameMappingsMap, landscapeItemsMap, currentLandscape,
                        trackedObjectGroupIdsToLookupInSuccessors,
                        lookupDirection, batchMode
                ));
    }

    /**
     * Splits the requested groups by type. Types that support mapping keep their group id for the
     * consolidation. For every other type, the last objects with the same name and type on the
     * development agent are collected straight away. The request's group id list is then
     * overwritten with the kept ids.
     */
    private Set<TrackedObject> lookupDevelopmentTrackedObjectsThatHaveOnlyIdenticalNameAcrossTheCompositeLandscapeAndFilterRelatedGroupIds(
            LookupTrackedObjectsAcrossLandscapeRequest lookupRequest,
            String agentIdOfDevelopmentSystem,
            String organizationId,
            boolean batchMode
    ) {
        Set<TrackedObject> developmentTrackedObjects = new HashSet<>();
        List<String> filteredGroupIds = new ArrayList<>();
        // Only the last object of each requested group is examined, so each group is classified by
        // its current object type.
        trackedObjectDao.searchByCriteria(
                        TrackedObjectSearchCriteria.builder(organizationId)
                                .groupIds(lookupRequest.getTrackedObjectGroupIds())
                                .isLastObjects(true)
                                .build(), batchMode
                )
                .forEach(trackedObject -> {
                    boolean objectCanHaveMapping = TrackedObjectType.getObjectTypesThatSupportMapping().contains(trackedObject.getObjectType());
                    if (objectCanHaveMapping) {
                        filteredGroupIds.add(trackedObject.getGroupId());
                    } else {
                        // Objects of these types are matched across landscapes by identical name
                        // only, so one query per object runs against the development agent.
                        developmentTrackedObjects.addAll(
                                trackedObjectDao.searchByCriteria(
                                        TrackedObjectSearchCriteria.builder(organizationId)
                                                .agentId(agentIdOfDevelopmentSystem)
                                                .objectNames(Collections.singletonList(trackedObject.getName()))
                                                .objectTypes(Collections.singletonList(trackedObject.getObjectType()))
                                                .isLastObjects(true)
                                                .build(), batchMode
                                )
                        );
                    }
                });
        // This is a side effect on the caller's request object; the caller builds the
        // consolidation request from this reduced list.
        lookupRequest.setTrackedObjectGroupIds(filteredGroupIds);

        return developmentTrackedObjects;
    }

    /**
     * Non-PRO name mapping: the object is assumed to have the same name on every non-virtual item.
     * Virtual items get no entry and are therefore never queried.
     */
    private Map<String, Set<String>> buildNonVirtualLandscapeItemIdToObjectNamesMap(Landscape landscape, String currentObjectName) {
        Map<String, Set<String>> nonVirtualLandscapeItemIdToObjectNameMap = new HashMap<>();

        for (LandscapeItem landscapeItem : landscape.getLandscapeItems()) {
            if (!landscapeItem.isVirtual()) {
                nonVirtualLandscapeItemIdToObjectNameMap.put(landscapeItem.getId(), Collections.singleton(currentObjectName));
            }
        }
        return nonVirtualLandscapeItemIdToObjectNameMap;
    }

    /**
     * Stamps each object with its landscape name, a label of the form "agentSystemId
     * (systemDescription)", and the item's position in the landscape's item list. For example, the
     * third item gives 2, and an item not found by equals gives -1.
     */
    private void fillLandscapeAndLandscapeItem(List<TrackedObject> trackedObjects, Landscape landscape, LandscapeItem landscapeItem) {
        int numberOfComparisonOrder = landscape.getLandscapeItems().indexOf(landscapeItem);
        for (TrackedObject trackedObject : trackedObjects) {
            trackedObject.setLandscape(landscape.getName());
            trackedObject.setLandscapeItem(
                    String.format("%s (%s)",
                            landscapeItem.getAgentSystemId(),
                            landscapeItem.getSystemDescription())
            );
            trackedObject.setNumberOfComparisonOrder(numberOfComparisonOrder);
        }
    }

    /**
     * Name-based fetch. It queries only items that have names in the map and, when
     * onlySourceObjects is set, only the landscape's source item. Each query combines the item's
     * agent, the single object type and that item's names.
     */
    @Deprecated
    private List<TrackedObject> getTrackedObjectsFromSourceAndTargetAgentsForNonBinaryLandscapes(
            Landscape landscape,
            Map<String, Set<String>> landscapeItemIdToObjectNameMap,
            TrackedObjectType objectType,
            boolean doesSelectOnlyLastObjects,
            boolean onlySourceObjects, boolean batchMode
    ) {
        return landscape.getLandscapeItems()
                .stream()
                .filter(landscapeItem -> landscapeItemIdToObjectNameMap.containsKey(landscapeItem.getId()) && (!onlySourceObjects || landscape.getSourceLandscapeItemId().equals(landscapeItem.getId())))
                .flatMap(
                        landscapeItem -> {
                            TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                                    .objectTypes(Collections.singletonList(objectType))
                                    .objectNames(new ArrayList<>(landscapeItemIdToObjectNameMap.get(landscapeItem.getId())))
                                    .agentId(landscapeItem.getAgentId())
                                    .isLastObjects(doesSelectOnlyLastObjects)
                                    .build();
                            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
                            fillLandscapeAndLandscapeItem(trackedObjects, landscape, landscapeItem);
                            return trackedObjects.stream();
                        }
                )
                .collect(Collectors.toList());
    }

    /**
     * Group-id counterpart of the name-based fetch. Items come from the consolidation map, and no
     * object type is applied, because a group id already identifies the object.
     */
    private List<TrackedObject> getTrackedObjectsFromSourceAndTargetAgents(
            Landscape landscape,
            Map<String, Set<String>> landscapeItemIdToTrackedObjectGroupIdsMap,
            boolean doesSelectOnlyLastObjects,
            boolean onlySourceObjects, boolean batchMode
    ) {
        return landscape.getLandscapeItems()
                .stream()
                .filter(landscapeItem -> landscapeItemIdToTrackedObjectGroupIdsMap.containsKey(landscapeItem.getId()) && (!onlySourceObjects || landscape.getSourceLandscapeItemId().equals(landscapeItem.getId())))
                .flatMap(
                        landscapeItem -> {
                            TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                                    .groupIds(new ArrayList<>(landscapeItemIdToTrackedObjectGroupIdsMap.get(landscapeItem.getId())))
                                    .agentId(landscapeItem.getAgentId())
                                    .isLastObjects(doesSelectOnlyLastObjects)
                                    .build();
                            List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
                            fillLandscapeAndLandscapeItem(trackedObjects, landscape, landscapeItem);
                            return trackedObjects.stream();
                        }
                )
                .collect(Collectors.toList());
    }

    /**
     * Chooses how object names differ between items. PRO landscapes resolve them through transport
     * configurations and scenario mapping; all other platforms reuse the requested name on each
     * non-virtual item.
     */
    private Map<String, Set<String>> buildLandscapeItemIdToObjectNamesMapOld(LookupTrackedObjectsAcrossLandscapeRequest lookupRequest, Landscape landscape, boolean batchMode) {
        Map<String, Set<String>> landscapeItemIdToObjectNamesMap = new HashMap<>();
        if (landscape.getPlatform() == Platform.PRO) {
            landscapeItemIdToObjectNamesMap.putAll(
                    buildLandscapeItemIdToObjectNamesMapForPro(
                            landscape, lookupRequest.getObjectName(), lookupRequest.getAgentId(), lookupRequest.getObjectType(), batchMode
                    )
            );
        } else {
            landscapeItemIdToObjectNamesMap.putAll(buildNonVirtualLandscapeItemIdToObjectNamesMap(landscape, lookupRequest.getObjectName()));
        }
        return landscapeItemIdToObjectNamesMap;
    }

    // algorithm
    // 1. select the last source tracked objects of the given type (only the current one by name if the current agent is the source agent)
    // 2. select the latest transport configurations of these objects in the landscape
    // 3. build landscapeItemIdToObjectNamesMap for the source object or for the target object
    private Map<String, Set<String>> buildLandscapeItemIdToObjectNamesMapForPro(
            Landscape landscape,
            String currentObjectName,
            String currentAgentId,
            TrackedObjectType objectType,
            boolean batchMode
    ) {
        // The rest of the algorithm branches on whether the requesting agent is the landscape's
        // source agent or one of its target agents.
        boolean isCurrentAgentSourceAgent = landscape.getSourceLandscapeItem().getAgentId().equals(currentAgentId);

        // 1
        LandscapeItem sourceLandscapeItem = landscape.getSourceLandscapeItem();
        TrackedObjectSearchCriteria searchCriteria = TrackedObjectSearchCriteria.builder(landscape.getOrganizationId())
                .agentId(sourceLandscapeItem.getAgentId())
                .objectTypes(Collections.singletonList(objectType))
                .isLastObjects(true)
                .build();
        // On the source agent the requested name is already the source name, so the query is
        // narrowed to it. From a target agent, every last source object of the type is loaded,
        // because any of them may map to the current name.
        if (isCurrentAgentSourceAgent) {
            searchCriteria.setObjectNames(Collections.singletonList(currentObjectName));
        }
        List<TrackedObject> sourceObjects = trackedObjectDao.searchByCriteria(searchCriteria, batchMode);
        // From a target agent, an empty list is allowed and simply leads to no transport
        // configurations being found.
        if (isCurrentAgentSourceAgent && sourceObjects.isEmpty()) {
            throw new ApplicationException("Cannot find source tracked object by name %s", currentObjectName);
        }
        // Keyed by group id, so each transport configuration can be joined back to its source
        // object.
        Map<String, TrackedObject> groupIdToSourceTrackedObjectMap = Utils.buildIdToObjectMap(sourceObjects, TrackedObject::getGroupId);

        // 2
        List<TransportConfiguration> transportConfigurations = transportConfigurationDao.getLatestTransportConfigurationsByLandscapeIdAndTrackedObjectGroupIds(
                landscape.getId(), new ArrayList<>(groupIdToSourceTrackedObjectMap.keySet()), batchMode
        );

        // Maps the object type to the transport configuration data type that the locator needs for
        // metadata and name translation.
        TransportConfigurationDataType transportConfigurationDataType = TransportConfigurationServiceLocator.getTransportConfigurationDataTypeByTrackedObjectType(objectType);

        // 3
        if (isCurrentAgentSourceAgent) {
            // Only the first transport configuration and the first matching source object are
            // used; a null configuration makes the callee fall back to scenario mapping.
            return buildLandscapeItemIdToObjectNamesMapForSourceProObject(
                    landscape,
                    transportConfigurations.size() != 0 ? transportConfigurations.get(0) : null,
                    transportConfigurationDataType,
                    sourceObjects.get(0),
                    batchMode
            );
        } else {
            // Every transport configuration is considered on this path, because the source object
            // behind the current target name is not known in advance.
            return buildLandscapeItemIdToObjectNamesMapForTargetProObject(
                    landscape,
                    transportConfigurations,
                    transportConfigurationDataType,
                    groupIdToSourceTrackedObjectMap,
                    currentObjectName,
                    currentAgentId,
                    objectType, batchMode
            );
        }
    }

    /**
     * True only when some target item that belongs to the current agent has the current object
     * name in this configuration's metadata. It looks up metadata for every target item it checks.
     */
    private boolean doesTransportConfigurationMetadataContainTargetItemWithCurrentObjectName(
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadataMap,
            String currentAgentId,
            String currentObjectName,
            Landscape landscape
    ) {
        for (LandscapeItem landscapeItem : landscape.getTargetLandscapeItems()) {
            if (landscapeItem.getAgentId().equals(currentAgentId) && landscapeItemToTransportConfigurationMetadataMap.get(landscapeItem.getId()).getObjectName().equals(currentObjectName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * With a transport configuration, the names come from its per-item metadata. Without one, the
     * source name is translated to every target system by scenario mapping.
     */
    private Map<String, Set<String>> buildLandscapeItemIdToObjectNamesMapForSourceProObject(
            Landscape landscape,
            TransportConfiguration transportConfiguration,
            TransportConfigurationDataType transportConfigurationDataType,
            TrackedObject sourceObject,
            boolean batchMode
    ) {
        Map<String, Set<String>> landscapeItemIdToObjectNamesMap = new HashMap<>();

        if (transportConfiguration != null) {
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadataMap = transportConfigurationServiceLocator.getLandscapeItemToTransportConfigurationObjectMetadataMap(
                    transportConfigurationDataType,
                    landscape,
                    sourceObject,
                    transportConfiguration,
                    null,
                    batchMode
            );
            fillLandscapeItemIdToObjectNamesMapFromTransportConfigurationMetadata(landscapeItemIdToObjectNamesMap, landscapeItemToTransportConfigurationMetadataMap);
        } else {
            fillLandscapeItemIdToObjectNamesMapFromScenarioMapping(
                    landscapeItemIdToObjectNamesMap,
                    landscape,
                    sourceObject.getOrganizationId(),
                    sourceObject.getName(),
                    sourceObject.getObjectType(),
                    transportConfigurationDataType, batchMode
            );
        }
        return landscapeItemIdToObjectNamesMap;
    }

    /**
     * Collects names from every transport configuration whose metadata maps the current name on
     * the current agent. It then always adds the scenario-mapping names derived from the source
     * name, which is resolved backwards from the current name. Both sources merge into the same
     * per-item sets.
     */
    private Map<String, Set<String>> buildLandscapeItemIdToObjectNamesMapForTargetProObject(
            Landscape landscape,
            List<TransportConfiguration> transportConfigurations,
            TransportConfigurationDataType transportConfigurationDataType,
            Map<String, TrackedObject> groupIdToSourceTrackedObjectMap,
            String currentObjectName,
            String currentAgentId,
            TrackedObjectType objectType,
            boolean batchMode
    ) {
        Map<String, Set<String>> landscapeItemIdToObjectNamesMap = new HashMap<>();
        for (TransportConfiguration transportConfiguration : transportConfigurations) {
            TrackedObject sourceObject = groupIdToSourceTrackedObjectMap.get(transportConfiguration.getTrackedObjectGroupId());
            Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadataMap = transportConfigurationServiceLocator.getLandscapeItemToTransportConfigurationObjectMetadataMap(transportConfigurationDataType, landscape, sourceObject, transportConfiguration, null, batchMode);
            // only transport configurations that map the searched object on the current agent are used
            boolean doesTransportConfigurationContainCurrentObjectMapping = doesTransportConfigurationMetadataContainTargetItemWithCurrentObjectName(
                    landscapeItemToTransportConfigurationMetadataMap,
                    currentAgentId,
                    currentObjectName,
                    landscape
            );
            if (doesTransportConfigurationContainCurrentObjectMapping) {
                fillLandscapeItemIdToObjectNamesMapFromTransportConfigurationMetadata(landscapeItemIdToObjectNamesMap,
                        landscapeItemToTransportConfigurationMetadataMap
                );
            }
        }
        // The current name is translated from the current agent's system back to the source
        // system, and that source name is then translated forward to every target.
        String sourceTrackedObjectName = getSourceObjectNameFromScenarioMapping(landscape, currentObjectName, currentAgentId, objectType, transportConfigurationDataType, batchMode);
        fillLandscapeItemIdToObjectNamesMapFromScenarioMapping(landscapeItemIdToObjectNamesMap, landscape, landscape.getOrganizationId(), sourceTrackedObjectName, objectType, transportConfigurationDataType, batchMode);
        return landscapeItemIdToObjectNamesMap;
    }

    /**
     * Adds one name per item from the metadata. The sets drop a name that was already added by
     * another configuration or by scenario mapping.
     */
    private void fillLandscapeItemIdToObjectNamesMapFromTransportConfigurationMetadata(Map<String, Set<String>> landscapeItemIdToObjectNamesMap, Map<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadataMap) {
        for (Map.Entry<String, TransportConfigurationObjectMetadata> landscapeItemToTransportConfigurationMetadata : landscapeItemToTransportConfigurationMetadataMap.entrySet()) {
            landscapeItemIdToObjectNamesMap.computeIfAbsent(landscapeItemToTransportConfigurationMetadata.getKey(), k -> new HashSet<>())
                    .add(landscapeItemToTransportConfigurationMetadata.getValue().getObjectName());
        }
    }

    /**
     * The source item receives the source name as it is. Each target item receives the locator's
     * translation from the source system to that item's system.
     */
    private void fillLandscapeItemIdToObjectNamesMapFromScenarioMapping(Map<String, Set<String>> landscapeItemIdToObjectNamesMap, Landscape landscape, String organizationId, String sourceTrackedObjectName, TrackedObjectType objectType, TransportConfigurationDataType transportConfigurationDataType, boolean batchMode) {
        landscapeItemIdToObjectNamesMap.computeIfAbsent(landscape.getSourceLandscapeItem().getId(), k -> new HashSet<>())
                .add(sourceTrackedObjectName);
        String sourceSystemId = landscape.getSourceLandscapeItem().getAgentSystemId();
        for (LandscapeItem targetLandscapeItem : landscape.getTargetLandscapeItems()) {
            landscapeItemIdToObjectNamesMap.computeIfAbsent(targetLandscapeItem.getId(), k -> new HashSet<>())
                    .add(
                            transportConfigurationServiceLocator.determineTargetTrackedObjectName(
                                    transportConfigurationDataType,
                                    sourceSystemId,
                                    targetLandscapeItem.getAgentSystemId(),
                                    sourceTrackedObjectName,
                                    objectType,
                                    organizationId, batchMode
                            )
                    );
        }
    }

    /**
     * Uses the system of the first item belonging to the current agent as the origin and the
     * source item's system as the destination, the same translation run in the opposite direction.
     * An ApplicationException is thrown if no item belongs to the agent.
     */
    private String getSourceObjectNameFromScenarioMapping(Landscape landscape, String currentObjectName, String currentAgentId, TrackedObjectType objectType, TransportConfigurationDataType transportConfigurationDataType, boolean batchMode) {
        String systemId = landscape.getLandscapeItems().stream()
                .filter(landscapeItem -> landscapeItem.getAgentId().equals(currentAgentId))
                .findFirst()
                .orElseThrow(() -> new ApplicationException(String.format("Landscape with name %s doesn't contain landscape item for agent with id %s", landscape.getName(), currentAgentId)))
                .getAgentSystemId();
        return transportConfigurationServiceLocator.determineTargetTrackedObjectName(
                transportConfigurationDataType,
                systemId,
                landscape.getSourceLandscapeItem().getAgentSystemId(),
                currentObjectName,
                objectType,
                landscape.getOrganizationId(),
                batchMode
        );
    }

    /**
     * Constructor injection for the five collaborators.
     */
    public TrackedObjectsLookupAcrossLandscapeService(final TrackedObjectDao trackedObjectDao,
                                                      final TransportConfigurationDao transportConfigurationDao,
                                                      final TrackedObjectNameMappingDao trackedObjectNameMappingDao,
                                                      final LandscapeSearchService landscapeSearchService,
                                                      final CompositeLandscapeSearchService compositeLandscapeSearchService) {
        this.trackedObjectDao = trackedObjectDao;
        this.transportConfigurationDao = transportConfigurationDao;
        this.trackedObjectNameMappingDao = trackedObjectNameMappingDao;
        this.landscapeSearchService = landscapeSearchService;
        this.compositeLandscapeSearchService = compositeLandscapeSearchService;
    }

}
