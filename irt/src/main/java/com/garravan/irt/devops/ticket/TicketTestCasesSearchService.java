/*
 * Builds test-case recommendations for a ticket: test cases to add to the ticket's testing
 * template and test cases to remove from it. The ticket's linked tracked objects are split into
 * attached and detached sets, reduced to the newest version per group, and expanded through the
 * hierarchy facade to objects of the three test-capable types. On a binary landscape, the groups
 * are also widened through cross-landscape name mappings. Each resulting tracked object is
 * resolved to its integration object; attached ones yield test cases missing from the template,
 * and detached ones yield test cases already in it. The service keeps no mutable state between
 * calls.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.AgentSearchCriteria;
import com.garravan.irt.common.dto.criteria.TestCaseSearchCriteria;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.request.LookupObjectNameMappingsAcrossCompositeLandscapeRequest;
import com.garravan.irt.common.dto.response.LookupObjectNameMappingsAcrossCompositeLandscapeResponse;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IntegrationObjectServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsHierarchyServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.TestCase;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.devops.TrackedObjectNameMapping;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.AgentDao;
import com.garravan.irt.dao.daowrapper.TestCaseDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.response.LookupTestCasesForTicketResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class TicketTestCasesSearchService {

    private static final Logger log = LoggerFactory.getLogger(TicketTestCasesSearchService.class);

    /**
     * Target types of the test-case search: the hierarchy facade looks for these types, and the
     * helper filters on them again after taking latest versions.
     */
    private static final List<TrackedObjectType> TRACKED_OBJECT_TYPES_WHICH_COULD_HAVE_TEST_CASES = Arrays.asList(
        TrackedObjectType.ICO,
        TrackedObjectType.SENDER_AGREEMENT,
        TrackedObjectType.CPI_IFLOW
    );

    private final AgentDao agentDao;

    private final TicketDao ticketDao;

    private final TestCaseDao testCaseDao;

    private final TrackedObjectDao trackedObjectDao;

    private final LandscapeSearchService landscapeSearchService;

    private final IntegrationObjectServiceFacade integrationObjectServiceFacade;

    private final TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade;

    private final TrackedObjectsHierarchyServiceFacade trackedObjectsHierarchyServiceFacade;

    /**
     * Throws ApplicationException when the ticket does not exist in the organization. Each
     * response item pairs an integration object's title and agent system id with its test cases,
     * and an item is added only when that object has at least one test case left after comparison
     * with the template.
     */
    public LookupTestCasesForTicketResponse lookupTestCases(String ticketId, String organizationId) {
        log.debug("#lookupTestCases(String ticketId, String organizationId): {}, {}", ticketId, organizationId);
        // Fixed to true; the helper forwards it to the cross-landscape lookup and to the DAO
        // search for mapped groups.
        boolean batchMode = true;

        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, true);
        if (ticket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with ticketId %s", ticketId));
        }

        // The landscape is needed only by the helper, where its binary flag decides whether the
        // cross-landscape mapping step runs.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            ticket.getMainLandscapeId(),
            organizationId,
            true,
            true
        );

        // Only agents on platforms available for ticket processing are loaded and keyed by id, so
        // a tracked object whose agent is on another platform finds no entry and null is passed as
        // its agent.
        AgentSearchCriteria agentSearchCriteria = new AgentSearchCriteria(organizationId);
        agentSearchCriteria.setPlatforms(Platform.getAvailablePlatformsForTicketProcessing());
        Map<String, Agent> idToAgentMap = Utils.buildIdToObjectMap(agentDao.searchByCriteria(agentSearchCriteria, true), AbstractEntity::getId);

        // Both passes run the same pipeline with only the attached flag differing, and each one
        // reloads the ticket's links and tracked objects.
        Map<String, TrackedObject> groupIdToAttachedTrackedObjectMap = getGroupIdToLatestVersionsWhichCouldHaveTestCases(
            ticketId,
            landscape,
            organizationId,
            true,
            batchMode
        );

        Map<String, TrackedObject> groupIdToDetachedTrackedObjectMap = getGroupIdToLatestVersionsWhichCouldHaveTestCases(
            ticketId,
            landscape,
            organizationId,
            false,
            batchMode
        );

        // A union of group ids, so a group found in both passes is handled once, in the attached
        // branch below.
        Set<String> groupIds = new HashSet<>();
        groupIds.addAll(groupIdToAttachedTrackedObjectMap.keySet());
        groupIds.addAll(groupIdToDetachedTrackedObjectMap.keySet());

        List<IntegrationObject> recForAddIntegrationObjects = new ArrayList<>();
        List<IntegrationObject> recForDelIntegrationObjects = new ArrayList<>();
        // attached objects take precedence over detached ones of the same group
        for (String groupId : groupIds) {
            TrackedObject trackedObject;
            boolean hasAttachedLinksInHierarchy;
            if (groupIdToAttachedTrackedObjectMap.containsKey(groupId)) {
                trackedObject = groupIdToAttachedTrackedObjectMap.get(groupId);
                hasAttachedLinksInHierarchy = true;
            } else {
                trackedObject = groupIdToDetachedTrackedObjectMap.get(groupId);
                hasAttachedLinksInHierarchy = false;
            }
            Agent agent = idToAgentMap.get(trackedObject.getAgentId());
            IntegrationObject correspondingIntegrationObject = integrationObjectServiceFacade.getCorrespondingIntegrationObjectByTrackedObject(trackedObject, agent, true);
            if (hasAttachedLinksInHierarchy) {
                recForAddIntegrationObjects.add(correspondingIntegrationObject);
            } else {
                recForDelIntegrationObjects.add(correspondingIntegrationObject);
            }
        }

        // Ids of test cases already in the template; the adding loop subtracts them and the
        // deletion loop intersects with them.
        List<String> testCaseIdsAttachedToTestingTemplate = testCaseDao.selectTestCaseIdsByTestingTemplateId(ticket.getTestingTemplateId(), true);

        List<LookupTestCasesForTicketResponse.Item> recommendedForAdding = new ArrayList<>();
        List<LookupTestCasesForTicketResponse.Item> recommendedForDeletion = new ArrayList<>();

        for (IntegrationObject recommendedIntegrationObject : recForAddIntegrationObjects) {
            // The id list is changed in place by removeAll, so it is fetched fresh for each
            // integration object.
            List<String> testCaseIdsForIntegrationObject = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(
                Collections.singletonList(recommendedIntegrationObject.getId()),
                organizationId,
                true
            );
            // Only test cases not yet in the template are kept. For example, object test cases [A,
            // B, C] and template [B] leave [A, C].
            testCaseIdsForIntegrationObject.removeAll(testCaseIdsAttachedToTestingTemplate);
            if (CollectionUtils.isNotEmpty(testCaseIdsForIntegrationObject)) {
                TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
                testCaseSearchCriteria.setTestCaseIds(testCaseIdsForIntegrationObject);
                // Full test-case entities are loaded only for the ids that remain, which avoids a
                // search when the list is empty.
                List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, true);
                recommendedForAdding.add(
                    new LookupTestCasesForTicketResponse.Item(
                        recommendedIntegrationObject.getEntityTitle(),
                        recommendedIntegrationObject.getAgentSystemId(),
                        testCases
                    )
                );
            }
        }

        // Detached groups use the opposite rule: a test case is recommended for deletion only
        // while the template still holds it.
        for (IntegrationObject recommendedToDeletionIntegrationObjectWithTestCases : recForDelIntegrationObjects) {
            List<String> testCaseIdsForIntegrationObject = testCaseDao.selectTestCaseIdsByAgentObjectIdsAndOrganizationId(
                Collections.singletonList(recommendedToDeletionIntegrationObjectWithTestCases.getId()),
                organizationId,
                true
            );
            // For example, object test cases [A, B, C] and template [B] leave [B], which is
            // recommended for deletion.
            testCaseIdsForIntegrationObject.retainAll(testCaseIdsAttachedToTestingTemplate);
            if (CollectionUtils.isNotEmpty(testCaseIdsForIntegrationObject)) {
                TestCaseSearchCriteria testCaseSearchCriteria = new TestCaseSearchCriteria(organizationId);
                testCaseSearchCriteria.setTestCaseIds(testCaseIdsForIntegrationObject);
                List<TestCase> testCases = testCaseDao.searchByCriteria(testCaseSearchCriteria, true);
                recommendedForDeletion.add(
                    new LookupTestCasesForTicketResponse.Item(
                        recommendedToDeletionIntegrationObjectWithTestCases.getEntityTitle(),
                        recommendedToDeletionIntegrationObjectWithTestCases.getAgentSystemId(),
                        testCases
                    )
                );
            }
        }


        LookupTestCasesForTicketResponse lookupTestCasesForTicketResponse = new LookupTestCasesForTicketResponse();
        lookupTestCasesForTicketResponse.setRecommendedForAdding(recommendedForAdding);
        lookupTestCasesForTicketResponse.setRecommendedForDeletion(recommendedForDeletion);
        return lookupTestCasesForTicketResponse;
    }

    /**
     * Returns group id mapped to the newest version of each tracked object of a test-capable type
     * reached from the ticket's attached or detached links. On a binary landscape, the result is
     * replaced by the latest non-deleted versions of every group that the name mappings correlate
     * with those groups.
     */
    private Map<String, TrackedObject> getGroupIdToLatestVersionsWhichCouldHaveTestCases(
        String ticketId,
        Landscape landscape,
        String organizationId,
        boolean attached,
        boolean batchMode
    ) {
        List<TrackedObject> trackedObjects = findAttachedOrDetachedTrackedObjectsForTicket(ticketId, organizationId, attached);
        List<TrackedObject> trackedObjectsWhichCouldHaveTestCases = getTrackedObjectsWhichCouldHaveTestCases(trackedObjects);
        // The hierarchy expansion can return several versions of one group, so the newest per
        // group is picked again, and the filter keeps only the three target types.
        List<TrackedObject> latestVersions = getLatestVersionRelatedToTicket(trackedObjectsWhichCouldHaveTestCases);
        CollectionUtils.filter(latestVersions, this::trackedObjectCouldHaveTestCases);
        // Each group appears once after the latest-version step, so keying by group id keeps every
        // object.
        if (!landscape.isBinary()) {
            return Utils.buildIdToObjectMap(latestVersions, TrackedObject::getGroupId);
        } else {
            // Forward and backward lookup both run, so groups mapped in either direction across
            // the composite landscape are collected.
            LookupObjectNameMappingsAcrossCompositeLandscapeResponse lookupResult = trackedObjectsLookupAcrossLandscapeServiceFacade.consolidateObjectMappingAcrossCompositeLandscape(
                LookupObjectNameMappingsAcrossCompositeLandscapeRequest.builder()
                    .trackedObjectGroupIds(Utils.getValuesList(latestVersions, TrackedObject::getGroupId))
                    .landscape(landscape)
                    .doForwardLookup(true)
                    .doBackwardLookup(true)
                    .build(),
                batchMode
            );
            // The set removes duplicate group ids across correlations, and mappings without a
            // group id are skipped.
            Set<String> groupIds = new HashSet<>();
            for (List<TrackedObjectNameMapping> trackedObjectNameMappings : lookupResult.getGlobalMappingCorrelationIdToTrackedObjectNameMappingsMap().values()) {
                for (TrackedObjectNameMapping trackedObjectNameMapping : trackedObjectNameMappings) {
                    if (trackedObjectNameMapping.getTrackedObjectGroupId() != null) {
                        groupIds.add(trackedObjectNameMapping.getTrackedObjectGroupId());
                    }
                }
            }

            // load the latest non-deleted versions of all mapped groups
            TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setIsDeleted(false);
            // The result replaces the earlier list entirely, so a source group is present only if
            // its own mapping carried its group id.
            latestVersions = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
            return Utils.buildIdToObjectMap(latestVersions, TrackedObject::getGroupId);
        }
    }

    /**
     * Loads every link of the ticket, fetches the linked tracked objects, keeps the newest
     * revision per group, and then keeps only those whose own link has the requested attached
     * flag. Because the version choice happens before the attached check, a group whose newest
     * linked version is detached counts as detached even if an older version is attached.
     */
    private List<TrackedObject> findAttachedOrDetachedTrackedObjectsForTicket(String ticketId, String organizationId, boolean attached) {
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, true);
        Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkWithTicketMap = Utils.buildIdToObjectMap(
            ticketToTrackedObjectLinks,
            TicketToTrackedObjectLink::getTrackedObjectId
        );
        Set<String> trackedObjectIds = Utils.getValuesSet(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getTrackedObjectId);
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(trackedObjectIds));
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, true);
        List<TrackedObject> latestVersions = getLatestVersionRelatedToTicket(trackedObjects);
        CollectionUtils.filter(
            latestVersions,
            latestVersion -> {
                // Lookup by version id; each latest version came from the links' ids, so its link
                // is present in the map.
                TicketToTrackedObjectLink ticketToTrackedObjectLink = trackedObjectVersionIdToLinkWithTicketMap.get(latestVersion.getId());
                return ticketToTrackedObjectLink.isAttached() == attached;
            }
        );
        return latestVersions;
    }

    /**
     * Called for both the attached and the detached lists. An object that is already of a target
     * type is kept as is. Any other object is handed to the hierarchy facade, which searches from
     * it for target-type objects and walks only through the allowed types.
     */
    private List<TrackedObject> getTrackedObjectsWhichCouldHaveTestCases(List<TrackedObject> attachedTrackedObjects) {
        List<TrackedObject> trackedObjectsWhichCouldHaveTestCases = new ArrayList<>();
        Set<String> alreadyCheckedObjects = new HashSet<>();
        // Allowed traversal types: ESR object types, channels, ICO, sender agreements, PRO_IFLOW
        // and CPI object types.
        List<TrackedObjectType> allowedTrackedObjectTypes = new ArrayList<>();
        allowedTrackedObjectTypes.addAll(TrackedObjectType.getESRObjectTypes());
        allowedTrackedObjectTypes.addAll(Arrays.asList(
            TrackedObjectType.CHANNEL,
            TrackedObjectType.ICO,
            TrackedObjectType.SENDER_AGREEMENT,
            TrackedObjectType.PRO_IFLOW
        ));
        allowedTrackedObjectTypes.addAll(TrackedObjectType.getCpiObjectTypes());
        //do not allow to go to parent packages
        allowedTrackedObjectTypes.remove(TrackedObjectType.PACKAGE);

        for (TrackedObject trackedObject : attachedTrackedObjects) {
            if (trackedObjectCouldHaveTestCases(trackedObject)) {
                trackedObjectsWhichCouldHaveTestCases.add(trackedObject);
                // The id joins the set that is shared by every later hierarchy search in this
                // loop.
                alreadyCheckedObjects.add(trackedObject.getId());
            } else {
                trackedObjectsWhichCouldHaveTestCases.addAll(
                    trackedObjectsHierarchyServiceFacade.findTrackedObjectsInHierarchy(
                        trackedObject,
                        alreadyCheckedObjects,
                        TRACKED_OBJECT_TYPES_WHICH_COULD_HAVE_TEST_CASES,
                        allowedTrackedObjectTypes,
                        null,
                        new ArrayList<>(),
                        true
                    )
                );
            }
        }
        return trackedObjectsWhichCouldHaveTestCases;
    }

    /**
     * Groups objects by group id and sorts each group by revision in descending order, with null
     * revisions last, then takes the head. For example, revisions [3, null, 5] sort to [5, 3,
     * null], so the object with revision 5 is chosen. Each group has at least one member because
     * groups are built from the list itself. The sort reorders the grouped lists in place.
     */
    private List<TrackedObject> getLatestVersionRelatedToTicket(List<TrackedObject> trackedObjects) {
        List<TrackedObject> latestVersions = new ArrayList<>();
        Map<String, List<TrackedObject>> groupIdToTrackedObjectLinks = Utils.buildMultiValueMapFromList(trackedObjects, TrackedObject::getGroupId, TrackedObject::getSelf);
        for (Map.Entry<String, List<TrackedObject>> entry : groupIdToTrackedObjectLinks.entrySet()) {
            List<TrackedObject> trackedObjectsGroup = entry.getValue();
            trackedObjectsGroup.sort(Comparator.comparing(TrackedObject::getRevision, Comparator.nullsLast(Comparator.reverseOrder())));
            TrackedObject latestTrackedObjectVersion = trackedObjectsGroup.get(0);
            latestVersions.add(
                latestTrackedObjectVersion
            );
        }
        return latestVersions;
    }

    /**
     * Membership test against the three target types.
     */
    private boolean trackedObjectCouldHaveTestCases(TrackedObject trackedObject) {
        return TRACKED_OBJECT_TYPES_WHICH_COULD_HAVE_TEST_CASES.contains(trackedObject.getObjectType());
    }

    public TicketTestCasesSearchService(final AgentDao agentDao, final TicketDao ticketDao, final TestCaseDao testCaseDao, final TrackedObjectDao trackedObjectDao,
                                        final LandscapeSearchService landscapeSearchService, final IntegrationObjectServiceFacade integrationObjectServiceFacade,
                                        final TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade, final TrackedObjectsHierarchyServiceFacade trackedObjectsHierarchyServiceFacade) {
        this.agentDao = agentDao;
        this.ticketDao = ticketDao;
        this.testCaseDao = testCaseDao;
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeSearchService = landscapeSearchService;
        this.integrationObjectServiceFacade = integrationObjectServiceFacade;
        this.trackedObjectsLookupAcrossLandscapeServiceFacade = trackedObjectsLookupAcrossLandscapeServiceFacade;
        this.trackedObjectsHierarchyServiceFacade = trackedObjectsHierarchyServiceFacade;
    }
}
