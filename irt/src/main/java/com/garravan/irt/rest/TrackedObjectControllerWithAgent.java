/*
 * Exposes agent-scoped REST endpoints under /api/ctt/agent/{agentId} for listing, searching,
 * synchronizing and clearing tracked objects, and for creating, adding, updating and detaching
 * shared resources. Long-running work is started by sending headers, and sometimes a body, into
 * Camel routes through the ProducerTemplate. The synchronization and shared-resource result
 * endpoints then poll by synchronization id or request id from Hazelcast maps. Every service call
 * and route header uses the caller's organization id from the inherited userService, and polled
 * results are returned only when their organization id matches. All synchronization variants,
 * whether started from a raw request, a shared resource or a ticket, end in
 * sendRequestToCttSynchronizationFilteringRoute.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.SharedResourceManagementService;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.synchronization.TrackedObjectsSynchronizationService;
import com.garravan.irt.common.dto.request.CttObjectSearchRequest;
import com.garravan.irt.common.dto.request.SyncObjectsRelatedToTicketRequest;
import com.garravan.irt.common.dto.response.CttTrackedObjectsSearchResult;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowRequest;
import com.garravan.irt.common.dto.sharedresource.CreateOrAddSharedResourceToIFlowResult;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceRequest;
import com.garravan.irt.common.dto.sharedresource.UpdateSharedResourceResult;
import com.garravan.irt.common.dto.synchronization.ApiManagementTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CpiTrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationRequest;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResult;
import com.garravan.irt.common.dto.synchronization.CttSynchronizationResultItem;
import com.garravan.irt.common.dto.synchronization.TrackedObjectsSynchronizationFilter;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.jobs.Constants;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.RegistryType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.devops.ticket.TicketTrackedObjectsSearchService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.AgentService;
import com.garravan.irt.service.UserService;
import com.google.common.collect.ImmutableList;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/ctt/agent/{agentId}")
public class TrackedObjectControllerWithAgent extends TrackedObjectAbstractController {

    private static final Logger log = LoggerFactory.getLogger(TrackedObjectControllerWithAgent.class);

    private final TrackedObjectsService trackedObjectsService;
    private final CpiObjectService cpiObjectService;
    private final AgentService agentService;
    private final TrackedObjectsSynchronizationService trackedObjectsSynchronizationService;
    private final TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final SharedResourceManagementService sharedResourceManagementService;
    /**
     * Used with ExchangePattern.InOut everywhere in this class, so each send waits for the route
     * and returns the route's reply body.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Source of the four distributed maps read here: cttAgentSynchronizationResults,
     * cttSynchronizationWaitingQueue, createOrAddSharedResourceToIFlowResultsMap and
     * updateSharedResourceResultsMap; this class only reads from them and never puts into them.
     */
    private final HazelcastInstance hazelcastInstance;

    public TrackedObjectControllerWithAgent(
        UserService userService, TrackedObjectsService trackedObjectsService,
        CpiObjectService cpiObjectService, AgentService agentService,
        TrackedObjectsSynchronizationService trackedObjectsSynchronizationService,
        TicketTrackedObjectsSearchService ticketTrackedObjectsSearchService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        SharedResourceManagementService sharedResourceManagementService,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance
    ) {
        // The parent keeps userService, which every endpoint below uses to resolve the caller's
        // organization id.
        super(userService);
        this.trackedObjectsService = trackedObjectsService;
        this.cpiObjectService = cpiObjectService;
        this.agentService = agentService;
        this.trackedObjectsSynchronizationService = trackedObjectsSynchronizationService;
        this.ticketTrackedObjectsSearchService = ticketTrackedObjectsSearchService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.sharedResourceManagementService = sharedResourceManagementService;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    @PostMapping(value = "/last", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastObjects(@PathVariable("agentId") String agentId,
                                      @RequestBody CttObjectSearchRequest searchRequest) {

        log.debug("GET /api/ctt/agent/{}/last", agentId);

        String organizationId = userService.retrieveOrganizationId();
        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjectsWithInformationForUI(
            agentId, searchRequest, organizationId,
            false
        );
        // Runs on the result's tracked object list after the service call and before the response
        // is built, so the response carries whatever the parent-class step changes.
        substituteChangeByValue(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId);
        return ResponseDto.create()
                .data(cttTrackedObjectsSearchResult)
                .customProperty("isAdminModeAvailable", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager"));
    }

    /**
     * RegistryType.valueOf matches enum constant names exactly and case-sensitively, so a path
     * segment that is not a constant name throws IllegalArgumentException before the service is
     * called.
     */
    @GetMapping(value = "/swc-names/{registryType}", produces = "application/json;charset=UTF-8")
    public ResponseDto getSwcNames(@PathVariable("agentId") String agentId,
                                                            @PathVariable("registryType") String registryTypeString) {

        log.debug("GET /api/ctt/agent/{}/swc-names/{}", agentId, registryTypeString);

        List<String> swcNames = trackedObjectsService.getSwcNames(agentId, RegistryType.valueOf(registryTypeString), userService.retrieveOrganizationId());
        return ResponseDto.create().data(swcNames);
    }

    /**
     * Normalizes a CPI filter, then overwrites any client-supplied synchronization id with a fresh
     * random UUID. That id is the key the run's result is later polled under through
     * /sync/{synchronizationId}.
     */
    @PostMapping(value = "/sync", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto synchronizeWithAgent(@PathVariable("agentId") String agentId,
                                                                        @RequestBody CttSynchronizationRequest cttSynchronizationRequest) {
        log.info("POST /api/ctt/agent/{}/sync, Request body: {}", agentId, cttSynchronizationRequest);

        TrackedObjectsSynchronizationFilter trackedObjectsSynchronizationFilter = cttSynchronizationRequest.getTrackedObjectsSynchronizationFilter();

        // A null filter or one for another platform fails the instanceof check and is sent on
        // unchanged.
        if (trackedObjectsSynchronizationFilter instanceof CpiTrackedObjectsSynchronizationFilter) {
            CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = (CpiTrackedObjectsSynchronizationFilter) trackedObjectsSynchronizationFilter;

            // Empty name lists of the main CPI object types are replaced with null
            for (TrackedObjectType objectType : TrackedObjectType.getCpiMainObjectTypes()) {
                // CollectionUtils.isEmpty is true both for a missing key and for an empty list.
                // After the loop, every main CPI type has a key mapped either to a non-empty list
                // or to null. The map returned by the getter must be non-null and mutable, because
                // it is written to in place.
                if (CollectionUtils.isEmpty(cpiTrackedObjectsSynchronizationFilter.getObjectTypeToObjectNamesMap().get(objectType))) {
                    cpiTrackedObjectsSynchronizationFilter.getObjectTypeToObjectNamesMap().put(objectType, null);
                }
            }
        }

        cttSynchronizationRequest.setSynchronizationId(UUID.randomUUID().toString());

        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }

    /**
     * Synchronizes, by name, the iflows that the service reports as related to the shared
     * resource, with forcible synchronization off. An empty related list is not rejected here,
     * unlike in the ticket endpoint. It goes on as a request whose type and registry lists are
     * empty and whose package name set is empty.
     */
    @PostMapping(value = "/sync-iflows-related-to-shared-resources/{sharedResourceId}", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncIFLowsRelatedToSharedResource(@PathVariable("agentId") String agentId,
                                                                        @PathVariable("sharedResourceId") String sharedResourceId) {
        log.info("POST /api/ctt/agent/{}/sync-iflows-related-to-shared-resources/{}", agentId, sharedResourceId);

        List<TrackedObject> relatedIFLows = sharedResourceManagementService.getRelatedIFlows(sharedResourceId, userService.retrieveOrganizationId());
        return synchronizeByCpiObjectNames(agentId, relatedIFLows, false);
    }

    /**
     * Resolves the agent within the caller's organization and rejects an unknown id with
     * ApplicationException. For CPI and API Management, it collects the objects attached to the
     * ticket and fails when none qualify. For any other platform, it sends a transport request
     * built only from the ticket request's flags.
     */
    @PostMapping(value = "/sync-objects-related-to-ticket", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto syncObjectsRelatedToTicket(@PathVariable("agentId") String agentId,
                                                                        @RequestBody SyncObjectsRelatedToTicketRequest syncObjectsRelatedToTicketRequest) {
        log.info("POST /api/ctt/agent/{}/sync-objects-related-to-ticket. Body: {}", agentId, syncObjectsRelatedToTicketRequest);
        String organizationId = userService.retrieveOrganizationId();
        Agent agent = agentService.getById(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        // The agent's platform picks the branch: CPI, API Management, or any other platform, which
        // is treated as PRO. An unknown agent is rejected above, as in search.
        if (Platform.CPI.equals(agent.getPlatform())) {
            // For CPI, the main types are those allowed for transport. Attached objects of CPI
            // resource types other than iflow configuration count only through their parents of a
            // main type.
            Set<TrackedObject> cpiObjects = collectCpiOrApiManagementObjectsForSynchronization(
                agentId, syncObjectsRelatedToTicketRequest.getTicketId(),
                TrackedObjectType.getCpiTypesAllowedForTransport(), TrackedObjectType.getCpiResourceTypesExceptIFlowConfiguration(),
                organizationId
            );
            if (CollectionUtils.isEmpty(cpiObjects)) {
                throw new ApplicationException(
                    "Packages/IFlows/ValueMappings/ScriptCollection/CpiMessageMappings related to the ticket are not found so it " +
                        "doesn't make sense to do synchronization"
                );
            }
            // The set becomes a list in unspecified HashSet order, which is harmless because
            // synchronizeByCpiObjectNames only collects into sets. The ticket request's forcible
            // flag is passed through.
            return synchronizeByCpiObjectNames(agentId, new ArrayList<>(cpiObjects), syncObjectsRelatedToTicketRequest.isSynchronizeTrackedObjectsForcibly());
        } else if (Platform.API_MANAGEMENT.equals(agent.getPlatform())) {
            // For API Management, the three listed types are the main ones, and attached API
            // Management resource objects count only through their parents of those types.
            Set<TrackedObject> apiManagementObjects = collectCpiOrApiManagementObjectsForSynchronization(
                agentId, syncObjectsRelatedToTicketRequest.getTicketId(),
                Arrays.asList(TrackedObjectType.API_PROXY, TrackedObjectType.ENCRYPTED_KEY_VALUE_MAP, TrackedObjectType.KEY_VALUE_MAP), TrackedObjectType.getApiManagementResourceObjectTypes(),
                organizationId
            );
            if (CollectionUtils.isEmpty(apiManagementObjects)) {
                throw new ApplicationException(
                    "API Proxies/ KeyValue Maps related to the ticket are not found so it doesn't make sense to do synchronization"
                );
            }
            return synchronizeByApiProxyNamesAndPackageNamesAndKeyValueMapNames(agentId, new ArrayList<>(apiManagementObjects));
        } else {
            // Each flag is copied one by one from the ticket request, so a new flag on the ticket
            // request has no effect until a matching setter call is added here. The ticket id
            // itself is not placed on this request.
            CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createRequestForTransport(Platform.PRO);

            cttSynchronizationRequest.setRebuildLinksForcefully(syncObjectsRelatedToTicketRequest.isRebuildLinksForcefully());
            cttSynchronizationRequest.setCheckMetadataOfAllExistentObjects(syncObjectsRelatedToTicketRequest.isCheckMetadataOfAllExistentObjects());
            cttSynchronizationRequest.setForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects(
                syncObjectsRelatedToTicketRequest.isForciblyProcessPayloadDependentInitializationsForNotUpdatedObjects()
            );
            cttSynchronizationRequest.setForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects(syncObjectsRelatedToTicketRequest.isForciblyProcessChildObjectsForNotUpdatedCompoundEsrObjects());
            cttSynchronizationRequest.setSkipSynchronizationOfProTransport(syncObjectsRelatedToTicketRequest.isSkipSynchronizationOfProTransport());
            cttSynchronizationRequest.setSkipSynchronizationOfDataTypes(syncObjectsRelatedToTicketRequest.isSkipSynchronizationOfDataTypes());
            cttSynchronizationRequest.setSynchronizeUsedSapRepositoryObjects(syncObjectsRelatedToTicketRequest.isSynchronizeUsedSapRepositoryObjects());
            cttSynchronizationRequest.setSynchronizeAllDependentSapObjectsRecursively(syncObjectsRelatedToTicketRequest.isSynchronizeAllDependentSapObjectsRecursively());
            cttSynchronizationRequest.setSynchronizeOnlyIntegrationDirectoryObjects(syncObjectsRelatedToTicketRequest.isSynchronizeOnlyIntegrationDirectoryObjects());

            return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
        }
    }

    /**
     * Builds a CPI filter and request from tracked objects. For each object whose type is eligible
     * for the CPI filter and is not PACKAGE, the name is added under its own type, and a non-empty
     * swcName is added to the package names. A PACKAGE object adds its own name to the package
     * names. Objects of other types still add their type and registry type, but no name. For
     * example, an object of eligible type T named A with swcName P1, plus a package named P2,
     * gives names {A} under T, package names {P1, P2}, and types {T, PACKAGE, URL_DOCUMENT,
     * FILE_DOCUMENT}.
     */
    public ResponseDto synchronizeByCpiObjectNames(String agentId, List<TrackedObject> relatedCpiObjects, boolean synchronizeTrackedObjectsForcibly) {
        Set<String> packageTechnicalNames = new HashSet<>();
        CpiTrackedObjectsSynchronizationFilter cpiTrackedObjectsSynchronizationFilter = new CpiTrackedObjectsSynchronizationFilter();

        Set<TrackedObjectType> trackedObjectTypes = new HashSet<>();
        for (TrackedObject trackedObject : relatedCpiObjects) {
            trackedObjectTypes.add(trackedObject.getObjectType());
            if (TrackedObjectType.getCpiObjectTypesWhichCanBeUsedInCpiSynchronizationFilterIncludingPackage().contains(trackedObject.getObjectType())) {
                if (!TrackedObjectType.PACKAGE.equals(trackedObject.getObjectType())) {
                    cpiTrackedObjectsSynchronizationFilter.addTrackedObjectName(trackedObject.getName(), trackedObject.getObjectType());
                    if (StringUtils.isNotEmpty(trackedObject.getSwcName())) {
                        packageTechnicalNames.add(trackedObject.getSwcName());
                    }
                } else {
                    packageTechnicalNames.add(trackedObject.getName());
                }
            }
        }
        // Once any package name is known, packages and both document types are synchronized as
        // well.
        if (!packageTechnicalNames.isEmpty()) {
            trackedObjectTypes.add(TrackedObjectType.PACKAGE);
            trackedObjectTypes.addAll(ImmutableList.of(TrackedObjectType.URL_DOCUMENT, TrackedObjectType.FILE_DOCUMENT));
        }
        // Set on every call, so an input with no packages still gives PACKAGE an explicit empty
        // name set. A new HashSet is passed, so the local set is not shared with the filter.
        cpiTrackedObjectsSynchronizationFilter.setTrackedObjectNames(new HashSet<>(packageTechnicalNames), TrackedObjectType.PACKAGE);

        // Registry types are collected from every input object, including objects whose type was
        // not eligible for the filter. Duplicates collapse in the set.
        Set<RegistryType> registryTypes = relatedCpiObjects.stream().map(TrackedObject::getRegistryType).collect(Collectors.toSet());

        CttSynchronizationRequest cttSynchronizationRequest = new CttSynchronizationRequest();
        // A fresh UUID on each call keeps ticket-driven and shared-resource-driven runs under
        // distinct result keys.
        cttSynchronizationRequest.setSynchronizationId(UUID.randomUUID().toString());
        cttSynchronizationRequest.setRegistryTypes(new ArrayList<>(registryTypes));
        cttSynchronizationRequest.setTrackedObjectTypes(new ArrayList<>(trackedObjectTypes));
        cttSynchronizationRequest.setTrackedObjectsSynchronizationFilter(cpiTrackedObjectsSynchronizationFilter);
        cttSynchronizationRequest.setSynchronizeTrackedObjectsForcibly(synchronizeTrackedObjectsForcibly);

        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }

    /**
     * Looks up the result by synchronization id in cttAgentSynchronizationResults. When it is
     * absent there, the method scans the list stored under this agentId in
     * cttSynchronizationWaitingQueue for an entry with the same result id. A result present only
     * in the waiting list is therefore still found.
     */
    @GetMapping(value = "/sync/{synchronizationId}", produces = "application/json;charset=UTF-8")
    public ResponseDto getSynchronizationResult(@PathVariable("agentId") String agentId,
                                                                        @PathVariable("synchronizationId") String synchronizationId) {
        log.info("GET /api/ctt/agent/{}/sync/{}", agentId, synchronizationId);

        String organizationId = userService.retrieveOrganizationId();

        IMap<String, CttSynchronizationResult> cttAgentSynchronizationResultsMap = hazelcastInstance.getMap("cttAgentSynchronizationResults");
        CttSynchronizationResult synchronizationResult = cttAgentSynchronizationResultsMap.get(synchronizationId);

        if (synchronizationResult == null) {
            IMap<String, List<CttSynchronizationResult>> cttSynchronizationWaitingQueue = hazelcastInstance.getMap("cttSynchronizationWaitingQueue");
            List<CttSynchronizationResult> cttSynchronizationResultsInWaitingQueue = cttSynchronizationWaitingQueue.get(agentId);
            // A missing list and an empty list are both skipped, leaving the result null.
            if (CollectionUtils.isNotEmpty(cttSynchronizationResultsInWaitingQueue)) {
                for (CttSynchronizationResult cttSynchronizationResultInWaitingQueue : cttSynchronizationResultsInWaitingQueue) {
                    if (cttSynchronizationResultInWaitingQueue.getSynchronizationResultId().equals(synchronizationId)) {
                        synchronizationResult = cttSynchronizationResultInWaitingQueue;
                        break;
                    }
                }
            }
        }

        // A result belonging to another organization gets the same not-found exception as a
        // missing one, so the caller sees no difference between the two cases.
        if (synchronizationResult != null && organizationId.equals(synchronizationResult.getOrganizationId())) {
            // Elapsed time is the current System.nanoTime reading minus the stored start time, so
            // the value is in nanoseconds.
            synchronizationResult.setTimePassed(System.nanoTime() - synchronizationResult.getStartTime());
            // Only unfinished items are refreshed. The aggregated items for this synchronization
            // id and object type are written back under the unfinished item's type title, so with
            // several updated items the last one stays under that key. They are then merged into
            // the overall result. The refreshed result object is returned but is not put back into
            // any map here.
            for (CttSynchronizationResultItem resultItem : synchronizationResult.getObjectsInfo().values()) {
                if (!resultItem.isSynchronizationFinished()) {
                    List<CttSynchronizationResultItem> updatedItems = trackedObjectsSynchronizationService.aggregateProcessedObjects(synchronizationId, resultItem.getObjectType());
                    for (CttSynchronizationResultItem updatedItem : updatedItems) {
                        synchronizationResult.getObjectsInfo().put(resultItem.getObjectTypeTitle(), updatedItem);
                    }
                    trackedObjectsSynchronizationService.mergeSynchronizationResultItemToSynchronizationResult(synchronizationResult, resultItem.getObjectType(), updatedItems);
                }
            }
            return ResponseDto.create().data(synchronizationResult);
        } else {
            throw new ApplicationException(String.format("Synchronization result %s wasn't found!", synchronizationId));
        }
    }


    /**
     * Returns every package name the service knows for this agent in the caller's organization.
     */
    @GetMapping(value = "/cpi-packages", produces = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiPackages(@PathVariable("agentId") String agentId) {
        log.info("GET /api/ctt/agent/{}/cpi-packages", agentId);

        List<String> packageNames = cpiObjectService.getAllPackageNames(agentId, userService.retrieveOrganizationId());
        return ResponseDto.create().data(packageNames);
    }

    /**
     * Limited to ROLE_IRTAdmin and ROLE_IRTManager. Deletes the agent's tracked objects, together
     * with related objects, inside the caller's organization only. The success message is returned
     * whatever number of objects was removed.
     */
    @DeleteMapping(value = "/clear", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto clearCttRegistryForAgent(@PathVariable("agentId") String agentId) {
        log.info("POST /api/ctt/agent/{}/clear", agentId);

        trackedObjectDeletionService.deleteWithRelatingObjectsByAgentId(agentId, userService.retrieveOrganizationId());
        return ResponseDto.create().message("All tracked objects were deleted for chosen agent");
    }

    /**
     * Searches within the registry types that fit the agent's platform, after confirming the agent
     * exists in the caller's organization. Payload search is used only when the query is non-blank
     * and searchInPayloads is set. For example, query "abc" with searchInPayloads false, or a
     * blank query with it true, both take the last-objects branch.
     */
    @PostMapping(value = "/search", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto search(@PathVariable("agentId") String agentId,
                              @RequestBody CttObjectSearchRequest searchRequest) {

        log.debug("POST /api/ctt/agent/{}/search RequestBody: {}", agentId, searchRequest);
        String organizationId = userService.retrieveOrganizationId();
        Agent agent = agentService.getById(agentId, organizationId, false);
        if (agent == null) {
            throw new ApplicationException(String.format("Cannot find agent with id %s", agentId));
        }
        // The filter built server-side from getTrackedObjectsRequest and the organization id
        // replaces any filter the client sent. getTrackedObjectsRequest must therefore be
        // non-null.
        searchRequest.setTrackedObjectFilter(searchRequest.getTrackedObjectsRequest().toTrackedObjectFilter(organizationId));

        List<RegistryType> registryTypes = RegistryType.getRegistryTypesByAgentPlatformForTrackedObjectsSearch(agent.getPlatform());

        CttTrackedObjectsSearchResult cttTrackedObjectsSearchResult;

        if (StringUtils.isNotBlank(searchRequest.getSearchQuery()) && searchRequest.isSearchInPayloads()) {
            cttTrackedObjectsSearchResult = trackedObjectsService.searchObjects(agentId, registryTypes, searchRequest, organizationId);
        } else {
            cttTrackedObjectsSearchResult = trackedObjectsService.getLastObjectsWithInformationForUI(
                agentId, registryTypes, searchRequest, organizationId
            );
        }

        substituteChangeByValue(cttTrackedObjectsSearchResult.getTrackedObjects(), organizationId);
        return ResponseDto.create()
                .data(cttTrackedObjectsSearchResult);
    }

    /**
     * Starts creating or adding a shared resource by sending the request, as both body and header,
     * into the Camel entry route with a new request id. The route's reply is ignored. The caller
     * receives the request id, which is the key for polling
     * /create-or-add-shared-resource/result/{requestId}.
     */
    @PostMapping(value = "/create-or-add-shared-resource", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createOrAddSharedResourceToIFlow(@PathVariable("agentId") String agentId,
                                                                        @RequestBody CreateOrAddSharedResourceToIFlowRequest createOrAddSharedResourceToIFlowRequest) {
        log.info("POST /api/ctt/agent/{}/create-or-add-shared-resource, Request body: {}", agentId, createOrAddSharedResourceToIFlowRequest);

        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("requestId", requestId);

        headers.put("createOrAddSharedResourceToIFlowRequest", createOrAddSharedResourceToIFlowRequest);

        producerTemplate.sendBodyAndHeaders("direct:createOrAddSharedResourceToIFlowEntryPoint", ExchangePattern.InOut, createOrAddSharedResourceToIFlowRequest, headers);

        String message;
        // Only the message text depends on isCreateNewResource; the route is told through the
        // request it receives in the body and header.
        if (createOrAddSharedResourceToIFlowRequest.isCreateNewResource()) {
            message = "Creation shared resource was successfully started";
        } else {
            message = "Addition shared resource was successfully started";
        }

        return ResponseDto.create()
                .data(requestId)
                .message(message);
    }

    /**
     * Returns the stored result for the request id if it belongs to the caller's organization; a
     * missing result and another organization's result both raise the same exception. timePassed
     * is in milliseconds. For example, a start time 1500 ms before now gives 1500.
     */
    @GetMapping(path = "/create-or-add-shared-resource/result/{requestId}", produces = "application/json;charset=UTF-8")
    public ResponseDto getCreationOrAdditionSharedResourceToIFlowResult(@PathVariable("agentId") String agentId,
                                                                        @PathVariable("requestId") String requestId) {
        log.debug("GET /api/ctt/agent/{}/create-or-add-shared-resource/result/{}", agentId, requestId);

        IMap<String, CreateOrAddSharedResourceToIFlowResult> createOrAddSharedResourceToIFlowResultsMap =
                hazelcastInstance.getMap("createOrAddSharedResourceToIFlowResultsMap");

        CreateOrAddSharedResourceToIFlowResult createOrAddSharedResourceToIFlowResult = createOrAddSharedResourceToIFlowResultsMap.get(requestId);

        if (createOrAddSharedResourceToIFlowResult != null && userService.retrieveOrganizationId().equals(createOrAddSharedResourceToIFlowResult.getOrganizationId())) {
            createOrAddSharedResourceToIFlowResult.setTimePassed(new Date().getTime() - createOrAddSharedResourceToIFlowResult.getStartTime().getTime());
        } else {
            throw new ApplicationException(String.format("Cannot find AddSharedResourceToIFlowResult with requestId = %s", requestId));
        }
        return ResponseDto.create().data(createOrAddSharedResourceToIFlowResult);
    }

    /**
     * Same pattern as creating or adding a shared resource, but with the update route and request
     * header. The returned request id is the key polled by
     * /update-shared-resource/result/{requestId}.
     */
    @PostMapping(value = "/update-shared-resource", produces = "application/json;charset=UTF-8", consumes = "application/json;charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateSharedResource(@PathVariable("agentId") String agentId,
                                                                        @RequestBody UpdateSharedResourceRequest updateSharedResourceRequest) {
        log.info("POST /api/ctt/agent/{}/update-shared-resource, Request body: {}", agentId, updateSharedResourceRequest);

        String requestId = UUID.randomUUID().toString();
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("requestId", requestId);
        headers.put("updateSharedResourceRequest", updateSharedResourceRequest);

        producerTemplate.sendBodyAndHeaders("direct:updateSharedResourceEntryPoint", ExchangePattern.InOut, updateSharedResourceRequest, headers);

        return ResponseDto.create()
                .data(requestId)
                .message("Updating shared resource was successfully started");
    }

    /**
     * Mirrors the create-or-add result endpoint. It checks the organization, raises one exception
     * for both missing and foreign results, and reports elapsed milliseconds since the stored
     * start time.
     */
    @GetMapping(path = "/update-shared-resource/result/{requestId}", produces = "application/json;charset=UTF-8")
    public ResponseDto getUpdatingSharedResourceResult(@PathVariable("agentId") String agentId,
                                                       @PathVariable("requestId") String requestId) {

        log.debug("GET /api/ctt/agent/{}/update-shared-resource/result/{}", agentId, requestId);

        IMap<String, UpdateSharedResourceResult> updateSharedResourceResultsMap = hazelcastInstance.getMap("updateSharedResourceResultsMap");

        UpdateSharedResourceResult updateSharedResourceResult = updateSharedResourceResultsMap.get(requestId);

        if (updateSharedResourceResult != null && userService.retrieveOrganizationId().equals(updateSharedResourceResult.getOrganizationId())) {
            updateSharedResourceResult.setTimePassed(new Date().getTime() - updateSharedResourceResult.getStartTime().getTime());
        } else {
            throw new ApplicationException(String.format("Cannot find UpdateSharedResourceResult with requestId = %s", requestId));
        }
        return ResponseDto.create().data(updateSharedResourceResult);
    }

    /**
     * Limited to ROLE_IRTAdmin and ROLE_IRTManager. The detach call uses only the resource id and
     * the caller's organization; agentId appears only in the log line.
     */
    @DeleteMapping(value = "/{resourceId}/detach-shared-resource", produces = "application/json;charset=UTF-8")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachResourceFromSharedResource(@PathVariable("agentId") String agentId,
                                                        @PathVariable("resourceId") String resourceId) {
        log.info("POST /api/ctt/agent/{}/{}/detach-shared-resource", agentId, resourceId);

        cpiObjectService.detachResourceFromSharedResource(resourceId, userService.retrieveOrganizationId());

        return ResponseDto.create().message("Shared resource was successfully detached.");
    }

    /**
     * Gathers the objects to synchronize for a ticket. Attached objects of a main type are taken
     * directly. For attached objects of a child type, their parents are looked up and only parents
     * of a main type are kept. The result is a HashSet, so an object found both ways collapses by
     * TrackedObject equality.
     */
    private Set<TrackedObject> collectCpiOrApiManagementObjectsForSynchronization(
        String agentId, String ticketId, List<TrackedObjectType> mainTrackedObjectTypes, List<TrackedObjectType> childrenTrackedObjectTypes,
        String organizationId
    ) {
        List<TrackedObject> attachedTrackedObjects = ticketTrackedObjectsSearchService.getAttachedTrackedObjectsByTicketIdAndAgentIdAndOrganizationId(
            ticketId, agentId, organizationId
        );
        Set<TrackedObject> trackedObjectsForSync = new HashSet<>();
        List<String> childrenObjectsIds = new ArrayList<>();
        for (TrackedObject attachedTrackedObject : attachedTrackedObjects) {
            TrackedObjectType trackedObjectType = attachedTrackedObject.getObjectType();
            // The continue means a type present in both lists is handled only as a main type.
            if (mainTrackedObjectTypes.contains(trackedObjectType)) {
                trackedObjectsForSync.add(attachedTrackedObject);
                continue;
            }
            if (childrenTrackedObjectTypes.contains(trackedObjectType)) {
                childrenObjectsIds.add(attachedTrackedObject.getId());
            }
        }
        // Called even when no child ids were collected, with false as the service's third
        // argument.
        List<TrackedObject> parentTrackedObjects = trackedObjectsService.getAllParentObjects(childrenObjectsIds, organizationId, false);
        // CollectionUtils.filter removes non-matching parents in place, so the list the service
        // returns must be modifiable.
        CollectionUtils.filter(parentTrackedObjects, parentTrackedObject -> mainTrackedObjectTypes.contains(parentTrackedObject.getObjectType()));
        trackedObjectsForSync.addAll(parentTrackedObjects);
        return trackedObjectsForSync;
    }

    /**
     * Shared by every synchronization path. It sends a null body with the agent, organization,
     * batchMode false and the request as headers to the filtering route, and returns whatever the
     * route replies as the response data.
     */
    private ResponseDto sendRequestToCttSynchronizationFilteringRoute(@PathVariable("agentId") String agentId,
                                                                        CttSynchronizationRequest cttSynchronizationRequest) {
        Map<String, Object> headers = new HashMap<>();
        headers.put("agentId", agentId);
        headers.put("organizationId", userService.retrieveOrganizationId());
        headers.put("batchMode", false);
        headers.put("synchronizationRequest", cttSynchronizationRequest);

        Object synchronizationResult = producerTemplate.sendBodyAndHeaders(Constants.CoreRoutes.CTT_SYNCHRONIZATION_FILTERING_ROUTE.sourceChannel, ExchangePattern.InOut, null, headers);
        return ResponseDto.create().data(synchronizationResult);
    }

    /**
     * Splits objects by type: API_PROXY names go to the proxy set, and every other type goes to
     * the key-value map set. Encrypted and plain maps share that set; for example, proxy P,
     * encrypted map E and map M give proxies {P} and maps {E, M}.
     */
    private ResponseDto synchronizeByApiProxyNamesAndPackageNamesAndKeyValueMapNames(String agentId, List<TrackedObject> relatedApiManagementObjects) {
        Set<String> apiProxyTrackedObjectNames = new HashSet<>();
        Set<String> keyValueMapTrackedObjectNames = new HashSet<>();

        for (TrackedObject trackedObject : relatedApiManagementObjects) {
            if (TrackedObjectType.API_PROXY.equals(trackedObject.getObjectType())) {
                apiProxyTrackedObjectNames.add(trackedObject.getName());
            } else {
                keyValueMapTrackedObjectNames.add(trackedObject.getName());
            }
        }
        // The factory fixes the platform to API Management; only the filter is added before
        // sending.
        CttSynchronizationRequest cttSynchronizationRequest = CttSynchronizationRequest.createRequestForTransport(Platform.API_MANAGEMENT);

        ApiManagementTrackedObjectsSynchronizationFilter apiMgmtTrackedObjectsSynchronizationFilter =
                new ApiManagementTrackedObjectsSynchronizationFilter(apiProxyTrackedObjectNames, keyValueMapTrackedObjectNames);

        cttSynchronizationRequest.setTrackedObjectsSynchronizationFilter(apiMgmtTrackedObjectsSynchronizationFilter);

        return sendRequestToCttSynchronizationFilteringRoute(agentId, cttSynchronizationRequest);
    }
}
