/*
 * Links a ticket to tracked objects and keeps those links current. Callers name objects by id, by
 * a previous ticket, or by the objects already on a ticket. Each path loads the ticket, resolves
 * the objects and may add related ones (shared-resource children, iFlow configurations, parents,
 * parties, packages). It then applies denying, exclusion and license checks, and inserts,
 * reattaches or detaches ticket-to-object link rows. Along the way it keeps the ticket's
 * serialized set of source group ids in step with what was linked. It also asks the ticket linking
 * service to link the tickets that delivered the current source state.
 */
package com.garravan.irt.devops.ticket;

import com.garravan.commons.Assert;
import com.garravan.commons.Utils;
import com.garravan.irt.common.dto.criteria.TrackedObjectSearchCriteria;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.TrackedObjectsServiceFacade;
import com.garravan.irt.common.model.AbstractEntity;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Ticket;
import com.garravan.irt.common.model.TicketToTrackedObjectLink;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.TrackedObjectShortInfo;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TicketStatus;
import com.garravan.irt.common.model.enumeration.TicketType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.LandscapeDao;
import com.garravan.irt.dao.daowrapper.TicketDao;
import com.garravan.irt.dao.daowrapper.TrackedObjectDao;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.dto.request.AttachTrackedObjectsRequest;
import com.garravan.irt.devops.ticket.dto.response.AttachTrackedObjectsResult;
import com.garravan.irt.devops.transport.DenyingRulesFilteringService;
import com.garravan.irt.devops.transport.ExclusionRulesFilteringService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.SetUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TicketTrackedObjectsLinkingService {

    private static final Logger log = LoggerFactory.getLogger(TicketTrackedObjectsLinkingService.class);

    /**
     * Tickets, landscapes and tracked objects are read and written directly through these DAOs.
     * Higher-level lookups, tag loading, link traversal, filtering and license checks go through
     * the services below.
     */
    private final TicketDao ticketDao;
    private final LandscapeDao landscapeDao;
    private final TrackedObjectDao trackedObjectDao;
    private final LandscapeSearchService landscapeSearchService;
    /**
     * Supplies the "latest" tracked objects already associated with a ticket; the bulk,
     * selected-object and old-ticket paths all start from its result.
     */
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TrackedObjectsServiceFacade trackedObjectsServiceFacade;
    private final DenyingRulesFilteringService denyingRulesFilteringService;
    private final ExclusionRulesFilteringService exclusionRulesFilteringService;
    private final TicketLinkingService ticketLinkingService;
    private final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator;

    /**
     * Resolves each ticket's current objects and expands them to everything related, then returns
     * one merged result. If the list holds duplicate ticket ids, the later entry replaces the
     * earlier one in both maps, so each ticket is processed once.
     */
    @Transactional
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjects(List<Ticket> tickets, String organizationId, boolean batchMode) {
        log.debug("#attachAllRelatedTrackedObjects(List<Ticket> tickets, String organizationId, boolean batchMode): {}, {}, {}", tickets, organizationId, batchMode);
        Map<String, List<TrackedObject>> ticketIdToTrackedObjects = new HashMap<>();
        Map<String, Ticket> idToTicketMap = new HashMap<>();
        for (Ticket ticket : tickets) {
            // The search is done per ticket before any attaching starts, so every ticket is
            // expanded from its state at the start of the call.
            ticketIdToTrackedObjects.put(ticket.getId(), ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticket.getId(), organizationId, batchMode));
            idToTicketMap.put(ticket.getId(), ticket);
        }
        // The scenario-only flag is fixed to false here, so scenarios are expanded through every
        // level of children. Tickets that end up with no related objects add no entry to the map
        // and contribute nothing to the merge.
        return AttachTrackedObjectsResult.merge(attachAllRelatedTrackedObjects(ticketIdToTrackedObjects, idToTicketMap, false, organizationId, batchMode).values());
    }

    /**
     * Expands only a caller-chosen subset of the ticket's current objects to their related objects
     * and attaches them. The ticket must exist and be in PREPARED or IN_DEVELOPMENT, because the
     * status check is forced on.
     */
    @Transactional
    public AttachTrackedObjectsResult attachAllRelatedTrackedObjectsForSelectedTrackedObjects(
            String ticketId,
            Set<String> selectedTrackedObjectIds,
            boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
                "#attachAllRelatedTrackedObjectsForSelectedTrackedObjects(String ticketId, Set<String> selectedTrackedObjectIds, boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                ticketId,
                selectedTrackedObjectIds,
                resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                organizationId,
                batchMode
        );
        // Status validation is hard-wired to true, unlike the bulk path, which does no status
        // check of its own before attaching.
        validateTicketExistenceAndStatus(ticketId, organizationId, true, batchMode);

        List<TrackedObject> trackedObjects = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(ticketId, organizationId, batchMode);
        // commons-collections filter removes, in place, every element for which the predicate is
        // false. Ids in the selection that are not currently on the ticket are therefore ignored
        // silently rather than rejected.
        CollectionUtils.filter(trackedObjects, trackedObject -> selectedTrackedObjectIds.contains(trackedObject.getId()));

        Map<String, List<TrackedObject>> ticketIdToTrackedObjects = new HashMap<>();
        ticketIdToTrackedObjects.put(ticketId, trackedObjects);

        Map<String, Ticket> idToTicketMap = new HashMap<>();
        // The private expansion method fails fast if a ticket id has no entry in this map, so the
        // ticket must be put in even though only one id is handled.
        idToTicketMap.put(ticketId, ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode));

        return AttachTrackedObjectsResult.merge(attachAllRelatedTrackedObjects(ticketIdToTrackedObjects, idToTicketMap, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, organizationId, batchMode).values());
    }

    /**
     * Carries objects over from an old ticket to a new one. An object is carried only if it is
     * still attached to the old ticket and its group id is among the old ticket's source group
     * ids. Their latest versions are attached to the new ticket, and the same source group ids are
     * added to it.
     */
    @Transactional
    public void attachTrackedObjectsFromOldTicket(String oldTicketId, Ticket newTicket, boolean validateLicense, String organizationId, boolean batchMode) {
        Ticket oldTicket = ticketDao.getByIdAndOrganizationId(oldTicketId, organizationId, batchMode);

        List<TrackedObject> trackedObjectsAttachedToOldTicket = ticketTrackedObjectsSearchService.findLatestTrackedObjectsForTicket(oldTicketId, organizationId, batchMode);
        // Example: old ticket has objects A (attached, group g1) and B (attached, group g2), with
        // source groups {g1}. Only A's id is kept, so B is not carried over.
        List<String> trackedObjectIds = trackedObjectsAttachedToOldTicket
                .stream()
                .filter(trackedObject ->
                        Boolean.TRUE.equals(trackedObject.getAttachedToTicket()) &&
                        oldTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId()))
                .map(AbstractEntity::getId)
                .collect(Collectors.toList());

        // Nothing qualified, so the new ticket is left untouched and no attach call (which would
        // assert a non-empty id list) is made.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            return;
        }
        // useLatestVersions makes the attach replace the old ticket's versions with the newest
        // object of each group. addSourceTrackedObjectGroupIdsToTicket records the carried groups
        // on the new ticket.
        attachLastVersionsOfTrackedObjects(
                newTicket,
                AttachTrackedObjectsRequest.builder()
                        .organizationId(organizationId)
                        .ticketId(newTicket.getId())
                        .trackedObjectIds(trackedObjectIds)
                        .sourceTrackedObjectGroupIds(oldTicket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds())
                        .validateObjectLicense(validateLicense)
                        .useLatestVersions(true)
                        .addSourceTrackedObjectGroupIdsToTicket(true)
                        .build(),
                batchMode
        );
    }

    /**
     * Attaches objects by id to a ticket after checking the ticket exists and, on request, its
     * status. When no ids are given but a previous ticket is, the previous ticket's attached
     * target non-IRT objects are used instead.
     */
    @Transactional
    public AttachTrackedObjectsResult attachTrackedObjects(
            String ticketId,
            List<String> trackedObjectIds,
            String previousTicketId,
            boolean validateTicketStatus,
            boolean validateObjectLicense,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
                "#attachTrackedObjects(String ticketId, List<String> trackedObjectIds, String previousTicketId, boolean validateTicketStatus, boolean validateObjectLicense, String organizationId, boolean batchMode): {}, {}, {}, {}, {}, {}, {}",
                ticketId,
                trackedObjectIds,
                previousTicketId,
                validateTicketStatus,
                validateObjectLicense,
                organizationId,
                batchMode
        );
        // Both ids are asserted before any database access, so a null here fails without a lookup.
        Assert.notNull(ticketId, "Ticket Id cannot be null");
        Assert.notNull(organizationId, "Organization Id cannot be null");

        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);

        // Loaded a second time after validation; the validated instance returned by the helper is
        // not reused.
        Ticket ticket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);

        // Fallback only when the caller passed no ids; explicit ids always win over the previous
        // ticket, even when the previous ticket id is set.
        if (CollectionUtils.isEmpty(trackedObjectIds) && StringUtils.isNotEmpty(previousTicketId)) {
            List<TrackedObject> attachedTargetNonIrtTrackedObjectsFromPreviousTicket = ticketTrackedObjectsSearchService.findAttachedTargetNonIrtTrackedObjectsByTicketId(
                    previousTicketId,
                    organizationId,
                    batchMode
            );
            trackedObjectIds = Utils.getValuesList(attachedTargetNonIrtTrackedObjectsFromPreviousTicket, AbstractEntity::getId);
        }

        // Also reached when no previous ticket is given or the previous ticket has no matching
        // objects; the message then shows the previous ticket id as given, which may be null or
        // empty.
        if (CollectionUtils.isEmpty(trackedObjectIds)) {
            throw new ApplicationException(String.format("trackedObjectIds is empty and nothing can be found by previousTicketId %s", previousTicketId));
        }
        return attachTrackedObjects(ticket, trackedObjectIds, validateObjectLicense, organizationId, batchMode);
    }

    /**
     * Links the exact requested versions (not latest versions) to the ticket. It first resolves
     * the ticket's main landscape, adds objects under shared resources, loads tags and applies
     * denying rules. Then it validates licenses and transport types, inserts or reattaches links,
     * and adds the configuration of each CPI iFlow. The returned result lists only the objects
     * removed by the denying rules.
     */
    @Transactional
    public AttachTrackedObjectsResult attachTrackedObjects(Ticket ticket, List<String> trackedObjectIds, boolean validateObjectLicense, String organizationId, boolean batchMode) {
        String ticketId = ticket.getId();

        Landscape mainLandscape = null;
        // The landscape depends on ticket type: DEVELOPMENT uses the target landscape and
        // MIGRATION the migration landscape. Any other type leaves it null and ends in the
        // exception below.
        if (ticket.getTicketType() == TicketType.DEVELOPMENT) {
            mainLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getTargetLandscapeId(), organizationId, batchMode);
        } else if (ticket.getTicketType() == TicketType.MIGRATION) {
            mainLandscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(ticket.getMigrationLandscapeId(), organizationId, batchMode);
        }
        if (mainLandscape == null) {
            log.error("mainLandscape is null for ticket {}", ticket);
            throw new ApplicationException("Main landscape is null for ticket " + ticket.getTechnicalTicketId());
        }

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        // The search is scoped to the organization, so requested ids of other organizations'
        // objects do not come back.
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        // Appends to trackedObjects in place. The objects added here are filtered, license-checked
        // and linked like the requested ones.
        addTrackedObjectsWhichAreLinkedToSharedResources(trackedObjectIds, trackedObjects, organizationId, batchMode);

        // Tags are loaded before the denying rules run, so rules can be evaluated against the
        // objects' tags.
        trackedObjectsServiceFacade.initTags(trackedObjects, organizationId, batchMode);

        // The filter receives the union of group ids the ticket already sources and those of the
        // objects being attached.
        Set<String> trackedObjectGroupIdsThatShouldBeFiltered = mergeTrackedObjectGroupIdsThatShouldBeFiltered(ticket, trackedObjects);
        List<TrackedObject> filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                trackedObjects,
                trackedObjectGroupIdsThatShouldBeFiltered,
                mainLandscape,
                batchMode
        );

        // Checked after the denying-rules filter, so an empty list here ends the call before any
        // link is written.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException("Transport is denied for all selected objects, no objects are attached to the ticket");
        }

        // License validation runs only on the objects still in the list and uses the ticket's main
        // landscape id, which is not necessarily the landscape resolved above.
        if (validateObjectLicense) {
            ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(trackedObjects, ticket.getTicketType(), ticket.getMainLandscapeId(), ticket.getOrganizationId(), batchMode);
        }

        // Existing links are keyed by exact object id, so a different version of an already-linked
        // group gets a new link here instead of replacing the old one.
        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        Map<String, TicketToTrackedObjectLink> trackedObjectIdToTicketToTrackedObjectLinkMap = Utils.buildIdToObjectMap(
                ticketToTrackedObjectLinks,
                TicketToTrackedObjectLink::getTrackedObjectId
        );

        List<String> processedTrackedObjectIds = new ArrayList<>();
        List<TrackedObject> sourceTrackedObjects = new ArrayList<>();
        List<TrackedObject> cpiIFlows = new ArrayList<>();

        // An object that fails the transport-type check throws and rolls back the transaction,
        // including links inserted earlier in this loop.
        for (TrackedObject trackedObject : trackedObjects) {
            validateTransportTrackedObjects(mainLandscape, trackedObject);

            // Inserts a new link, or reattaches an existing detached link. An already-attached
            // link is left unchanged.
            insertLinkToTrackedObject(ticketId, trackedObjectIdToTicketToTrackedObjectLinkMap, trackedObject, batchMode);
            processedTrackedObjectIds.add(trackedObject.getId());
            sourceTrackedObjects.add(trackedObject);

            if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                cpiIFlows.add(trackedObject);
            }
        }
        // iFlow configurations are handled after the main loop so that processedTrackedObjectIds
        // already holds every requested id. A configuration that was also requested directly is
        // therefore not linked twice.
        for (TrackedObject cpiIFlow : cpiIFlows) {
            // A null configuration means nothing is added for that iFlow. Configurations skip the
            // denying-rules and license checks that the main list went through.
            TrackedObject trackedObjectIFlowConfiguration = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(cpiIFlow, batchMode);
            if (trackedObjectIFlowConfiguration != null && !processedTrackedObjectIds.contains(trackedObjectIFlowConfiguration.getId())) {
                insertLinkToTrackedObject(ticketId, trackedObjectIdToTicketToTrackedObjectLinkMap, trackedObjectIFlowConfiguration, batchMode);
                processedTrackedObjectIds.add(trackedObjectIFlowConfiguration.getId());
                sourceTrackedObjects.add(trackedObjectIFlowConfiguration);
            }
        }

        // Every linked object, configurations included, adds its group id to the ticket's stored
        // source groups before the delivering tickets are looked up.
        addSourceTrackedObjectGroupIdsToTicket(ticket, sourceTrackedObjects, batchMode);
        ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(ticketId, sourceTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()), batchMode);

        // Only denied objects are reported; this path applies no exclusion rules, so the excluded
        // list of the result is not set here.
        return AttachTrackedObjectsResult.builder()
                .filteredObjectsWhoseTransportIsDenied(
                        filteredObjectsDeniedForTransport
                                .stream()
                                .map(filteredObject -> new TrackedObjectShortInfo(
                                        filteredObject.getId(),
                                        filteredObject.getName(),
                                        filteredObject.getAgentId(),
                                        filteredObject.getObjectType(),
                                        filteredObject.getSwcName(),
                                        filteredObject.getGroupId(),
                                        filteredObject.getVersionIfVersionedFlagIsTrue()
                                        )
                                )
                                .collect(Collectors.toList())
                )
                .build();
    }

    /**
     * Entry point taking only a request. It loads the ticket and replaces the request's source
     * group ids with those stored on the ticket, overwriting any the caller put there, before
     * delegating.
     */
    @Transactional
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(AttachTrackedObjectsRequest attachTrackedObjectsRequest, boolean batchMode) {
        Assert.notNull(attachTrackedObjectsRequest.getTicketId(), "Ticket Id cannot be null");
        Ticket ticket = ticketDao.getByIdAndOrganizationId(attachTrackedObjectsRequest.getTicketId(), attachTrackedObjectsRequest.getOrganizationId(), batchMode);
        attachTrackedObjectsRequest.setSourceTrackedObjectGroupIds(ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds());
        return attachLastVersionsOfTrackedObjects(ticket, attachTrackedObjectsRequest, batchMode);
    }

    /**
     * Attaches objects to the ticket, by default swapping each group's older linked version for
     * the one being attached. Optionally it first replaces the requested versions with the newest
     * object of each group. Denying and exclusion filtering is skipped when the objects come from
     * target transport items. The result lists both the denied and the excluded objects.
     */
    @Transactional
    public AttachTrackedObjectsResult attachLastVersionsOfTrackedObjects(
            Ticket ticket,
            AttachTrackedObjectsRequest attachTrackedObjectsRequest,
            boolean batchMode
    ) {
        log.debug(
                "#attachLastVersionsOfTrackedObjects(AttachTrackedObjectsRequest attachTrackedObjectsRequest, Ticket ticket, boolean batchMode): {}, {}, {}",
                attachTrackedObjectsRequest,
                ticket,
                batchMode
        );
        String organizationId = attachTrackedObjectsRequest.getOrganizationId();
        List<String> trackedObjectIds = attachTrackedObjectsRequest.getTrackedObjectIds();
        boolean validateTicketStatus = attachTrackedObjectsRequest.isValidateTicketStatus();
        boolean validateObjectLicense = attachTrackedObjectsRequest.isValidateObjectLicense();
        boolean useLatestVersions = attachTrackedObjectsRequest.isUseLatestVersions();
        boolean addSourceTrackedObjectGroupIdsToTicket = attachTrackedObjectsRequest.isAddSourceTrackedObjectGroupIdsToTicket();

        Assert.notNull(ticket, "Ticket cannot be null");
        // An empty id list is rejected here, so callers that may find nothing must check before
        // calling, as the old-ticket path does.
        Assert.notEmpty(trackedObjectIds, "Tracked Object Ids cannot be empty");
        Assert.notNull(organizationId, "Organization Id cannot be null");

        String ticketId = ticket.getId();

        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // Shared-resource children are added before the group ids are taken below, so their groups
        // also take part in the latest-version swap.
        addTrackedObjectsWhichAreLinkedToSharedResources(trackedObjectIds, trackedObjects, organizationId, batchMode);

        List<TicketToTrackedObjectLink> ticketToTrackedObjectLinks = ticketDao.getTicketToTrackedObjectLinksByTicketId(ticketId, batchMode);
        // Existing links are grouped by group id, so one entry holds the links for every version
        // of an object that this ticket has.
        Map<String, List<TicketToTrackedObjectLink>> groupIdIdToTicketToTrackedObjectLinksMap = Utils.buildMultiValueMapFromList(
                ticketToTrackedObjectLinks,
                TicketToTrackedObjectLink::getGroupId,
                TicketToTrackedObjectLink::getSelf
        );
        Utils.buildIdToObjectMap(ticketToTrackedObjectLinks, TicketToTrackedObjectLink::getGroupId);

        // Group ids come from the requested versions plus shared-resource children. This set is
        // captured before trackedObjects may be replaced below.
        Set<String> groupIds = Utils.getValuesSet(trackedObjects, TrackedObject::getGroupId);
        // Example: the request names version v1 of group G and the newest object of G is v3. The
        // list is replaced by v3, which is what gets linked, and v1's link is detached.
        if (useLatestVersions) {
            trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
            trackedObjectSearchCriteria.setIsLastObjects(true);
            trackedObjectSearchCriteria.setGroupIds(new ArrayList<>(groupIds));
            trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        }

        List<TrackedObject> filteredObjectsDeniedForTransport = new ArrayList<>();
        List<TrackedObject> filteredObjectsThatWereExcludedFromTransport = new ArrayList<>();
        // Objects taken from target transport items skip tag loading and both rule filters. The
        // two filtered lists then stay empty in the result.
        if (!attachTrackedObjectsRequest.isObjectsToAttachAreFromTargetTransportItems()) {
            trackedObjectsServiceFacade.initTags(trackedObjects, ticket.getOrganizationId(), batchMode);
            Set<String> trackedObjectGroupIdsThatShouldBeFiltered = mergeTrackedObjectGroupIdsThatShouldBeFiltered(ticket, trackedObjects);
            // The denying rules get a landscape id: the target landscape for DEVELOPMENT tickets
            // and the migration landscape for every other type.
            filteredObjectsDeniedForTransport = denyingRulesFilteringService.filterTrackedObjectsThatAreDeniedForTransport(
                    trackedObjects,
                    trackedObjectGroupIdsThatShouldBeFiltered,
                    ticket.getTicketType() == TicketType.DEVELOPMENT ? ticket.getTargetLandscapeId() : ticket.getMigrationLandscapeId(),
                    ticket.getOrganizationId(),
                    batchMode
            );
            // Exclusion rules run on the list as left by the denying filter and use the ticket's
            // main landscape id, not the one passed to the denying rules.
            filteredObjectsThatWereExcludedFromTransport = exclusionRulesFilteringService.filterTrackedObjectsThatAreExcludedFromTransport(
                    trackedObjects,
                    trackedObjectGroupIdsThatShouldBeFiltered,
                    ticket.getMainLandscapeId(),
                    batchMode
            );
        }

        // Reached with an empty list when filtering leaves nothing, or when no object matched the
        // search. In both cases no link is written.
        if (trackedObjects.isEmpty()) {
            throw new ApplicationException("Transport is denied for all selected objects, latest versions won't be attached to the ticket");
        }

        if (validateObjectLicense) {
            ticketTrackedObjectsLicenseValidator.validateTrackedObjectsLicense(trackedObjects, ticket.getTicketType(), ticket.getMainLandscapeId(), ticket.getOrganizationId(), batchMode);
        }

        // Guards against linking the same object twice when it appears more than once in the list
        // or is also some iFlow's configuration. contains relies on TrackedObject equality.
        List<TrackedObject> processedTrackedObjects = new ArrayList<>();
        List<String> processedSourceTrackedObjectIds = new ArrayList<>();
        for (TrackedObject trackedObject : trackedObjects) {
            if (processedTrackedObjects.contains(trackedObject)) {
                continue;
            }
            insertLinkToTrackedObjectDetachingPreviousVersions(ticketId, groupIdIdToTicketToTrackedObjectLinksMap, trackedObject, batchMode);
            processedTrackedObjects.add(trackedObject);
            // Only objects whose group is in the request's source groups are passed to the
            // delivering-ticket lookup below. Other objects are linked but not traced.
            if (attachTrackedObjectsRequest.getSourceTrackedObjectGroupIds().contains(trackedObject.getGroupId())) {
                processedSourceTrackedObjectIds.add(trackedObject.getId());
            }
            if (TrackedObjectType.CPI_IFLOW.equals(trackedObject.getObjectType())) {
                // The iFlow's configuration is linked right after its iFlow, using the same
                // per-group version swap, and also without the denying and exclusion filters.
                TrackedObject trackedObjectIFlowConfigurationLastVersion = trackedObjectsServiceFacade.getIFlowConfigurationTrackedObject(trackedObject, batchMode);
                if (trackedObjectIFlowConfigurationLastVersion != null && !processedTrackedObjects.contains(trackedObjectIFlowConfigurationLastVersion)) {
                    insertLinkToTrackedObjectDetachingPreviousVersions(ticketId, groupIdIdToTicketToTrackedObjectLinksMap, trackedObjectIFlowConfigurationLastVersion, batchMode);
                    processedTrackedObjects.add(trackedObjectIFlowConfigurationLastVersion);
                    if (attachTrackedObjectsRequest.getSourceTrackedObjectGroupIds().contains(trackedObjectIFlowConfigurationLastVersion.getGroupId())) {
                        processedSourceTrackedObjectIds.add(trackedObjectIFlowConfigurationLastVersion.getId());
                    }
                }
            }
        }

        // When the flag is false, the ticket's stored source groups are left as they were.
        if (addSourceTrackedObjectGroupIdsToTicket) {
            addSourceTrackedObjectGroupIdsToTicket(ticket, processedTrackedObjects, batchMode);
        }
        // Runs even when addSourceTrackedObjectGroupIdsToTicket is false, using the object ids
        // collected from source groups in the loop.
        ticketLinkingService.lookupAndLinkTicketsThatDeliveredCurrentSourceState(ticket.getId(), processedSourceTrackedObjectIds, batchMode);

        return AttachTrackedObjectsResult.builder()
                .filteredObjectsWhoseTransportIsDenied(
                        filteredObjectsDeniedForTransport
                                .stream()
                                .map(filteredObject -> new TrackedObjectShortInfo(
                                        filteredObject.getId(),
                                        filteredObject.getName(),
                                        filteredObject.getAgentId(),
                                        filteredObject.getObjectType(),
                                        filteredObject.getSwcName(),
                                        filteredObject.getGroupId(),
                                        filteredObject.getVersionIfVersionedFlagIsTrue()
                                ))
                                .collect(Collectors.toList())
                )
                .filteredObjectsThatWereExcludedFromTransport(
                        filteredObjectsThatWereExcludedFromTransport
                                .stream()
                                .map(filteredObject -> new TrackedObjectShortInfo(
                                        filteredObject.getId(),
                                        filteredObject.getName(),
                                        filteredObject.getAgentId(),
                                        filteredObject.getObjectType(),
                                        filteredObject.getSwcName(),
                                        filteredObject.getGroupId(),
                                        filteredObject.getVersionIfVersionedFlagIsTrue()))
                                .collect(Collectors.toList()))
                .build();
    }

    /**
     * Convenience overload that always validates the ticket status, so detaching requires a
     * PREPARED or IN_DEVELOPMENT ticket.
     */
    @Transactional
    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        detachTrackedObjects(ticketId, trackedObjectIds, organizationId, true, batchMode);
    }

    /**
     * Marks the given objects' links on the ticket as not attached. The link rows are kept, so a
     * later attach can reattach them instead of inserting new rows.
     */
    @Transactional
    public void detachTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean validateTicketStatus, boolean batchMode) {
        log.debug("#detachTrackedObjects(String id, List<String> trackedObjectIds, String organizationId, boolean batchMode): {}, {}, {}, {}",
                ticketId, trackedObjectIds, organizationId, batchMode);

        validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);

        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(trackedObjectIds);
        List<TrackedObject> trackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        // The ids are replaced by those that the organization-scoped search actually returned. Ids
        // with no matching object are dropped before the update.
        trackedObjectIds = Utils.getValuesList(trackedObjects, AbstractEntity::getId);

        ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds, batchMode);
    }

    /**
     * Convenience overload that always validates the ticket status before deleting links.
     */
    @Transactional
    public void deleteLinksToTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean batchMode) {
        deleteLinksToTrackedObjects(ticketId, trackedObjectIds, organizationId, true, batchMode);
    }

    /**
     * Removes the link rows for the given objects, unlike detach, which only clears the attached
     * flag. It also removes each object's group id from the ticket's stored source groups, then
     * saves the ticket.
     */
    @Transactional
    public void deleteLinksToTrackedObjects(String ticketId, List<String> trackedObjectIds, String organizationId, boolean validateTicketStatus, boolean batchMode) {
        log.debug("#deleteLinksOnTrackedObjects(List<String> trackedObjectIds, boolean batchMode): {}, {}", trackedObjectIds, batchMode);

        // The ticket instance returned by validation is the one whose additional data is edited
        // and saved below.
        Ticket ticket = validateTicketExistenceAndStatus(ticketId, organizationId, validateTicketStatus, batchMode);
        ticketDao.deleteLinksOnTrackedObjectsByTicketIdAndTrackedObjectIds(ticketId, trackedObjectIds, batchMode);

        Ticket.AdditionalData additionalData = ticket.getDeserializedAdditionalData();
        // Each id is resolved to its object to find the group id. Removing a group drops it from
        // source groups even if another version of the same group is still linked.
        trackedObjectIds
                .stream()
                .map(id -> trackedObjectsServiceFacade.getObjectByIdAndOrganizationId(id, organizationId, batchMode).getGroupId())
                .forEach(groupId -> additionalData.getSourceTrackedObjectGroupIds().remove(groupId));
        // The deserialized data is written back into the ticket before update; without this, the
        // removals would not be persisted.
        ticket.serializeAdditionalData();
        ticketDao.update(ticket, batchMode);
    }

    /**
     * Per ticket, expands its attached, non-deleted objects to the full set of related objects.
     * The set includes linked children, parties, components and systems of channels, parents of
     * child-only objects, and CPI packages. The whole set is then attached with latest-version
     * swapping. Returns one result per ticket that had anything to attach.
     */
    private Map<String, AttachTrackedObjectsResult> attachAllRelatedTrackedObjects(
            Map<String, List<TrackedObject>> ticketIdToTrackedObjectsMap,
            Map<String, Ticket> ticketsMap,
            boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
            String organizationId,
            boolean batchMode
    ) {
        log.debug(
                "#attachAllRelatedTrackedObjects(Map<String, List<TrackedObject>> ticketIdToTrackedObjectsMap, Map<String, Ticket> ticketsMap, boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, String organizationId, boolean batchMode): {}, {}, {}, {}, {}",
                ticketIdToTrackedObjectsMap,
                ticketsMap,
                resolveOnlyDirectlyLinkedObjectsForConfigurationScenario,
                organizationId,
                batchMode
        );
        Map<String, AttachTrackedObjectsResult> ticketIdToAttachTrackedObjectsResult = new HashMap<>();

        // Shared across all tickets in the call, so tickets with the same main landscape load it
        // only once.
        Map<String, Landscape> landscapeIdToLandscapeMap = new HashMap<>();
        for (Map.Entry<String, List<TrackedObject>> ticketIdToTrackedObjectsEntry : ticketIdToTrackedObjectsMap.entrySet()) {
            String ticketId = ticketIdToTrackedObjectsEntry.getKey();
            List<TrackedObject> trackedObjects = ticketIdToTrackedObjectsEntry.getValue();

            Ticket ticket = ticketsMap.get(ticketId);
            if (ticket == null) {
                throw new ApplicationException(String.format("Ticket with id %s is not found", ticketId));
            }

            Landscape mainLandscape = defineMainLandscape(ticket, landscapeIdToLandscapeMap, organizationId, batchMode);

            Set<String> alreadyAttachedTrackedObjectIds = new HashSet<>();
            Set<TrackedObject> relatedTrackedObjects = new HashSet<>();
            for (TrackedObject trackedObject : trackedObjects) {
                // Skips objects that are not attached, are deleted, or were already expanded for
                // this ticket. Duplicate ids in the input therefore trigger only one linked-object
                // lookup.
                if (!trackedObject.getAttachedToTicket() || trackedObject.isDeleted() || alreadyAttachedTrackedObjectIds.contains(trackedObject.getId())) {
                    continue;
                }
                alreadyAttachedTrackedObjectIds.add(trackedObject.getId());

                // Only-first-level loading is requested only for SCENARIO objects when the flag is
                // set. Every other type is loaded with all levels of linked children.
                TrackedObject trackedObjectWithLinks = trackedObjectsServiceFacade.getObjectByIdWithLinkedObjects(
                        trackedObject.getId(),
                        organizationId,
                        TrackedObjectInitializationParameters.builder()
                                .initOnlyFirstLevelOfChilds(
                                        trackedObject.getObjectType().equals(TrackedObjectType.SCENARIO) && resolveOnlyDirectlyLinkedObjectsForConfigurationScenario
                                )
                                .build(),
                        batchMode
                );
                // Children are collected before the object itself is added; both end up in the
                // same set, so order does not affect the result.
                addChildIdsToSet(trackedObjectWithLinks, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, relatedTrackedObjects);
                relatedTrackedObjects.add(trackedObjectWithLinks);
            }
            // These three helpers each search over the ids already in the set and add to it in
            // place, so later helpers also see what earlier ones added. For example, packages are
            // found for objects added as parents.
            addMissingPartiesComponentsAndSystems(relatedTrackedObjects, organizationId, batchMode);
            addMissingParentIdsRelatedToChildObjectsWithoutTheirOwnPayload(relatedTrackedObjects, organizationId, batchMode);
            addMissingPackages(relatedTrackedObjects, organizationId, batchMode);

            if (CollectionUtils.isNotEmpty(relatedTrackedObjects)) {
                // Ticket status is not rechecked here and licenses are always validated. Source
                // groups are the ticket's stored groups plus every related object's group, so
                // every linked object's id is passed on to the delivering-ticket lookup.
                AttachTrackedObjectsResult attachTrackedObjectsResult = attachLastVersionsOfTrackedObjects(
                        ticket,
                        AttachTrackedObjectsRequest
                                .builder()
                                .organizationId(organizationId)
                                .trackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()))
                                .sourceTrackedObjectGroupIds(SetUtils.union(ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(), relatedTrackedObjects.stream().map(TrackedObject::getGroupId).collect(Collectors.toSet())))
                                .validateTicketStatus(false)
                                .validateObjectLicense(true)
                                .useLatestVersions(!Platform.PRO.equals(mainLandscape.getPlatform()) || mainLandscape.isUseIntegratedTransportManagement())
                                .build(),
                        batchMode
                );
                ticketIdToAttachTrackedObjectsResult.put(ticketId, attachTrackedObjectsResult);
                // Groups are recorded only for related objects that the attach result does not
                // list as filtered. Denied or excluded objects therefore do not become source
                // groups of the ticket.
                addSourceTrackedObjectGroupIdsToTicket(
                        ticket,
                        SetUtils.difference(
                                relatedTrackedObjects
                                        .stream()
                                        .map(AbstractEntity::getId)
                                        .collect(Collectors.toSet()),
                                attachTrackedObjectsResult.getFilteredObjectIds()
                        ),
                        organizationId,
                        batchMode
                );
            }
        }
        return ticketIdToAttachTrackedObjectsResult;
    }

    /**
     * Loads the ticket and throws if it does not exist. When validation is requested, it also
     * throws unless the status is PREPARED or IN_DEVELOPMENT. Returns the loaded ticket so callers
     * can reuse it.
     */
    private Ticket validateTicketExistenceAndStatus(String ticketId, String organizationId, boolean validateTicketStatus, boolean batchMode) {
        Ticket existingTicket = ticketDao.getByIdAndOrganizationId(ticketId, organizationId, batchMode);
        if (existingTicket == null) {
            throw new ApplicationException(String.format("Cannot find ticket with ticketId %s", ticketId));
        }
        if (validateTicketStatus && !Arrays.asList(TicketStatus.PREPARED, TicketStatus.IN_DEVELOPMENT).contains(existingTicket.getStatus())) {
            throw new ApplicationException(String.format(
                    "This operation is available only for Tickets in PREPARED or IN_DEVELOPMENT status but Ticket %s is in %s status",
                    existingTicket.getTechnicalTicketId(),
                    existingTicket.getStatus()
            ));
        }
        return existingTicket;
    }

    /**
     * Enforces that the object type fits the landscape's transport mode. External transport
     * management rejects child transport object types, and integrated transport management rejects
     * transport object types. A null landscape skips both checks.
     */
    private void validateTransportTrackedObjects(Landscape mainLandscape, TrackedObject trackedObject) {
        if (mainLandscape == null) {
            return;
        }
        if (!mainLandscape.isUseIntegratedTransportManagement() && TrackedObjectType.getChildTransportObjectTypes().contains(trackedObject.getObjectType())) {
            throw new ApplicationException(String.format(
                    "Ticket with external transport management can't be created with %s objects",
                    StringUtils.join(TrackedObjectType.getChildTransportObjectTypes(), ", ")
            ));
        }
        if (mainLandscape.isUseIntegratedTransportManagement() && TrackedObjectType.getTransportObjectTypes().contains(trackedObject.getObjectType())) {
            throw new ApplicationException(String.format(
                    "Ticket with integrated transport management can't be created with %s objects",
                    StringUtils.join(TrackedObjectType.getTransportObjectTypes(), ", ")
            ));
        }
    }

    /**
     * For every object of a CPI shared-resource type, it collects the ids of its child links,
     * drops ids already requested, loads the rest for the organization and appends them to the
     * caller's list. It changes trackedObjects in place and returns nothing.
     */
    private void addTrackedObjectsWhichAreLinkedToSharedResources(List<String> trackedObjectIds, List<TrackedObject> trackedObjects, String organizationId, boolean batchMode) {
        Set<String> linkedResourcesIds = new HashSet<>();
        for (TrackedObject trackedObject : trackedObjects) {
            TrackedObjectType trackedObjectType = trackedObject.getObjectType();
            if (TrackedObjectType.getCpiSharedResourceTypes().contains(trackedObjectType)) {
                linkedResourcesIds.addAll(trackedObjectDao.getAllChildLinksByObjectId(trackedObject.getId(), batchMode));
            }
        }
        // Removes ids the caller already asked for, so those objects are not loaded and appended a
        // second time.
        CollectionUtils.filter(linkedResourcesIds, linkedResourcesId -> !trackedObjectIds.contains(linkedResourcesId));

        TrackedObjectSearchCriteria linkedResourcesSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        linkedResourcesSearchCriteria.setTrackedObjectIds(new ArrayList<>(linkedResourcesIds));
        List<TrackedObject> linkedResources = trackedObjectDao.searchByCriteria(linkedResourcesSearchCriteria, batchMode);

        trackedObjects.addAll(linkedResources);
    }

    /**
     * Keyed by exact object id. With no link for this ticket it inserts a new one. A detached link
     * is reattached with a fresh attachedAt. An already attached link is not touched, so its
     * original attachedAt is kept.
     */
    private void insertLinkToTrackedObject(String ticketId, Map<String, TicketToTrackedObjectLink> trackedObjectIdToTicketToTrackedObjectLinkMap, TrackedObject trackedObject, boolean batchMode) {
        TicketToTrackedObjectLink ticketToTrackedObjectLink = trackedObjectIdToTicketToTrackedObjectLinkMap.get(trackedObject.getId());

        if (ticketToTrackedObjectLink == null) {
            ticketToTrackedObjectLink = createTicketToTrackedObjectLink(ticketId, trackedObject, trackedObject.getGroupId());
            ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
        } else if (!ticketToTrackedObjectLink.isAttached()) {
            ticketToTrackedObjectLink.setAttached(true);
            ticketToTrackedObjectLink.setAttachedAt(new Date());
            ticketDao.updateTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
        }
    }

    /**
     * Keeps at most one attached version per group on the ticket. With no link in the group, it
     * inserts one. If the group has links but none for this version, every linked version is
     * detached and a new link inserted. If this version is already linked, the attached flag is
     * set to match its deleted state.
     */
    private void insertLinkToTrackedObjectDetachingPreviousVersions(String ticketId, Map<String, List<TicketToTrackedObjectLink>> groupIdIdToTicketToTrackedObjectLinkMap, TrackedObject trackedObjectLatestVersion, boolean batchMode) {
        List<TicketToTrackedObjectLink> foundTicketToTrackedObjectLinks = groupIdIdToTicketToTrackedObjectLinkMap.get(trackedObjectLatestVersion.getGroupId());
        // A group with no existing link on this ticket simply gets a new link; nothing needs
        // detaching.
        if (CollectionUtils.isEmpty(foundTicketToTrackedObjectLinks)) {
            TicketToTrackedObjectLink ticketToTrackedObjectLink = createTicketToTrackedObjectLink(ticketId, trackedObjectLatestVersion, trackedObjectLatestVersion.getGroupId());
            ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
        } else {
            Map<String, TicketToTrackedObjectLink> trackedObjectVersionIdToLinkMap = Utils.buildMapFromList(
                    foundTicketToTrackedObjectLinks,
                    TicketToTrackedObjectLink::getTrackedObjectId,
                    TicketToTrackedObjectLink::getSelf
            );
            // Example: group G has an attached link for v1 and v2 arrives. The v1 link is set to
            // not attached and a v2 link is inserted, attached unless v2 is deleted.
            if (!trackedObjectVersionIdToLinkMap.containsKey(trackedObjectLatestVersion.getId())) {
                ticketDao.setAttachedFalseByTicketIdAndTrackedObjectIds(ticketId, new ArrayList<>(trackedObjectVersionIdToLinkMap.keySet()), batchMode);

                TicketToTrackedObjectLink ticketToTrackedObjectLink = createTicketToTrackedObjectLink(ticketId, trackedObjectLatestVersion, trackedObjectLatestVersion.getGroupId());
                ticketDao.insertTicketToTrackedObjectLink(ticketToTrackedObjectLink, batchMode);
            } else {
                TicketToTrackedObjectLink foundTicketToTrackedObjectLink = trackedObjectVersionIdToLinkMap.get(trackedObjectLatestVersion.getId());
                // A detached link for a live version is reattached. An attached link for a deleted
                // version is detached. Any other combination leaves the row unchanged.
                if (!foundTicketToTrackedObjectLink.isAttached() && !trackedObjectLatestVersion.isDeleted()) {
                    foundTicketToTrackedObjectLink.setAttached(true);
                    foundTicketToTrackedObjectLink.setAttachedAt(new Date());
                    ticketDao.updateTicketToTrackedObjectLink(foundTicketToTrackedObjectLink, batchMode);
                } else if (foundTicketToTrackedObjectLink.isAttached() && trackedObjectLatestVersion.isDeleted()) {
                    foundTicketToTrackedObjectLink.setAttached(false);
                    ticketDao.updateTicketToTrackedObjectLink(foundTicketToTrackedObjectLink, batchMode);
                }
            }
        }
    }

    /**
     * Builds an unsaved link row. A deleted object still gets a link, but it starts as not
     * attached; attachedAt is set to now in both cases.
     */
    private TicketToTrackedObjectLink createTicketToTrackedObjectLink(String ticketId, TrackedObject trackedObject, String groupId) {
        TicketToTrackedObjectLink ticketToTrackedObjectLink = new TicketToTrackedObjectLink();
        ticketToTrackedObjectLink.setTicketId(ticketId);
        ticketToTrackedObjectLink.setTrackedObjectId(trackedObject.getId());
        ticketToTrackedObjectLink.setGroupId(groupId);
        ticketToTrackedObjectLink.setAttached(!trackedObject.isDeleted());
        ticketToTrackedObjectLink.setAttachedAt(new Date());
        return ticketToTrackedObjectLink;
    }

    /**
     * Union of the group ids the ticket already sources and those of the objects being filtered.
     * The rule filters receive both sets together.
     */
    private Set<String> mergeTrackedObjectGroupIdsThatShouldBeFiltered(Ticket ticket, List<TrackedObject> trackedObjects) {
        return SetUtils.union(
                ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds(),
                Utils.getValuesSet(trackedObjects, TrackedObject::getGroupId)
        );
    }

    /**
     * Resolves the given object ids to objects scoped to the organization, then records their
     * group ids on the ticket. Ids with no matching object add nothing.
     */
    private void addSourceTrackedObjectGroupIdsToTicket(Ticket ticket, Set<String> relatedTrackedObjectIds, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(new ArrayList<>(relatedTrackedObjectIds));
        List<TrackedObject> relatedTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        addSourceTrackedObjectGroupIdsToTicket(ticket, relatedTrackedObjects, batchMode);
    }

    /**
     * Adds the objects' group ids to the ticket's stored set, creating the set when none exists.
     * It then serializes the additional data and saves the ticket, so every call writes the ticket
     * even when no group is new.
     */
    private void addSourceTrackedObjectGroupIdsToTicket(Ticket ticket, List<TrackedObject> trackedObjects, boolean batchMode) {
        Set<String> sourceTrackedObjectGroupIds = ticket.getDeserializedAdditionalData().getSourceTrackedObjectGroupIds();
        if (sourceTrackedObjectGroupIds == null) {
            sourceTrackedObjectGroupIds = new HashSet<>();
        }
        sourceTrackedObjectGroupIds.addAll(Utils.getValuesList(trackedObjects, TrackedObject::getGroupId));
        ticket.getDeserializedAdditionalData().setSourceTrackedObjectGroupIds(sourceTrackedObjectGroupIds);
        ticket.serializeAdditionalData();
        ticketDao.update(ticket, batchMode);
    }

    /**
     * Returns the ticket's main landscape, checking first the per-call cache, then the landscape
     * already held by the ticket, then the DAO. It throws if all three are empty and caches
     * whatever was found under the main landscape id.
     */
    private Landscape defineMainLandscape(Ticket ticket, Map<String, Landscape> landscapeIdToLandscapeMap, String organizationId, boolean batchMode) {
        Landscape mainLandscape = landscapeIdToLandscapeMap.get(ticket.getMainLandscapeId());
        if (mainLandscape == null) {
            mainLandscape = ticket.getMainLandscape();
            if (mainLandscape == null) {
                mainLandscape = landscapeDao.getByIdAndOrganizationId(ticket.getMainLandscapeId(), organizationId, batchMode);
                if (mainLandscape == null) {
                    throw new ApplicationException(String.format("Cannot find landscape by id %s", ticket.getMainLandscapeId()));
                }
            }
            landscapeIdToLandscapeMap.put(ticket.getMainLandscapeId(), mainLandscape);
        }
        return mainLandscape;
    }

    /**
     * Recursively adds the non-deleted children of an object to the set. It does not descend from
     * COMPONENT, SYSTEM or PARTY objects. File transport object types contribute only their direct
     * children, as do scenarios when only-direct resolution is requested.
     */
    private void addChildIdsToSet(TrackedObject trackedObjectWithLinks, boolean resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, Set<TrackedObject> relatedTrackedObjects) {
        if (Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM, TrackedObjectType.PARTY).contains(trackedObjectWithLinks.getObjectType())) {
            return;
        }
        // Deleted children are removed from the object's own child list in place, so they are
        // neither collected nor descended into.
        CollectionUtils.filter(trackedObjectWithLinks.getChildObjects(), childObject -> !childObject.isDeleted());
        if (CollectionUtils.isEmpty(trackedObjectWithLinks.getChildObjects())) {
            return;
        }
        List<TrackedObject> childObjectsToCheck = new ArrayList<>();
        for (TrackedObject childObject : trackedObjectWithLinks.getChildObjects()) {
            childObjectsToCheck.add(childObject);
            relatedTrackedObjects.add(childObject);
        }
        // The children just added stay in the set; only deeper levels are skipped for these types.
        if (TrackedObjectType.getFileTransportObjectTypes().contains(trackedObjectWithLinks.getObjectType()) ||
                TrackedObjectType.SCENARIO.equals(trackedObjectWithLinks.getObjectType()) && resolveOnlyDirectlyLinkedObjectsForConfigurationScenario
        ) {
            return;
        }
        // Recursion follows the child objects as loaded with the parent. Children whose own child
        // lists were not loaded end the descent there.
        for (TrackedObject childObjectToCheck : childObjectsToCheck) {
            addChildIdsToSet(childObjectToCheck, resolveOnlyDirectlyLinkedObjectsForConfigurationScenario, relatedTrackedObjects);
        }
    }

    /**
     * Adds to the set the components and systems that are in it or that are parents of its
     * channels, together with every PARTY parent of those components and systems. This brings in
     * the parties that the related objects depend on.
     */
    private void addMissingPartiesComponentsAndSystems(Set<TrackedObject> relatedTrackedObjects, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        // The search is limited to ids already in the set and to these three types; parties are
        // found only through parents below.
        trackedObjectSearchCriteria.setObjectTypes(Arrays.asList(TrackedObjectType.CHANNEL, TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM));
        List<TrackedObject> foundTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);

        List<TrackedObject> channelTrackedObjects = ListUtils.select(foundTrackedObjects, trackedObject -> TrackedObjectType.CHANNEL.equals(trackedObject.getObjectType()));
        // Kept in a set so that a component or system reached from several channels is handled
        // once.
        Set<TrackedObject> componentOrSystemTrackedObjects = new HashSet<>(ListUtils.select(foundTrackedObjects, trackedObject -> Arrays.asList(TrackedObjectType.COMPONENT, TrackedObjectType.SYSTEM).contains(trackedObject.getObjectType())));
        for (TrackedObject channelTrackedObject : channelTrackedObjects) {
            List<TrackedObject> channelParents = trackedObjectsServiceFacade.getAllParentObjects(
                    Collections.singletonList(channelTrackedObject.getId()),
                    organizationId,
                    batchMode
            );
            // Only COMPONENT and SYSTEM parents of a channel are kept; every other parent type is
            // ignored.
            for (TrackedObject channelParent : channelParents) {
                if (!TrackedObjectType.COMPONENT.equals(channelParent.getObjectType()) &&
                        !TrackedObjectType.SYSTEM.equals(channelParent.getObjectType())
                ) {
                    continue;
                }
                componentOrSystemTrackedObjects.add(channelParent);
            }
        }
        // Tokens of parties already added, used to avoid asking for the parents of every component
        // or system that shares an added party.
        Set<String> processedParties = new HashSet<>();
        for (TrackedObject componentOrSystemTrackedObject : componentOrSystemTrackedObjects) {
            // Every component or system is added to the set, even when the parent lookup is
            // skipped for it.
            relatedTrackedObjects.add(componentOrSystemTrackedObject);
            // The token is agentId, "|" and the party id parsed from the object's name. It is
            // compared with tokens of agentId, "|" and party name stored below, so a later
            // component whose party was already added skips the parent lookup.
            String partyToken = componentOrSystemTrackedObject.getAgentId() + "|" + TrackedObject.getCommunicationComponentIDFromName(componentOrSystemTrackedObject.getName()).getPartyID();
            if (processedParties.contains(partyToken)) {
                continue;
            }
            List<TrackedObject> componentOrSystemParents = trackedObjectsServiceFacade.getAllParentObjects(
                    Collections.singletonList(componentOrSystemTrackedObject.getId()),
                    organizationId,
                    batchMode
            );
            for (TrackedObject componentOrSystemParent : componentOrSystemParents) {
                if (TrackedObjectType.PARTY.equals(componentOrSystemParent.getObjectType())) {
                    processedParties.add(componentOrSystemParent.getAgentId() + "|" + componentOrSystemParent.getName());
                    relatedTrackedObjects.add(componentOrSystemParent);
                }
            }
        }
    }

    /**
     * For each object in the set whose type is a child object type, it adds every parent of a
     * parent object type. Children that cannot be transported without their parent are thereby
     * attached with it.
     */
    private void addMissingParentIdsRelatedToChildObjectsWithoutTheirOwnPayload(Set<TrackedObject> relatedTrackedObjects, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getChildObjectTypes());
        List<TrackedObject> childTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject childTrackedObject : childTrackedObjects) {
            List<TrackedObject> parentTrackedObjects = trackedObjectsServiceFacade.getAllParentObjects(
                    Collections.singletonList(childTrackedObject.getId()),
                    organizationId,
                    batchMode
            );
            for (TrackedObject parentTrackedObject : parentTrackedObjects) {
                if (TrackedObjectType.getParentObjectTypes().contains(parentTrackedObject.getObjectType())) {
                    relatedTrackedObjects.add(parentTrackedObject);
                }
            }
        }
    }

    /**
     * For each object in the set whose type is a CPI type allowed for transport, other than a
     * package, it adds every PACKAGE parent. Packages already in the set are skipped because they
     * need no parent lookup.
     */
    private void addMissingPackages(Set<TrackedObject> relatedTrackedObjects, String organizationId, boolean batchMode) {
        TrackedObjectSearchCriteria trackedObjectSearchCriteria = new TrackedObjectSearchCriteria(organizationId);
        trackedObjectSearchCriteria.setTrackedObjectIds(relatedTrackedObjects.stream().map(AbstractEntity::getId).collect(Collectors.toList()));
        trackedObjectSearchCriteria.setObjectTypes(TrackedObjectType.getCpiTypesAllowedForTransport());
        List<TrackedObject> cpiTrackedObjects = trackedObjectDao.searchByCriteria(trackedObjectSearchCriteria, batchMode);
        for (TrackedObject cpiTrackedObject : cpiTrackedObjects) {
            if (TrackedObjectType.PACKAGE.equals(cpiTrackedObject.getObjectType())) {
                continue;
            }
            List<TrackedObject> parents = trackedObjectsServiceFacade.getAllParentObjects(Collections.singletonList(cpiTrackedObject.getId()), organizationId, batchMode);
            for (TrackedObject parent : parents) {
                if (TrackedObjectType.PACKAGE.equals(parent.getObjectType())) {
                    relatedTrackedObjects.add(parent);
                }
            }
        }
    }

    /**
     * Spring passes in all ten collaborators through this constructor, and each is kept in a final
     * field.
     */
    public TicketTrackedObjectsLinkingService(
            final TicketDao ticketDao,
            final LandscapeDao landscapeDao,
            final TrackedObjectDao trackedObjectDao,
            final LandscapeSearchService landscapeSearchService,
            final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
            final TrackedObjectsServiceFacade trackedObjectsServiceFacade,
            final DenyingRulesFilteringService denyingRulesFilteringService,
            final ExclusionRulesFilteringService exclusionRulesFilteringService,
            final TicketLinkingService ticketLinkingService,
            final TicketTrackedObjectsLicenseValidator ticketTrackedObjectsLicenseValidator
    ) {
        this.ticketDao = ticketDao;
        this.landscapeDao = landscapeDao;
        this.trackedObjectDao = trackedObjectDao;
        this.landscapeSearchService = landscapeSearchService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.trackedObjectsServiceFacade = trackedObjectsServiceFacade;
        this.denyingRulesFilteringService = denyingRulesFilteringService;
        this.exclusionRulesFilteringService = exclusionRulesFilteringService;
        this.ticketLinkingService = ticketLinkingService;
        this.ticketTrackedObjectsLicenseValidator = ticketTrackedObjectsLicenseValidator;
    }
}
