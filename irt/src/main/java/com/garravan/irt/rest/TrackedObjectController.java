package com.garravan.irt.rest;

import com.garravan.irt.changetracking.CpiArtifactsRestoringService;
import com.garravan.irt.changetracking.CpiObjectService;
import com.garravan.irt.changetracking.MessageMappingReportBuilderService;
import com.garravan.irt.changetracking.TrackedObjectDeletionService;
import com.garravan.irt.changetracking.TrackedObjectsDuplicationResolverService;
import com.garravan.irt.changetracking.TrackedObjectsService;
import com.garravan.irt.changetracking.distributionconfig.CpiIFlowDistributionConfigManagementService;
import com.garravan.irt.changetracking.distributionconfig.dto.UpdateTargetIFlowsFromDistributionConfigurationResult;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.IflowResourceManagementApi;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.RenameIFlowResourceRequest;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto.StartIFlowResourceRenamingProcessResult;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain.RenameIFlowResourceProcess;
import com.garravan.irt.changetracking.iflowresourcemanagementprocess.process.IflowResourceManagementManager;
import com.garravan.irt.changetracking.scenariodocumentation.ScenarioDocumentationService;
import com.garravan.irt.common.dto.apiproxy.UpdateGarravanPoliciesRequest;
import com.garravan.irt.common.dto.apiproxy.UpdateGarravanPoliciesResult;
import com.garravan.irt.common.dto.cpiendpoint.CpiEndpointsLinkingData;
import com.garravan.irt.common.dto.ctt.TrackedObjectInitializationParameters;
import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.dto.request.CompareRequest;
import com.garravan.irt.common.dto.request.CompareSimplifiedIFlowsPartsRequest;
import com.garravan.irt.common.dto.request.CreateDistributionConfigurationRequest;
import com.garravan.irt.common.dto.request.GenerateScenarioDocumentationReportRequest;
import com.garravan.irt.common.dto.request.GetLastVersionOfObjectRequest;
import com.garravan.irt.common.dto.request.RenameIFlowResourceRequestDto;
import com.garravan.irt.common.dto.request.UpdateDistributionConfigurationSettingsRequest;
import com.garravan.irt.common.dto.request.UploadDeletedArtifactsRequest;
import com.garravan.irt.common.dto.restoring.RestoreArtifactsResult;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.exception.ObjectNotFoundException;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.BlobStoreEntry;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.ctt.CpiIFlowDistributionConfigurationParameterData;
import com.garravan.irt.common.model.ctt.CpiIFlowMetaData;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TemporaryTokenType;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.dao.daowrapper.BlobStoreEntryDao;
import com.garravan.irt.devops.pitocpimigration.utils.BpmnUtils;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.token.ObjectsComparisonTemporaryToken;
import com.garravan.irt.rest.token.OrganizationIdAndObjectIdTemporaryToken;
import com.garravan.irt.rest.token.ValuesCollectionTemporaryToken;
import com.garravan.irt.service.BlobStoreService;
import com.garravan.irt.service.CpiEndpointService;
import com.garravan.irt.service.GitPipelineValidationService;
import com.garravan.irt.service.UserService;
import com.garravan.irt.service.iflowconfiguration.IFlowConfigurationMerger;
import com.garravan.irt.service.token.TemporaryTokenService;
import com.garravan.irt.testing.comparison.TrackedObjectsComparisonService;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.jdom2.JDOMException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

/**
 * REST controller for managing tracked objects.
 */
@RestController
@RequestMapping("/api/tracked-object")
public class TrackedObjectController extends TrackedObjectAbstractController {

    /**
     * The logger is static, so all instances share it; handlers log request paths and bodies at
     * debug, and the delete and pipeline-validation handlers log at info.
     */
    private static final Logger log = LoggerFactory.getLogger(TrackedObjectController.class);
    /**
     * Used with the next template by the four token-based and report downloads so browsers save
     * the response as a file instead of showing it.
     */
    private final static String HEADER_KEY_CONTENT_DISPOSITION = "Content-Disposition";
    /**
     * The template has one %s for the file name. For example, a report title "Orders" gives the
     * header value attachment; filename="Orders". The title is inserted exactly as the service
     * returns it.
     */
    private final static String HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE = "attachment; filename=\"%s\"";

    /**
     * The constructor sets each collaborator once and none is reassigned, so every request shares
     * the same service beans and the controller keeps no per-request state in fields.
     */
    private final TrackedObjectsService trackedObjectsService;
    private final CpiObjectService cpiObjectService;
    private final ScenarioDocumentationService scenarioDocumentationService;
    private final CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService;
    /**
     * Declared as the artifact-restoring service despite its field name; restoreDeletedArtifacts
     * calls it to start restoring deleted artifacts.
     */
    private final CpiArtifactsRestoringService cpiIFlowRestoringService;
    private final MessageMappingReportBuilderService messageMappingReportBuilderService;
    private final TrackedObjectsComparisonService trackedObjectsComparisonService;
    private final TrackedObjectsDuplicationResolverService trackedObjectsDuplicationResolverService;
    private final TrackedObjectDeletionService trackedObjectDeletionService;
    private final GitPipelineValidationService gitPipelineValidationService;
    private final CpiEndpointService cpiEndpointService;
    private final IflowResourceManagementApi iFlowResourceManagementApi;
    private final IflowResourceManagementManager iflowResourceManagementManager;
    /**
     * The three result-polling endpoints read their Hazelcast maps from this instance by literal
     * name. getMap returns an empty map for a name nobody writes to, so a mistyped name shows up
     * only as the not-found error on every poll.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Sends the policy-update request into a Camel route; see updateGarravanPolicies for the
     * headers that go with it.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used directly, without a service in between, by the BPMN download and by the iFlow merge
     * branch of the external-properties endpoint.
     */
    private final BlobStoreEntryDao blobStoreEntryDao;
    private final TemporaryTokenService temporaryTokenService;
    private final IFlowConfigurationMerger iFlowConfigurationMerger;
    private final BlobStoreService blobStoreService;

    /**
     * Spring injects every dependency through this constructor; userService goes to the
     * superclass, and the handlers then read it as the inherited userService field.
     */
    public TrackedObjectController(
        UserService userService,
        CpiObjectService cpiObjectService,
        ScenarioDocumentationService scenarioDocumentationService,
        CpiIFlowDistributionConfigManagementService cpiIFlowDistributionConfigManagementService,
        CpiArtifactsRestoringService cpiIFlowRestoringService,
        MessageMappingReportBuilderService messageMappingReportBuilderService,
        TrackedObjectsComparisonService trackedObjectsComparisonService,
        TrackedObjectsDuplicationResolverService trackedObjectsDuplicationResolverService,
        TrackedObjectDeletionService trackedObjectDeletionService,
        IflowResourceManagementApi iFlowResourceManagementApi,
        IflowResourceManagementManager iflowResourceManagementManager,
        HazelcastInstance hazelcastInstance,
        ProducerTemplate producerTemplate,
        BlobStoreEntryDao blobStoreEntryDao,
        TemporaryTokenService temporaryTokenService,
        GitPipelineValidationService gitPipelineValidationService,
        CpiEndpointService cpiEndpointService,
        TrackedObjectsService trackedObjectsService,
        IFlowConfigurationMerger iFlowConfigurationMerger,
        BlobStoreService blobStoreService
    ) {
        // The call to super must be the first statement, and it must run before any handler calls
        // userService.retrieveOrganizationId.
        super(userService);
        this.trackedObjectsService = trackedObjectsService;
        this.cpiObjectService = cpiObjectService;
        this.scenarioDocumentationService = scenarioDocumentationService;
        this.cpiIFlowDistributionConfigManagementService = cpiIFlowDistributionConfigManagementService;
        this.cpiIFlowRestoringService = cpiIFlowRestoringService;
        this.messageMappingReportBuilderService = messageMappingReportBuilderService;
        this.trackedObjectsComparisonService = trackedObjectsComparisonService;
        this.trackedObjectsDuplicationResolverService = trackedObjectsDuplicationResolverService;
        this.trackedObjectDeletionService = trackedObjectDeletionService;
        this.iFlowResourceManagementApi = iFlowResourceManagementApi;
        this.iflowResourceManagementManager = iflowResourceManagementManager;
        this.hazelcastInstance = hazelcastInstance;
        this.producerTemplate = producerTemplate;
        this.blobStoreEntryDao = blobStoreEntryDao;
        this.temporaryTokenService = temporaryTokenService;
        this.gitPipelineValidationService = gitPipelineValidationService;
        this.cpiEndpointService = cpiEndpointService;
        this.iFlowConfigurationMerger = iFlowConfigurationMerger;
        this.blobStoreService = blobStoreService;
    }

    /**
     * GET /api/tracked-object/:id : get a tracked object by id and organizationId.
     *
     * @param id the id of the entity to get
     * @return the ResponseDto with status 200 (OK) and with object as data
     */
    @GetMapping(path = "/{id}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTrackedObjectById(@PathVariable("id") String id) {
        // The organization comes from the current user's session and never from the request, so
        // the same id can resolve to different results, or to nothing, for callers from different
        // organizations.
        log.debug("GET /api/tracked-object/{}", id);
        String organizationId = userService.retrieveOrganizationId();
        // The lookup needs both the id and the caller's organization; an object that belongs to
        // another organization is treated the same as a missing one.
        TrackedObject trackedObject = trackedObjectsService.getObjectByIdAndOrganizationId(id, organizationId, false);
        // A null result skips the substitution and still returns 200 with null data, so clients
        // must check the data field rather than the status code.
        if (trackedObject != null) {
            substituteChangeByValue(trackedObject, organizationId);
        }
        // ResponseDto is built fluently; data sets the payload that the client reads.
        return ResponseDto.create().data(trackedObject);
    }

    /**
     * GET /api/tracked-object/:id/with-versions-list : get a tracked object by id with the list of its released versions.
     *
     * @param id the id of the entity to get
     * @return the ResponseDto with status 200 (OK) and with object as data
     */
    @GetMapping(path = "/{id}/with-versions-list", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTrackedObjectWithListOfItsVersions(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}", id);
        String organizationId = userService.retrieveOrganizationId();
        // Unlike the plain lookup, this service call also fills the object's list of released
        // versions before it is returned.
        TrackedObject trackedObject = trackedObjectsService.getObjectWithListOfItsReleasedVersions(id, organizationId);
        // The same null rule holds here: a missing object gives a 200 response with null data, not
        // an error.
        if (trackedObject != null) {
            substituteChangeByValue(trackedObject, organizationId);
        }
        return ResponseDto.create().data(trackedObject);
    }

    /**
     * GET /api/tracked-object/group/:groupId : get all tracked objects by group id and organizationId.
     *
     * @param groupId id of the group
     * @return the ResponseDto with status 200 (OK) and with list of objects as data
     */
    @GetMapping(value = "/group/{groupId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectsByGroup(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}", groupId);
        String organizationId = userService.retrieveOrganizationId();
        // Returns all tracked objects of the group that belong to the caller's organization; the
        // substitution then runs over the whole list.
        List<TrackedObject> trackedObjects = trackedObjectsService.getObjectsByGroupId(groupId, organizationId);
        substituteChangeByValue(trackedObjects, organizationId);
        return ResponseDto.create().data(trackedObjects);
    }

    /**
     * GET /api/tracked-object/group/:groupId/cpi-endpoints-linking-data : get CPI endpoints linking data by group id and organizationId.
     *
     * @param groupId id of the group
     * @return the ResponseDto with status 200 (OK) and with CPI endpoints linking data
     */
    @GetMapping(value = "/group/{groupId}/cpi-endpoints-linking-data", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiEndpointsLinkingData(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/cpi-endpoints-linking-data", groupId);
        String organizationId = userService.retrieveOrganizationId();
        // The cpiEndpointService computes all of the linking data; this handler only scopes the
        // call to the caller's organization and wraps the result.
        CpiEndpointsLinkingData cpiEndpointsLinkingData = cpiEndpointService.findObjectsLinkedViaCpiEndpoints(groupId, organizationId);
        return ResponseDto.create().data(cpiEndpointsLinkingData);
    }

    /**
     * GET /api/tracked-object/group/{groupId}/scripts-of-script-collection : get all scripts of script collection by group id.
     *
     * @param groupId id of the group
     * @return the ResponseDto with status 200 (OK) and with list of scripts as data
     */
    @GetMapping(value = "/group/{groupId}/scripts-of-script-collection", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getScriptsOfScriptCollection(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/scripts-of-script-collection", groupId);
        String organizationId = userService.retrieveOrganizationId();
        // The script collection is found as the newest version in the group, so the scripts listed
        // always come from that newest version, not from an older one.
        TrackedObject scriptCollectionObject = trackedObjectsService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        // The type is checked before the children are loaded. For example, a group whose last
        // version is a SCRIPT fails with "'name' is a 'SCRIPT' but not a SCRIPT_COLLECTION" as an
        // ApplicationException.
        if (!TrackedObjectType.SCRIPT_COLLECTION.equals(scriptCollectionObject.getObjectType())) {
            throw new ApplicationException(
                String.format("'%s' is a '%s' but not a SCRIPT_COLLECTION", scriptCollectionObject.getName(), scriptCollectionObject.getObjectType())
            );
        }
        // Only direct children are loaded, found by the collection's agent id and object id within
        // the organization; nested descendants are not included.
        List<TrackedObject> childTrackedObjects = trackedObjectsService.getChildObjects1stLevel(
            scriptCollectionObject.getAgentId(),
            scriptCollectionObject.getId(),
            organizationId,
            false
        );
        // Children of any type other than SCRIPT are dropped, so a collection with no scripts
        // gives an empty list rather than an error.
        List<TrackedObject> scriptObjects = childTrackedObjects.stream()
            .filter(trackedObject -> trackedObject.getObjectType().equals(TrackedObjectType.SCRIPT))
            .collect(Collectors.toList());
        return ResponseDto.create().data(scriptObjects);
    }

    /**
     * GET /api/tracked-object/group/{groupId}/last-version : get last version of tracked object by group id
     *
     * @param groupId id of the group
     * @return the ResponseDto with status 200 (OK) and with object data
     */
    @GetMapping(value = "/group/{groupId}/last-version", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastVersionOfObjectByGroupId(@PathVariable("groupId") String groupId) {
        log.debug("GET /api/tracked-object/group/{}/last-version", groupId);
        String organizationId = userService.retrieveOrganizationId();
        // The service result is returned unchanged, without the change substitution that the
        // id-based lookups apply.
        TrackedObject trackedObject = trackedObjectsService.getLastVersionOfObjectByGroupId(groupId, organizationId);
        return ResponseDto.create().data(trackedObject);
    }

    /**
     * POST /api/tracked-object/last-version-by-name-type-and-agent-id : get last version of tracked object by name, type and agent id.
     *
     * @param request GetLastVersionOfObjectRequest DTO object
     * @return the ResponseDto with status 200 (OK) and with object as data
     */
    @PostMapping(value = "/last-version-by-name-type-and-agent-id", consumes = MediaType.APPLICATION_JSON_VALUE, produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLastVersionOfObjectByNameTypeAndAgentId(@RequestBody GetLastVersionOfObjectRequest request) {
        log.debug("POST /api/tracked-object/last-version-by-name-type-and-agent-id. Request body: {}", request);
        // Name, type and agent id come from the body, while the organization always comes from the
        // session, so the body cannot widen the search to another organization.
        String organizationId = userService.retrieveOrganizationId();
        TrackedObject trackedObject = trackedObjectsService.getLastVersionOfObjectByNameTypeAndAgentId(
            request.getObjectName(),
            request.getObjectType(),
            request.getAgentId(),
            organizationId
        );
        return ResponseDto.create().data(trackedObject);
    }

    /**
     * GET /api/tracked-object/{id}/with-linked-objects : get tracked object by id with its linked objects
     *
     * @param id tracked object id
     * @return the ResponseDto with status 200 (OK) and with object as data
     */
    @GetMapping(value = "/{id}/with-linked-objects", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getObjectWithLinkedObjects(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}/with-linked-objects", id);
        String organizationId = userService.retrieveOrganizationId();
        // The initialization parameters ask the service to also fill ticket counts, tags and UI
        // information, which the plain id lookup does not request.
        TrackedObject trackedObject = trackedObjectsService.getObjectByIdWithLinkedObjects(
            id,
            organizationId,
            TrackedObjectInitializationParameters.builder().initCountOfTickets(true).initTags(true).initUIInformation(true).build(),
            false
        );
        // The two checks below are independent: an object that is both a shared resource and a
        // CPI_IFLOW gets both enrichments, in this order.
        if (trackedObject.isSharedResource()) {
            // For a shared resource, this fills the up-to-date flag on the resources related to
            // it, so the caller can see which of them follow the shared version.
            cpiObjectService.fillUpToDateFlagForResourcesRelatedToSharedResource(trackedObject, organizationId);
        }
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW)) {
            // For an iFlow, this adds shared-resource information to the iFlow's own resources.
            cpiObjectService.fillSharedResourceInformationForIFlowResources(trackedObject, organizationId);
        }
        // The substitution runs on the object and then on its child and parent lists, so linked
        // objects shown alongside it are handled the same way.
        substituteChangeByValue(trackedObject, organizationId);
        substituteChangeByValue(trackedObject.getChildObjects(), organizationId);
        substituteChangeByValue(trackedObject.getParentObjects(), organizationId);
        // allowedToUseGroovyIde is true when the caller holds any one of the three roles. For
        // example, a user with only ROLE_IRTDevOpsOperator gets false, and one with
        // ROLE_IRTManager gets true.
        return ResponseDto.create().data(trackedObject).customProperty("allowedToUseGroovyIde",
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTManager")
        );
    }

    /**
     * Compares two tracked objects by id with false as the third argument; /compare/internal is
     * identical except that it passes true. The keep-order flag comes from the request body.
     */
    @PostMapping(value = "/compare", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareVersions(@RequestBody CompareRequest compareRequest) throws Exception {
        // The method declares throws Exception, so any failure in the comparison service leaves
        // this method unchanged.
        log.debug("POST /api/tracked-object/compare. Request body: {}", compareRequest);
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareVersions(
                compareRequest.getFirstObjectId(),
                compareRequest.getSecondObjectId(),
                false,
                compareRequest.isKeepOrderOfTrackedObjects(),
                userService.retrieveOrganizationId()
            )
        );
    }

    /**
     * Only the third argument differs from /compare: it is true here, and the path names this
     * variant internal.
     */
    @PostMapping(value = "/compare/internal", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareInternalPayloadVersions(@RequestBody CompareRequest compareRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/internal. Request body: {}", compareRequest);
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareVersions(
                compareRequest.getFirstObjectId(),
                compareRequest.getSecondObjectId(),
                true,
                compareRequest.isKeepOrderOfTrackedObjects(),
                userService.retrieveOrganizationId()
            )
        );
    }

    /**
     * Uses the simplified-iFlow comparison, which takes the two object ids and the keep-order flag
     * but no internal-payload flag.
     */
    @PostMapping(value = "/compare/simplified-IFlow", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSimplifiedIFlowPayloadVersions(@RequestBody CompareRequest compareRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/simplified-IFlow. Request body: {}", compareRequest);
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareSimplifiedIFlowPayloadVersions(
                compareRequest.getFirstObjectId(),
                compareRequest.getSecondObjectId(),
                compareRequest.isKeepOrderOfTrackedObjects(),
                userService.retrieveOrganizationId()
            )
        );
    }

    /**
     * Unlike the other comparisons, this one works on two payload ids, old and new, and on a list
     * of element names taken from the request body, rather than on tracked object ids.
     */
    @PostMapping(value = "/compare/simplified-IFlow-parts", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSimplifiedIFlowPartsPayloadVersions(
        @RequestBody CompareSimplifiedIFlowsPartsRequest compareSimplifiedIFlowsPartsRequest
    ) throws Exception {
        log.debug("POST /api/tracked-object/compare/simplified-IFlow-parts. Request body: {}", compareSimplifiedIFlowsPartsRequest);
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareSimplifiedIFlowPartsPayloadVersions(
                compareSimplifiedIFlowsPartsRequest.getOldPayloadId(),
                compareSimplifiedIFlowsPartsRequest.getNewPayloadId(),
                compareSimplifiedIFlowsPartsRequest.getElementNames(),
                userService.retrieveOrganizationId()
            )
        );
    }

    /**
     * Compares swagger specifications by the two object ids only; the request's keep-order and
     * internal flags are not passed.
     */
    @PostMapping(value = "/compare/swagger-specifications", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareSwaggerSpecifications(@RequestBody CompareRequest compareRequest) throws Exception {
        log.debug("POST /api/tracked-object/compare/swagger-specifications. Request body: {}", compareRequest);
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareSwaggerSpecifications(
                compareRequest.getFirstObjectId(),
                compareRequest.getSecondObjectId(),
                userService.retrieveOrganizationId()
            )
        );
    }

    /**
     * Both flags come from the request body here, so the client chooses whether internal payloads
     * are compared instead of the path choosing it. This handler writes no debug log.
     */
    @PostMapping(value = "/compare/diff-utils", produces = "application/json", consumes = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto compareUsingDiffUtils(@RequestBody CompareRequest compareRequest) {
        String organizationId = userService.retrieveOrganizationId();
        return ResponseDto.create().data(
            trackedObjectsComparisonService.compareUsingJavaDiffUtils(
                compareRequest.getFirstObjectId(),
                compareRequest.getSecondObjectId(),
                compareRequest.isKeepOrderOfTrackedObjects(),
                compareRequest.isCompareInternalPayloads(),
                organizationId
            )
        );
    }

    /**
     * Builds the scenario documentation from the request body and returns it as a file download
     * with the report title as the file name.
     */
    @PostMapping(value = "/scenario-documentation", consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] generateScenarioDocumentationReport(@RequestBody GenerateScenarioDocumentationReportRequest generateScenarioDocumentationReportRequest,
                                                      HttpServletResponse httpServletResponse) throws Exception {
        log.debug("POST /api/tracked-object/scenario-documentation. Request body: {}", generateScenarioDocumentationReportRequest);
        String organizationId = userService.retrieveOrganizationId();
        // The pair's left side is the report title and its right side is the stream holding the
        // finished document.
        MutablePair<String, ByteArrayOutputStream> reportTitleAndReport =
            scenarioDocumentationService.buildScenarioDocumentation(generateScenarioDocumentationReportRequest, organizationId);
        // The finally block closes the stream whether setting the header or copying the bytes
        // succeeds or throws.
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, reportTitleAndReport.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            // toByteArray copies the stream's contents, so the returned array stays valid after
            // the stream is closed below.
            return reportTitleAndReport.getRight().toByteArray();
        } finally {
            reportTitleAndReport.getRight().close();
        }
    }

    /**
     * Needs no session organization: both the organization and the object come from the token, so
     * a link built on a token can be opened directly by a browser download.
     */
    @GetMapping(value = "/simplified-iFlow-payload/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getSimplifiedIFlowPayloadDownload(
        @PathVariable("tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // The token type passed here has to correspond to the token class it is assigned to; each
        // download in this controller pairs one type with one class.
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = temporaryTokenService
            .getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        // The right side of the pair holds the simplified payload and the left side holds the file
        // name for the header.
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle =
            cpiObjectService.getSimplifiedIFlowPayload(temporaryToken.getOrganizationId(), temporaryToken.getObjectId());
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Spring converts the platform path segment into the Platform enum by constant name, so an
     * unknown name fails binding before this method runs. keepOrderOfTrackedObjects is a required
     * query parameter.
     */
    @GetMapping(value = "{platform}/message-mappings-comparison-report/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReport(
        @PathVariable("platform") Platform platform,
        @PathVariable("tokenId") String tokenId,
        @RequestParam("keepOrderOfTrackedObjects") boolean keepOrderOfTrackedObjects,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        // A values-collection token carries the collection of values that the report is built
        // from, along with the organization id.
        ValuesCollectionTemporaryToken temporaryToken = temporaryTokenService
            .getAndValidateTemporaryToken(tokenId, TemporaryTokenType.VALUES_COLLECTION_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle =
            messageMappingReportBuilderService.buildMessageMappingsComparisonReport(
                temporaryToken.getValues(),
                platform,
                keepOrderOfTrackedObjects,
                temporaryToken.getOrganizationId()
            );
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Builds the report for a single message mapping, whose object id and organization come from
     * an organization-and-object token.
     */
    @GetMapping(value = "{platform}/message-mapping-report/{tokenId}", produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingReport(
        @PathVariable("platform") Platform platform,
        @PathVariable("tokenId") String tokenId,
        HttpServletResponse httpServletResponse
    ) throws Exception {
        OrganizationIdAndObjectIdTemporaryToken temporaryToken = temporaryTokenService
            .getAndValidateTemporaryToken(tokenId, TemporaryTokenType.ORGANIZATION_ID_AND_OBJECT_ID_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle =
            messageMappingReportBuilderService.buildMessageMappingReport(
                temporaryToken.getObjectId(),
                platform,
                temporaryToken.getOrganizationId()
            );
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Builds the message-mapping diff report for two iFlows, whose ids come from an
     * objects-comparison token, ordered by the required keepOrderOfTrackedObjects parameter.
     */
    @GetMapping(value = "/reports/cpi-iflow/message-mappings-diff-report/{tokenId}",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReportByIFlows(
        @PathVariable("tokenId") String tokenId,
        @RequestParam("keepOrderOfTrackedObjects") boolean keepOrderOfTrackedObjects,
        HttpServletResponse httpServletResponse
    ) throws IOException {
        // This variant declares only IOException, so the builder and the token validation it calls
        // must not throw checked exceptions of other kinds.
        ObjectsComparisonTemporaryToken temporaryToken = temporaryTokenService
            .getAndValidateTemporaryToken(tokenId, TemporaryTokenType.OBJECTS_COMPARISON_TOKEN);
        MutablePair<String, ByteArrayOutputStream> payloadAndTitle =
            messageMappingReportBuilderService.buildMessageMappingsReportForIFlows(
                temporaryToken.getFirstObjectId(),
                temporaryToken.getSecondObjectId(),
                keepOrderOfTrackedObjects,
                temporaryToken.getOrganizationId()
            );
        try {
            String headerValue = String.format(HEADER_VALUE_ATTACHMENT_FILE_NAME_TEMPLATE, payloadAndTitle.getLeft());
            httpServletResponse.setHeader(HEADER_KEY_CONTENT_DISPOSITION, headerValue);
            return payloadAndTitle.getRight().toByteArray();
        } finally {
            payloadAndTitle.getRight().close();
        }
    }

    /**
     * Starts the policy update and returns a fresh request id at once; the client then polls
     * /update-garravan-policies/result/{requestId} with that id.
     */
    @PostMapping(value = "/update-garravan-policies", produces = "application/json", consumes = "application/json")
    public ResponseDto updateGarravanPolicies(
        @RequestBody UpdateGarravanPoliciesRequest updateGarravanPoliciesRequest
    ) {
        log.debug("POST /api/tracked-object/update-garravan-policies. Request body: {}", updateGarravanPoliciesRequest);
        // A random UUID makes the request id unique per call, and the same id is both sent to the
        // route and returned to the client.
        String requestId = UUID.randomUUID().toString();
        // The route receives the request id, the caller's organization and batchMode=false as
        // message headers; it has no other way to know who made the request.
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", userService.retrieveOrganizationId());
        headers.put("batchMode", false);
        // A direct endpoint runs the route in the calling thread, and InOut makes the call wait
        // for the exchange to finish, so this returns only after the route's synchronous part
        // completes. Any reply body is discarded.
        producerTemplate.sendBodyAndHeaders("direct:apiProxyGarravanPoliciesRouterEntryPoint", ExchangePattern.InOut, updateGarravanPoliciesRequest, headers);
        // The constant is compared with equals on the constant's side, so a null action does not
        // throw and, like any action other than ADD_OR_RESET, gives the removal message.
        String message = UpdateGarravanPoliciesRequest.Action.ADD_OR_RESET.equals(updateGarravanPoliciesRequest.getAction()) ?
            "Started to add/reset Garravan error handling policies" : "Started to remove Garravan error handling policies";
        return ResponseDto.create().data(requestId).message(message);
    }

    @GetMapping(path = "/update-garravan-policies/result/{requestId}", produces = "application/json")
    public ResponseDto getUpdateGarravanPoliciesResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/tracked-object/update-garravan-policies/result/{}", requestId);
        // Results of policy updates are read by request id from this Hazelcast map.
        IMap<String, UpdateGarravanPoliciesResult> updateGarravanPoliciesResultsMap = hazelcastInstance.getMap("updateGarravanPoliciesResultsMap");
        UpdateGarravanPoliciesResult updateGarravanPoliciesResult = updateGarravanPoliciesResultsMap.get(requestId);
        // A result that is missing, or that belongs to another organization, gets the same
        // not-found ApplicationException, so callers cannot learn about other organizations'
        // request ids.
        if (updateGarravanPoliciesResult != null && userService.retrieveOrganizationId().equals(updateGarravanPoliciesResult.getOrganizationId())) {
            // The elapsed time is recomputed on each poll in milliseconds. For example, a start
            // time of 1000 and a current time of 6250 give a timePassed of 5250.
            updateGarravanPoliciesResult.setTimePassed(new Date().getTime() - updateGarravanPoliciesResult.getStartTime().getTime());
            return ResponseDto.create().data(updateGarravanPoliciesResult);
        } else {
            throw new ApplicationException(String.format("Cannot find UpdateGarravanPoliciesResult with requestId = %s", requestId));
        }
    }

    /**
     * GET /api/tracked-object/:id/resources : get iFlow resources by id of iFlow.
     *
     * @param id id of iFlow
     * @return the ResponseDto with status 200 (OK) and with list of resources in data
     */
    @GetMapping(value = "/{id}/resources", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIFlowResources(@PathVariable("id") String id) {
        log.debug("GET /api/tracked-object/{}/resources", id);
        String organizationId = userService.retrieveOrganizationId();
        // The service returns the resources of the iFlow with this id within the caller's
        // organization, and the change substitution is then applied to the list.
        List<TrackedObject> iFlowResources = cpiObjectService.getIFlowResources(id, organizationId);
        substituteChangeByValue(iFlowResources, organizationId);
        return ResponseDto.create().data(iFlowResources);
    }

    /**
     * Only ROLE_IRTAdmin or ROLE_IRTDevOpsConfigurator may call this; Spring Security rejects
     * other callers before the method body runs. It returns the new configuration's id.
     */
    @PostMapping(value = "/create-distribution-configuration", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createCpiIFlowDistributionConfig(@RequestBody CreateDistributionConfigurationRequest createDistributionConfigurationRequest) {
        log.debug("POST /api/tracked-object/create-distribution-configuration, Request body: {}", createDistributionConfigurationRequest);
        String cpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .createCpiIFlowDistributionConfig(userService.retrieveOrganizationId(), createDistributionConfigurationRequest);
        return ResponseDto.create()
            .data(cpiIFlowDistributionConfigurationId)
            .message("Cpi iflow distribution configuration was created!");
    }

    @GetMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getCpiIFlowDistributionConfig(@PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}", cpiIFlowDistributionConfigurationId);
        return ResponseDto.create().data(
            cpiIFlowDistributionConfigManagementService
                .getCpiIFlowDistributionConfig(userService.retrieveOrganizationId(), cpiIFlowDistributionConfigurationId)
        );
    }

    /**
     * Adds the given iFlows to the configuration and reports, as a warning, any that the service
     * skipped.
     */
    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/add-iflows", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addiFlowsToCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody
        List<CpiIFlowMetaData> cpiIFlowMetaDataList
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/add-iflows, Request body: {}",
            cpiIFlowDistributionConfigurationId,
            cpiIFlowMetaDataList
        );
        // The pair's left side is the configuration id to return, and its right side lists one
        // reason message for each skipped iFlow.
        Pair<String, List<String>> distributionConfigIdAndSkippedIFlowsReasonMessages = cpiIFlowDistributionConfigManagementService
            .addIFlowsToCpiIFlowDistributionConfiguration(
                userService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                cpiIFlowMetaDataList
            );
        // isEmpty is true for both a null and an empty list, so either case counts as every iFlow
        // being added.
        if (CollectionUtils.isEmpty(distributionConfigIdAndSkippedIFlowsReasonMessages.getRight())) {
            return ResponseDto.create()
                .data(distributionConfigIdAndSkippedIFlowsReasonMessages.getLeft())
                .message("All integration flows were added to the distribution configuration!");
        } else {
            ResponseDto responseDto = ResponseDto.create();
            responseDto.data(distributionConfigIdAndSkippedIFlowsReasonMessages.getLeft());
            // Reasons are joined with newlines after the header line. For example, the reasons "A
            // exists" and "B invalid" give the header, then "\nA exists\nB invalid".
            String warningMessage = String.format(
                "Integration flows were added to the distribution configuration, but some of them were skipped!\n%s",
                StringUtils.join(distributionConfigIdAndSkippedIFlowsReasonMessages.getRight(), "\n")
            );
            // The warning goes under a separate warningMessage key rather than message, so clients
            // have to read that key to see skipped iFlows.
            responseDto.put("warningMessage", warningMessage);
            return responseDto;
        }
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/save", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto saveCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody List<CpiIFlowDistributionConfigurationParameterData> distributionConfigurationParameters
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/save, Request body: {}",
            cpiIFlowDistributionConfigurationId,
            distributionConfigurationParameters
        );
        // The service returns a configuration id, which the variable name treats as the new
        // version's id; that id, not the path id, is sent back to the client.
        String newVersionCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .saveCpiIFlowDistributionConfiguration(
                userService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                distributionConfigurationParameters
            );
        return ResponseDto.create()
            .data(newVersionCpiIFlowDistributionConfigurationId)
            .message("Cpi IFlow distribution configuration was successfully saved");
    }

    /**
     * The role set differs from the configuration edits: DevOps operators and managers may start
     * target updates but may not create or edit configurations.
     */
    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-target-iflows", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTargetIFlowsForCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody List<String> iFlowNames
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/update-target-iflows, Request body: {}",
            cpiIFlowDistributionConfigurationId,
            iFlowNames
        );
        // A non-null request id means an update job was started and can be polled by the result
        // endpoint below; null means there was nothing to update.
        String requestId = cpiIFlowDistributionConfigManagementService
            .createOrUpdateTargetIFlows(userService.retrieveOrganizationId(), cpiIFlowDistributionConfigurationId, iFlowNames);
        if (requestId != null) {
            return ResponseDto.create()
                .data(requestId)
                .message("Updating target iFlows was successfully started");
        } else {
            // No data is set in this branch, so clients tell the two outcomes apart by whether
            // data is present.
            return ResponseDto.create()
                .message("No target Flows with changes were found for update");
        }

    }

    /**
     * The whole request body is read as a String and passed as the target iFlow name, so the body
     * text itself is the name rather than a JSON object that contains it.
     */
    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/detach", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto detachTargetIFlowFromCpiIFlowDistributionConfig(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody String targetIFlowName
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/detach, Request body: {}",
            cpiIFlowDistributionConfigurationId,
            targetIFlowName
        );
        // The detach returns an id that is sent back to the client as the configuration's new
        // version id.
        String newVersionCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService
            .detachTargetIFlowFromCpiIFlowDistributionConfig(
                userService.retrieveOrganizationId(),
                cpiIFlowDistributionConfigurationId,
                targetIFlowName
            );
        return ResponseDto.create()
            .data(newVersionCpiIFlowDistributionConfigurationId)
            .message("Target iFlow was successfully detached");
    }

    /**
     * Deletes through a POST to /delete; the DELETE mapping below instead removes the
     * configuration with all of its versions, according to its message.
     */
    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/delete", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteCpiIFlowDistributionConfiguration(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/delete", cpiIFlowDistributionConfigurationId);
        cpiIFlowDistributionConfigManagementService.deleteCpiIFlowDistributionConfiguration(
            userService.retrieveOrganizationId(),
            cpiIFlowDistributionConfigurationId
        );
        return ResponseDto.create().message("Cpi iFlow distribution configuration was successfully deleted");
    }

    @DeleteMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/delete-from-ctt", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteFromCttCpiIFlowDistributionConfiguration(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/delete-from-ctt", cpiIFlowDistributionConfigurationId);
        // The service is called with only the organization and the configuration id; the response
        // carries a message and no data.
        cpiIFlowDistributionConfigManagementService.deleteFromCpiIFlowDistributionConfiguration(
            userService.retrieveOrganizationId(),
            cpiIFlowDistributionConfigurationId
        );
        return ResponseDto.create().message("Cpi iFlow distribution configuration with all versions was successfully deleted from ctt");
    }

    @PostMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/restore", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto restoreCpiIFlowDistributionConfiguration(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId
    ) {
        log.debug("POST /api/tracked-object/distribution-configuration/{}/restore", cpiIFlowDistributionConfigurationId);
        // The restore yields a new configuration id, which the client receives as data.
        String newCpiIFlowDistributionConfigurationId = cpiIFlowDistributionConfigManagementService.restoreCpiIFlowDistributionConfiguration(
            userService.retrieveOrganizationId(),
            cpiIFlowDistributionConfigurationId
        );
        return ResponseDto.create()
            .data(newCpiIFlowDistributionConfigurationId)
            .message("Cpi iFlow distribution configuration was successfully restored");
    }

    @PutMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-settings", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateCpiIFlowDistributionConfigurationSettings(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @RequestBody
        UpdateDistributionConfigurationSettingsRequest updateDistributionConfigurationSettingsRequest
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/update-settings, Request body: {}",
            cpiIFlowDistributionConfigurationId,
            updateDistributionConfigurationSettingsRequest
        );
        // The service receives only the organization and the request body; the settings to apply
        // come from the body.
        cpiIFlowDistributionConfigManagementService.updateCpiIFlowDistributionConfigurationSettings(
            userService.retrieveOrganizationId(),
            updateDistributionConfigurationSettingsRequest
        );
        return ResponseDto.create().message("Cpi iFlow distribution configuration settings was successfully saved");
    }

    /**
     * Starts restoring deleted artifacts and returns a request id that the client polls at
     * /upload-deleted-artifacts/result/{requestId}.
     */
    @PostMapping(value = "/upload-deleted-artifacts", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto restoreDeletedArtifacts(@RequestBody UploadDeletedArtifactsRequest uploadDeletedArtifactsRequest) {
        log.debug("POST /api/tracked-object/upload-deleted-artifacts, Request body: {}", uploadDeletedArtifactsRequest);
        String requestId = cpiIFlowRestoringService.restoreDeletedArtifacts(userService.retrieveOrganizationId(), uploadDeletedArtifactsRequest);
        return ResponseDto.create()
            .data(requestId)
            .message("Restoring artifacts was successfully started");
    }

    @GetMapping(value = "/distribution-configuration/{cpiIFlowDistributionConfigurationId}/update-target-iflows/result/{requestId}", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUpdatingTargetIFlowsForCpiIFlowDistributionConfigResult(
        @PathVariable("cpiIFlowDistributionConfigurationId") String cpiIFlowDistributionConfigurationId,
        @PathVariable("requestId") String requestId
    ) {
        log.debug(
            "POST /api/tracked-object/distribution-configuration/{}/update-target-iflows/result/{}, Request body",
            cpiIFlowDistributionConfigurationId,
            requestId
        );
        // Target-update results are stored in this map by request id; the lookup below uses only
        // the request id.
        IMap<String, UpdateTargetIFlowsFromDistributionConfigurationResult> updateTargetIFlowsResultsMap =
            hazelcastInstance.getMap("updateTargetIFlowsFromDistributionConfigurationResultsMap");
        UpdateTargetIFlowsFromDistributionConfigurationResult updateResult =
            updateTargetIFlowsResultsMap.get(requestId);
        // The same ownership check as the policy result applies: a missing result and another
        // organization's result both give the not-found exception.
        if (updateResult != null && userService.retrieveOrganizationId().equals(updateResult.getOrganizationId())) {
            // timePassed is the current time minus the stored start time, both in milliseconds,
            // and is computed again on every poll.
            updateResult.setTimePassed(new Date().getTime() - updateResult.getStartTime().getTime());
            return ResponseDto.create().data(updateResult);
        } else {
            throw new ApplicationException(String.format("Cannot find UpdateTargetIFlowsFromDistributionConfigurationResult with requestId = %s", requestId));
        }
    }

    @GetMapping(value = "/upload-deleted-artifacts/result/{requestId}", produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getUploadingDeletedArtifactsResult(@PathVariable("requestId") String requestId) {
        log.debug("POST /api/tracked-object/upload-deleted-artifacts/result/{}", requestId);
        // Restore results are read from restoreArtifactsResultMap by the request id that
        // restoreDeletedArtifacts returned.
        IMap<String, RestoreArtifactsResult> uploadDeletedArtifactsResultsMap = hazelcastInstance.getMap("restoreArtifactsResultMap");
        RestoreArtifactsResult restoreArtifactsResult = uploadDeletedArtifactsResultsMap.get(requestId);
        // Only a result whose organization id equals the caller's is returned; otherwise the
        // ApplicationException names the request id.
        if (restoreArtifactsResult != null && userService.retrieveOrganizationId().equals(restoreArtifactsResult.getOrganizationId())) {
            restoreArtifactsResult.setTimePassed(new Date().getTime() - restoreArtifactsResult.getStartTime().getTime());
            return ResponseDto.create().data(restoreArtifactsResult);
        } else {
            throw new ApplicationException(String.format("Cannot find restoreArtifactsResult with requestId = %s", requestId));
        }
    }

    /**
     * Writes straight to the servlet output stream and returns void, so content type and file name
     * are set by hand instead of coming from the mapping's produces attribute.
     */
    @GetMapping(value = "/bpmnPayload/{payloadId}",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void getObjectBpmnPayload(@PathVariable("payloadId") String id,
                                             HttpServletResponse httpServletResponse) throws IOException, JDOMException {
        String organizationId = userService.retrieveOrganizationId();
        // The entry is looked up by id and the caller's organization, so another organization's
        // payload id resolves to null.
        BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getByIdAndOrganizationId(id, organizationId, false);
        if (blobStoreEntry != null) {
            // The entry is decompressed before its payload is read; otherwise the payload check
            // and the subprocess expansion below would see the compressed form.
            blobStoreEntry.decompress();
        }
        byte[] payload;
        if (blobStoreEntry != null && blobStoreEntry.getPayload() != null) {
            // Expanding subprocesses works on the BPMN bytes and can throw JDOMException on input
            // it cannot parse, which the method declares.
            payload = BpmnUtils.expandSubprocesses(blobStoreEntry.getPayload());
            // The file name comes from the entry with a txt extension, and the content type is
            // UTF-8 plain text.
            String contentDisposition = String.format("attachment; filename=\"%s\"", blobStoreEntry.getNameWithExtension("txt"));
            String contentType = "text/plain;charset=UTF-8";
            httpServletResponse.addHeader("Content-Type", contentType);
            httpServletResponse.addHeader("Content-Disposition", contentDisposition);
        } else {
            // Both fallback texts are written with status 200 and without the headers above: an
            // entry with a null payload gives "Payload is empty", and no entry gives "Document
            // wasn't found".
            payload = blobStoreEntry != null ? "Payload is empty".getBytes(StandardCharsets.UTF_8) : "Document wasn't found".getBytes(StandardCharsets.UTF_8);
        }
        // IOUtils.write copies the whole byte array to the response stream in one call.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Only ROLE_IRTAdmin or ROLE_IRTManager may run this; it resolves duplicates for the whole
     * organization and takes no request body.
     */
    @PostMapping(value = "/resolve-duplicates", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto resolveDuplicates() {
        trackedObjectsDuplicationResolverService.resolveDuplicates(userService.retrieveOrganizationId(), true);
        return ResponseDto.create().message("Duplicates among ESR latest not-deleted objects were successfully resolved");
    }

    /**
     * Mapped on the controller's base path with HTTP DELETE, and it reads its group ids from a
     * JSON array in the body.
     */
    @DeleteMapping(produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteTrackedObjectsByGroupIds(@RequestBody List<String> trackedObjectGroupIds) {
        log.info("DELETE /api/tracked-object Request body: {}", trackedObjectGroupIds);
        // The related objects of each group are removed along with it; the service also gets the
        // caller's organization and a true flag.
        trackedObjectDeletionService.deleteTrackedObjectsWithRelatedObjectsByGroupIds(
            trackedObjectGroupIds,
            userService.retrieveOrganizationId(),
            true
        );
        return ResponseDto.create().message("Related tracked objects were successfully deleted");
    }

    @GetMapping(value = "/{id}/git-pipeline-validation", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getGitPipelineValidationResult(@PathVariable("id") String id) {
        log.info("GET /api/tracked-object/{}/git-pipeline-validation", id);
        // The service computes the validation result for this object id within the caller's
        // organization.
        GitPipelineValidationResult gitPipelineValidationResult = gitPipelineValidationService.getPipelineValidationResult(
            id,
            userService.retrieveOrganizationId()
        );
        return ResponseDto.create().data(gitPipelineValidationResult);
    }

    /**
     * Starts renaming an iFlow resource and returns a process id that the client polls at
     * /rename-resource/result/{processId}.
     */
    @PostMapping(value = "/rename-resource", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto renameResource(@RequestBody RenameIFlowResourceRequestDto renameIFlowResourceRequestDto) {
        log.debug("POST /api/tracked-object/rename-resource. Request body: {}", renameIFlowResourceRequestDto);
        // The current user supplies the name, technical id and organization that go into the
        // rename request, so these never come from the request body.
        AuthorizedUser currentUser = userService.retrieveCurrentUser();
        // The fourth constructor argument is fixed at false; only the skip-initial-synchronization
        // flag, the resource id and the new name come from the client.
        RenameIFlowResourceRequest renameIFlowResourceRequest = new RenameIFlowResourceRequest(
            currentUser.getName(),
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId(),
            false,
            renameIFlowResourceRequestDto.isSkipInitialSynchronization(),
            renameIFlowResourceRequestDto.getResourceTrackedObjectId(),
            renameIFlowResourceRequestDto.getNewName()
        );
        // The API returns at once with a start result whose process id identifies the renaming
        // process for later polling.
        StartIFlowResourceRenamingProcessResult startIFlowResourceRenamingProcessResult = iFlowResourceManagementApi.renameIFlowResource(
            renameIFlowResourceRequest
        );
        return ResponseDto.create()
            .data(startIFlowResourceRenamingProcessResult.getIflowResourceRenamingProcessId())
            .message("IFlow resource renaming process was successfully started");
    }

    @GetMapping(path = "/rename-resource/result/{processId}", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getRenameIFlowResourceProcessResult(@PathVariable("processId") String processId) {
        log.debug("GET /api/tracked-object/rename-resource/result/{}", processId);
        // The process is fetched by process id alone and returned as is, with no organization
        // comparison in this method.
        RenameIFlowResourceProcess renameIFlowResourceProcess =
            iflowResourceManagementManager.getRenameIFlowResourceProcess(processId);
        return ResponseDto.create().data(renameIFlowResourceProcess);
    }

    /**
     * Both query parameters are optional primitive booleans, and Spring binds a missing one as
     * false. The merge flag applies only to CPI_IFLOW objects.
     */
    @GetMapping(path = "/{id}/payload-with-external-properties-values", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getPayloadWithExternalPropertiesValues(
        @PathVariable("id") String trackedObjectId,
        @RequestParam(value = "internalPayload", required = false) boolean internalPayload,
        @RequestParam(value = "mergeIFlowModelWithExternalConfiguration", required = false) boolean mergeIFlowModelWithExternalConfiguration
    ) {
        log.debug(
            "GET /api/tracked-object/{}/payload-with-external-properties-values?internalPayload={}&mergeIFlowModelWithExternalConfiguration={}",
            trackedObjectId,
            internalPayload,
            mergeIFlowModelWithExternalConfiguration
        );
        // Batch mode is always false for this interactive call and is passed only to the merge
        // branch.
        boolean batchMode = false;
        String organizationId = userService.retrieveOrganizationId();
        // This retrieves the organization a second time through userService rather than reusing
        // the local variable; both calls return the current user's organization.
        TrackedObject trackedObject = trackedObjectsService.getObjectByIdAndOrganizationId(
            trackedObjectId,
            userService.retrieveOrganizationId(),
            false
        );
        // Unlike the plain GET by id, a missing object here throws ObjectNotFoundException instead
        // of returning null data.
        if (trackedObject == null) {
            throw new ObjectNotFoundException(String.format("Cannot find tracked object with id = %s", trackedObjectId));
        }
        BlobStoreEntry payload;
        // The merge runs only when both conditions hold; an iFlow without the merge flag, and
        // every other type, take the stringified-payload branch.
        if (trackedObject.getObjectType().equals(TrackedObjectType.CPI_IFLOW) && mergeIFlowModelWithExternalConfiguration) {
            // The raw entry is loaded by the object's payload id, then merged with the iFlow's
            // external configuration using its id and agent id.
            BlobStoreEntry blobStoreEntry = blobStoreEntryDao.getById(trackedObject.getPayloadId(), false);
            payload = iFlowConfigurationMerger
                .getBlobStoreEntryWithStringifiedPayloadHavingFilledExternalParameters(
                    trackedObject.getId(),
                    blobStoreEntry,
                    trackedObject.getAgentId(),
                    organizationId,
                    batchMode
                );
        } else {
            // Picks the internal payload id or the regular one. For example, internalPayload=true
            // on a non-iFlow object returns its internal payload; the flag has no effect in the
            // merge branch above.
            String finalizedPayload = internalPayload ? trackedObject.getInternalPayloadId() : trackedObject.getPayloadId();
            // The blob service returns the entry with its payload turned into a string for the
            // organization's copy of that payload id.
            payload = blobStoreService.getBlobStoreEntryWithStringifiedPayload(
                finalizedPayload,
                organizationId
            );
        }
        return ResponseDto.create().data(payload);
    }
}
