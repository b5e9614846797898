/*
 * Exposes the REST endpoints under /api/transport for listing, creating, importing, rolling back,
 * completing, deleting and comparing transports, and for reading and editing their transport
 * configurations. Each handler first resolves the caller's organization and identity through
 * userServiceFacade, so every lookup and every action is scoped to that organization. Handlers
 * that change state call a landscapeAccessValidator check with an operation constant before
 * delegating to the matching service. Long-running work is only started here: the handler returns
 * a request or process id, and the caller then polls the result endpoints, which read from
 * transportProcessManager or from the Hazelcast map createTransportResultMap. Responses are built
 * with ResponseDto, and the read endpoints add role flags or an editable flag that the client uses
 * to decide which actions to offer.
 */
package com.garravan.irt.devops.transport.rest;

import com.garravan.integration.directory.dto.Condition;
import com.garravan.irt.common.dto.request.TransportFilterRequest;
import com.garravan.irt.common.dto.request.UpdateTransportStatusRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.PropertyServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.Property;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.Platform;
import com.garravan.irt.common.model.enumeration.TrackedObjectType;
import com.garravan.irt.common.model.transport.Transport;
import com.garravan.irt.common.model.util.ProIcoParser;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.ticket.TicketStatusTransitionService;
import com.garravan.irt.devops.transport.TransportDeletionService;
import com.garravan.irt.devops.transport.TransportSearchService;
import com.garravan.irt.devops.transport.TransportService;
import com.garravan.irt.devops.transport.TransportStatusTransitionService;
import com.garravan.irt.devops.transport.creationprocess.api.CreateTransportsProcessApi;
import com.garravan.irt.devops.transport.creationprocess.api.dto.CreateTransportRequest;
import com.garravan.irt.devops.transport.creationprocess.dto.CreateTransportResult;
import com.garravan.irt.devops.transport.diff.ComparisonMode;
import com.garravan.irt.devops.transport.diff.TransportItemComparisonService;
import com.garravan.irt.devops.transport.dto.CurrentTransportConfiguration;
import com.garravan.irt.devops.transport.dto.request.CompareObjectsRequest;
import com.garravan.irt.devops.transport.dto.request.CreateTransportWithLatestVersionsRequest;
import com.garravan.irt.devops.transport.dto.request.GetCurrentTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SaveTransportConfigurationRequest;
import com.garravan.irt.devops.transport.dto.request.SkipImportRequest;
import com.garravan.irt.devops.transport.dto.response.GetStoredTransportConfigurationResponse;
import com.garravan.irt.devops.transport.pro.ObjectChangesOverviewService;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationServiceLocator;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.BatchUpdateTransportConfigurationsService;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateRequest;
import com.garravan.irt.devops.transport.transportconfiguration.batchupdate.dto.BatchTransportConfigurationUpdateResult;
import com.garravan.irt.devops.transport.transportconfiguration.configparamsreport.TransportConfigurationPropertiesReportExportService;
import com.garravan.irt.devops.transport.transportprocess.api.StartTransportProcessApi;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.BatchRollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteBatchImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.CompleteTransportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.ImportRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.RollbackRequest;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartMultipleTransportProcessesResult;
import com.garravan.irt.devops.transport.transportprocess.api.dto.StartSingleTransportProcessResult;
import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcess;
import com.garravan.irt.devops.transport.transportprocess.execution.cpi.CpiTransportService;
import com.garravan.irt.devops.transport.transportprocess.process.TransportProcessManager;
import com.garravan.irt.devops.transport.validation.TransportValidationService;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.rest.response.GetTransportsByFilterResponse;
import com.hazelcast.core.HazelcastInstance;
import com.hazelcast.map.IMap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.MutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.*;

@RestController
@RequestMapping("/api/transport")
public class TransportController {

    private static final Logger log = LoggerFactory.getLogger(TransportController.class);

    private final TransportSearchService transportSearchService;
    private final TransportService transportService;
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TransportDeletionService transportDeletionService;
    private final TransportValidationService transportValidationService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final CpiTransportService cpiTransportService;
    private final UserServiceFacade userServiceFacade;
    private final PropertyServiceFacade propertyServiceFacade;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final ObjectChangesOverviewService objectChangesOverviewService;
    private final TransportItemComparisonService transportItemComparisonService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportConfigurationPropertiesReportExportService transportConfigurationPropertiesReportExportService;
    private final BatchUpdateTransportConfigurationsService batchUpdateTransportConfigurationsService;
    private final TransportProcessManager transportProcessManager;
    /**
     * Camel producer used by the two deprecated endpoints to hand work to direct routes with
     * ExchangePattern.InOnly, so the HTTP call returns without waiting for the route to finish.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Used only to read the distributed map createTransportResultMap when the creation result is
     * polled; nothing in this controller writes to that map.
     */
    private final HazelcastInstance hazelcastInstance;

    /**
     * Constructor injection: each argument is assigned to the final field of the same type. The
     * parameter order differs from the field order (createTransportsProcessApi comes before
     * propertyServiceFacade), which does not matter for injection by type.
     */
    public TransportController(
        TransportSearchService transportSearchService,
        TransportService transportService,
        TransportConfigurationServiceLocator transportConfigurationServiceLocator,
        TransportDeletionService transportDeletionService,
        TransportValidationService transportValidationService,
        TransportStatusTransitionService transportStatusTransitionService,
        TicketStatusTransitionService ticketStatusTransitionService,
        LandscapeSearchService landscapeSearchService,
        LandscapeAccessValidator landscapeAccessValidator,
        TransportConfigurationSimpleService transportConfigurationSimpleService,
        CpiTransportService cpiTransportService,
        UserServiceFacade userServiceFacade,
        CreateTransportsProcessApi createTransportsProcessApi,
        PropertyServiceFacade propertyServiceFacade,
        ObjectChangesOverviewService objectChangesOverviewService,
        TransportItemComparisonService transportItemComparisonService,
        StartTransportProcessApi startTransportProcessApi,
        TransportConfigurationPropertiesReportExportService transportConfigurationPropertiesReportExportService,
        BatchUpdateTransportConfigurationsService batchUpdateTransportConfigurationsService,
        TransportProcessManager transportProcessManager,
        ProducerTemplate producerTemplate,
        HazelcastInstance hazelcastInstance
    ) {
        this.transportSearchService = transportSearchService;
        this.transportService = transportService;
        this.transportConfigurationServiceLocator = transportConfigurationServiceLocator;
        this.transportDeletionService = transportDeletionService;
        this.transportValidationService = transportValidationService;
        this.transportStatusTransitionService = transportStatusTransitionService;
        this.ticketStatusTransitionService = ticketStatusTransitionService;
        this.landscapeSearchService = landscapeSearchService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.transportConfigurationSimpleService = transportConfigurationSimpleService;
        this.cpiTransportService = cpiTransportService;
        this.userServiceFacade = userServiceFacade;
        this.createTransportsProcessApi = createTransportsProcessApi;
        this.propertyServiceFacade = propertyServiceFacade;
        this.objectChangesOverviewService = objectChangesOverviewService;
        this.transportItemComparisonService = transportItemComparisonService;
        this.startTransportProcessApi = startTransportProcessApi;
        this.transportConfigurationPropertiesReportExportService = transportConfigurationPropertiesReportExportService;
        this.batchUpdateTransportConfigurationsService = batchUpdateTransportConfigurationsService;
        this.transportProcessManager = transportProcessManager;
        this.producerTemplate = producerTemplate;
        this.hazelcastInstance = hazelcastInstance;
    }

    @GetMapping(produces = "application/json")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto getAllTransports() {
        // The organization id scopes the whole list, so callers never see transports that belong
        // to other organizations.
        log.debug("GET /api/transport");
        String organizationId = userServiceFacade.retrieveOrganizationId();
        List<Transport> transports = transportService.getTransports(organizationId);

        // The two custom flags are computed per request from the caller's authorities, for example
        // a user holding only ROLE_IRTDevOpsManager gets adminOrDevOpsOperator true and
        // adminOrDevOpsConfigurator false, while ROLE_IRTAdmin alone makes both true.
        return ResponseDto.create()
            .data(transports)
            .customProperty("adminOrDevOpsOperator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    @PostMapping(path = "/filter", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllTransportsByFilter(@RequestBody TransportFilterRequest transportFilterRequest) {
        // The handler is mapped to POST because the filter criteria travel in the JSON body rather
        // than in query parameters.
        log.debug("GET /api/transport/filter");
        String organizationId = userServiceFacade.retrieveOrganizationId();
        // The search service gets the filter, the organization id and a constant false flag, and
        // its response object is returned as the data without changes.
        GetTransportsByFilterResponse getTransportsByFilterResponse = transportSearchService.retrieveTransportsByFilter(transportFilterRequest, organizationId, false);

        // Adds the same two role flags as the unfiltered list, so the client can enable actions in
        // the same way whichever listing it used.
        return ResponseDto.create()
            .data(getTransportsByFilterResponse)
            .customProperty("adminOrDevOpsOperator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    @GetMapping(path = "/filter/current-user-approvals", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatRequireApprovalFromCurrentUser() {
        log.debug("GET /api/transport/filter/current-user-approvals");
        // Approval candidates are matched by the caller's email within the caller's organization,
        // which differs from the next-action endpoint below, which matches by technical id.
        List<Transport> transportsThatRequireApprovalFromCurrentUser = transportService.getTransportsThatRequireApprovalFromCurrentUser(
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserEmail());

        return ResponseDto.create()
            .data(transportsThatRequireApprovalFromCurrentUser)
            .customProperty("adminOrDevOpsOperator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    @GetMapping(path = "/filter/current-user-actions", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatHaveNextActionAvailableForCurrentUser() {
        log.debug("GET /api/transport/filter/current-user-actions");
        // The current user is fetched once and both the organization id and the technical id are
        // read from that single object, so the two values always come from the same user.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        // The caller is identified by technical id here, which also covers principals that are not
        // matched by email.
        List<Transport> transportsThatHaveNextActionAvailableForCurrentUser =
            transportService.getTransportsThatHaveNextActionAvailableForCurrentUser(
                currentUser.getOrganizationId(),
                currentUser.getTechnicalId());

        return ResponseDto.create()
            .data(transportsThatHaveNextActionAvailableForCurrentUser)
            .customProperty("adminOrDevOpsOperator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator",
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                    AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    @GetMapping(path = "/results/available", produces = "application/json")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIdsOfAvailableTransportProcessResultsInRuntime() {
        log.debug("GET /api/transport/results/available");
        // Returns only the ids of transport processes that transportProcessManager still holds in
        // runtime for this organization. A process that is no longer held there does not appear in
        // the list.
        return ResponseDto.create().data(
            transportProcessManager.getIdsOfTransportProcessesInRuntime(userServiceFacade.retrieveOrganizationId())
        );
    }

    /**
     * Deprecated asynchronous creation entry point; the response carries only a generated request
     * id, and the work happens in the Camel route direct:createTransportEntryPoint.
     */
    @PostMapping(produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    @Deprecated
    public ResponseDto createTransport(@RequestBody CreateTransportRequest createTransportRequest) {
        log.debug("POST /api/transport. Body: {}", createTransportRequest);
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // A random UUID string identifies this creation request; it goes both into the exchange
        // headers and into the request body, and it is returned to the caller.
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", currentUser.getOrganizationId());
        // batchMode is fixed to false because this endpoint always submits exactly one request.
        headers.put("batchMode", false);
        headers.put("currentUserName", currentUser.getName());
        // The header named currentUserEmail carries the user's technical id rather than a value
        // read from an email field.
        headers.put("currentUserEmail", currentUser.getTechnicalId());

        createTransportRequest.setRequestId(requestId);
        // StringUtils.trim is null-safe, so a missing external id stays null, while for example "
        // ABC-1 " becomes "ABC-1" before the route sees it.
        createTransportRequest.setExternalId(StringUtils.trim(createTransportRequest.getExternalId()));

        // InOnly means fire-and-forget: any failure inside the route does not surface in this HTTP
        // response, which reports success once the message is sent.
        producerTemplate.sendBodyAndHeaders("direct:createTransportEntryPoint", ExchangePattern.InOnly, createTransportRequest, headers);

        return ResponseDto.create().data(requestId).message("Transport creation was successfully started");
    }

    @PutMapping(path = "/{id}/update-status", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto updateTransportStatus(@PathVariable(value = "id") String id,
                                             @RequestBody UpdateTransportStatusRequest updateTransportStatusRequest) {
        log.debug("PUT /api/transport/{}/update-status. Body: {}", id, updateTransportStatusRequest);

        // The access check runs before the status transition, so a caller without rights on the
        // transport's landscape is stopped before any status is touched.
        landscapeAccessValidator.validateByTransportId(UPDATE_TRANSPORT_STATUS, id);

        // The transition service returns false rather than throwing when validation errors block
        // the change; the trailing false is passed as a constant on this path.
        boolean updatedSuccessfully = transportStatusTransitionService.updateTransportStatus(id,
            updateTransportStatusRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserEmail(),
            userServiceFacade.retrieveCurrentUserName(),
            false);
        // A false result is turned into an ApplicationException, so the client receives an error
        // response and is pointed to the transport page where the validation errors are shown.
        if (updatedSuccessfully) {
            return ResponseDto.create().message("Transport Status was successfully changed");
        } else {
            throw new ApplicationException(
                "Transport Status was not updated because of the validation errors. " +
                    "You can see them on the Transport page");
        }
    }

    @PostMapping(path = "/{id}/migrate-passwords-if-possible", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto migratePasswordsIfPossible(@PathVariable(value = "id") String id) {
        // Unlike status updates, this endpoint also admits ROLE_IRTDevOpsConfigurator, as its
        // @Secured list shows.
        log.debug("POST /api/transport/{}/migrate-passwords-if-possible", id);

        landscapeAccessValidator.validateByTransportId(MIGRATE_PASSWORDS, id);

        // Only the organization id and the user's name are passed, so the service works out by
        // itself which passwords can be migrated for this transport.
        transportService.migratePasswordsIfPossible(id,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName()
        );

        return ResponseDto.create().message("Passwords were successfully migrated");
    }

    @PostMapping(value = "/{id}/sync-cts-entries", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    @Deprecated
    public ResponseDto syncCtsTransportEntries(@PathVariable(value = "id") String transportId) {
        // Deprecated; it sends no body to its route, and all the input travels in the headers,
        // including the transportId.
        log.debug("POST /api/transport/{}/sync-cts-entries", transportId);

        // The landscape access check precedes the hand-off, so an unauthorized request is rejected
        // before any message reaches the route.
        landscapeAccessValidator.validateByTransportId(SYNC_CTS_TRANSPORT_ENTRIES, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        String requestId = UUID.randomUUID().toString();

        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", currentUser.getOrganizationId());
        headers.put("currentUserName", currentUser.getName());
        headers.put("currentUserEmail", currentUser.getTechnicalId());
        headers.put("transportId", transportId);

        // The body is null because the route reads everything it needs from the headers, and
        // InOnly returns control as soon as the message is sent.
        producerTemplate.sendBodyAndHeaders("direct:syncCtsTransportEntriesEntryPoint", ExchangePattern.InOnly, null, headers);

        return ResponseDto.create().data(requestId).message("Transport entries were synchronized");
    }

    @PostMapping(path = "/create-with-latest-versions", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto createTransportWithLatestVersions(
        @RequestBody CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest
    ) {
        log.debug("POST /api/transport/create-with-latest-versions. Request body: {}", createTransportWithLatestVersionsRequest);

        // The access check uses the transport id carried in the request body, so the caller must
        // be allowed to work with the landscape of the existing transport.
        landscapeAccessValidator.validateByTransportId(CREATE_TRANSPORT_WITH_LATEST_VERSIONS, createTransportWithLatestVersionsRequest.getTransportId());

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        // Order matters here: the active transports are cancelled and the replacement requests
        // prepared first, then those requests are submitted; if the preparation throws, creation
        // never starts.
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(
            createTransportWithLatestVersionsRequest, currentUser.getOrganizationId(), currentUser.getName(), currentUser.getTechnicalId()
        );

        // The creation API returns one request id for the whole list of prepared requests, and
        // that id is what the client uses to follow progress.
        String startTransportsRequestId = createTransportsProcessApi.createTransports(
            createTransportRequests,
            currentUser.getOrganizationId(),
            currentUser.getName(),
            currentUser.getTechnicalId()
        );

        return ResponseDto.create().data(startTransportsRequestId).message("Creation of transport was successfully started");
    }

    @GetMapping(path = "/{id}", produces = "application/json")
    public ResponseDto getTransportById(@PathVariable(value = "id") String id) {
        // Has no @Secured annotation, so any authenticated role may read a transport of its own
        // organization; write rights are expressed through the userPermissions block instead.
        log.debug("GET /api/transport/{}", id);
        String organizationId = userServiceFacade.retrieveOrganizationId();
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);

        // createdBy is treated as an email for this lookup; when no user is found, the displayed
        // creator name is simply left unset.
        User user = userServiceFacade.getUserWithRolesByEmail(transport.getCreatedBy());
        if (user != null) {
            transport.setCreatedByDisplayedName(user.getName());
        }

        // importedBy is resolved as a technical id that may belong to a user or a client (the true
        // argument), and the displayed name is set only when a match exists.
        Optional<AuthorizedUser> authorizedUserOptional = userServiceFacade.getUserOrClientByTechnicalId(transport.getImportedBy(), true);
        authorizedUserOptional.ifPresent(authorizedUser -> transport.setImportedByDisplayedName(authorizedUser.getName()));

        // The third argument is passed as "true" alongside the property name; the property's value
        // is later read with Boolean.parseBoolean.
        Property property = propertyServiceFacade.getByOrganizationIdAndName(organizationId, "transportCreatorCanApproveOwnTransports", "true");
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");

        boolean adminOrDevopsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");

        // This answers whether the caller may act on this transport's landscape, independent of
        // role, and it is combined with the role flags inside UserPermissions.
        boolean userCanWorkWithTransport = landscapeAccessValidator.checkIfUserCanWorkWithTransport(transport.getId());

        // The permissions combine the two role flags, landscape access and the landscape's
        // replication setting, so transport.getLandscape() must be non-null for this call to work.
        UserPermissions userPermissions = UserPermissions.initForTransport(
            adminOrDevopsOperatorOrDevopsManager,
            adminOrDevopsConfigurator,
            userCanWorkWithTransport,
            transport.getLandscape().isEnableReplication()
        );
        // Boolean.parseBoolean is case-insensitive and yields false for null or any value other
        // than "true", so for example "TRUE" gives true while "yes" gives false.
        return ResponseDto.create()
            .data(transport)
            .userPermissions(userPermissions)
            .customProperty("currentUserEmail", userServiceFacade.retrieveCurrentUserEmail())
            .customProperty("transportCreatorCanApproveOwnTransports", Boolean.parseBoolean(property.getValue()));
    }

    @PostMapping(path = "/{id}/validate-transport", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto validateTransport(@PathVariable(value = "id") String id) {
        log.debug("POST /api/transport/{}/validate-transport", id);

        // The access check runs before validation so that validation results are produced only for
        // transports the caller may work with.
        landscapeAccessValidator.validateByTransportId(VALIDATE_TRANSPORT, id);

        // Validation is triggered synchronously, and the constant false is passed as the third
        // argument, so the response arrives after the validation service returns.
        transportValidationService.validateTransport(id, userServiceFacade.retrieveOrganizationId(), false);
        return ResponseDto.create().message("Transport was validated");
    }


    @PostMapping(path = "/{transportId}/import", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto importTransport(
        @PathVariable String transportId,
        @RequestParam(required = false) boolean doNotActivateChangelist
    ) {
        // doNotActivateChangelist is a primitive boolean with required=false, so Spring binds a
        // missing parameter as false and changelists are then activated by default.
        log.debug("POST /api/transport/{}/import?doNotActivateChangelists={}", transportId, doNotActivateChangelist);
        landscapeAccessValidator.validateByTransportId(IMPORT_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // The final false passed to ImportRequest.create is the same constant used by every
        // process start in this controller.
        StartSingleTransportProcessResult startImportResult = startTransportProcessApi.importTransport(
            ImportRequest.create(
                transportId,
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );

        // The returned id is the process id registered by the start API, not a transport id.
        return ResponseDto
                .create()
                .data(startImportResult.getRegisteredTransportProcessId())
                .message("Import process has been successfully started");
    }

    @PostMapping(path = "/{transportId}/rollback", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto rollbackTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/rollback", transportId);
        landscapeAccessValidator.validateByTransportId(ROLLBACK_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // A rollback targets a single transport and, like import, returns the registered process
        // id.
        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(RollbackRequest.create(
                transportId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        return ResponseDto
                .create()
                .data(startRollbackResult.getRegisteredTransportProcessId())
                .message("Rollback process has been successfully started");
    }


    @PostMapping(path = "/{transportId}/complete", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto completeTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/complete", transportId);
        landscapeAccessValidator.validateByTransportId(COMPLETE_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        // Completion of one transport reuses the multi-transport API by wrapping the id in a
        // singleton list.
        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeTransports(CompleteTransportRequest.create(
                Collections.singletonList(transportId),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false)
        );

        // get(0) assumes the start API registered at least one process for the single id; an empty
        // id list would raise IndexOutOfBoundsException here.
        return ResponseDto
                .create()
                .data(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0))
                .message("Transport completion process has been successfully started");
    }


    @PostMapping(path = "/complete-transports-in-batch", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto completeBatchImport(@RequestParam String batchId) {
        log.debug("POST /api/transport/complete-transports-in-batch?batchId={}", batchId);
        // Access is validated against the batch as a whole, so the validator resolves the batch's
        // transports rather than receiving individual ids.
        landscapeAccessValidator.validateByTransportBatchId(COMPLETE_BATCH_IMPORT, batchId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeBatchImport(CompleteBatchImportRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Returns every registered process id, one for each transport that completion was started
        // for in the batch.
        return ResponseDto
                .create()
                .data(startTransportCompletionResults.getRegisteredTransportProcessIds())
                .message("Transport completion process has been successfully started");
    }


    @PostMapping(path = "/import-transports-in-batch", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto importTransportsInBatch(
        @RequestParam(required = false) boolean doNotActivateChangelist,
        @RequestBody List<String> transportIds
    ) {
        // The log text says start-transports-in-batch, while the mapped path is
        // import-transports-in-batch.
        log.debug("POST /api/transport/start-transports-in-batch?doNotActivateChangelists={}. Body: {}", doNotActivateChangelist, transportIds);
        // All ids in the body are checked together before any import starts, so a failing check
        // prevents the whole batch.
        landscapeAccessValidator.validateByTransportIds(IMPORT_TRANSPORTS_IN_BATCH, transportIds);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        StartMultipleTransportProcessesResult startBatchImportResult = startTransportProcessApi.importTransportsInBatch(BatchImportRequest.create(
                transportIds,
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // Unlike the other batch endpoints, the whole result object is returned here rather than
        // just the list of process ids.
        return ResponseDto.create().data(startBatchImportResult).message("Transport processes were started");
    }

    @PostMapping(path = "/rollback-transports-in-batch", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto rollbackTransportsInBatch(@RequestParam String batchId) {
        log.debug("POST /api/transport/rollback-transports-in-batch?batchId={}", batchId);
        // Batch rollback is addressed by batch id, the same way as batch completion, and not by a
        // list of transport ids.
        landscapeAccessValidator.validateByTransportBatchId(ROLLBACK_TRANSPORTS_IN_BATCH, batchId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        StartMultipleTransportProcessesResult startBatchRollbackResult = startTransportProcessApi.rollbackTransportsInBatch(BatchRollbackRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
        ));

        // No success message is attached; only the start result is returned as the data.
        return ResponseDto.create().data(startBatchRollbackResult);
    }

    @PostMapping(path = "/skip-import", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto skipImport(@RequestBody SkipImportRequest skipImportRequest) {
        log.debug("POST /api/transport/skip-import. Body: {}", skipImportRequest);

        // The transport id comes from the request body, and access is checked against it before
        // the skip is recorded.
        landscapeAccessValidator.validateByTransportId(SKIP_IMPORT, skipImportRequest.getTransportId());

        // The name and the technical id of the user are both passed, so the service can record who
        // skipped the import.
        transportService.skipImport(skipImportRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName(),
            userServiceFacade.retrieveCurrentUserTechnicalId());

        return ResponseDto.create().message("Import was successfully skipped");
    }

    @GetMapping(path = "/start-transport/result/{requestId}", produces = "application/json")
    public ResponseDto getTransportTrackedObjectsResult(@PathVariable(value = "requestId") String requestId) {
        log.debug("GET /api/transport/start-transport/result/{}", requestId);

        // A missing process is mapped to null so that the missing case and the other-organization
        // case below fall into the same branch.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId).orElse(null);

        // The organization check means a process id from another organization yields the same
        // "can't find" error as an unknown id, so a caller cannot tell the two apart.
        if (transportProcess != null && userServiceFacade.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            // Elapsed time is computed at poll time in milliseconds, for example a start time of
            // 1000000 and a current time of 1005250 give 5250.
            transportProcess.setTimePassed(new Date().getTime() - transportProcess.getStartTime().getTime());
            return ResponseDto.create().data(transportProcess);
        } else {
            // The message suggests a restart as a possible cause because processes are looked up
            // only in the runtime held by transportProcessManager.
            throw new ApplicationException(String.format(
                "Can't find TransportProcess with requestId %s. It's unexpected error. " +
                    "Probably UI uses out-dated requestId. " +
                    "One of the possible reasons is that the application was restarted while UI was trying to request runtime information about the transport.",
                requestId));
        }
    }

    @GetMapping(path = "/create-transport/result/{requestId}", produces = "application/json")
    public ResponseDto getTransportCreationResult(@PathVariable(value = "requestId") String requestId) {
        log.debug("GET /api/transport/create-transport/result/{}", requestId);

        // Creation results are read from a Hazelcast map keyed by request id, so a lookup with an
        // unknown key returns null.
        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);

        // As with process results, a result belonging to another organization is reported exactly
        // like a missing one.
        if (createTransportResult != null && userServiceFacade.retrieveOrganizationId().equals(createTransportResult.getOrganizationId())) {
            // timePassed is the current time minus the result's start time, set on the object just
            // read before it is returned.
            createTransportResult.setTimePassed(new Date().getTime() - createTransportResult.getStartTime().getTime());
            return ResponseDto.create().data(createTransportResult);
        } else {
            throw new ApplicationException(String.format("Cannot find CreateTransportResult with requestId = %s", requestId));
        }
    }

    @GetMapping(path = "/transport-configuration-by-transport-item-id/{transportItemId}", produces = "application/json")
    public ResponseDto getTransportConfigurationByTransportItemId(@PathVariable("transportItemId") String transportItemId) {
        log.debug("GET /api/transport/transport-configuration-by-transport-item-id/{}", transportItemId);

        // Both true flags are fixed for this read path; the service may merge the stored
        // configuration with a related one when it needs to.
        GetStoredTransportConfigurationResponse getStoredTransportConfigurationResponse =
            transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
                transportItemId,
                userServiceFacade.retrieveOrganizationId(),
                true,
                true
            );

        // Editing is offered only when the caller both has access to the configuration's landscape
        // and holds ROLE_IRTAdmin or ROLE_IRTDevOpsConfigurator; either condition alone is not
        // enough.
        boolean userCanManageTransportConfiguration = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(
            getStoredTransportConfigurationResponse.getLandscape().getId()
        ) && (
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
        );

        return ResponseDto
            .create()
            .data(getStoredTransportConfigurationResponse)
            .editable(userCanManageTransportConfiguration);
    }

    @GetMapping(path = "/transport-configuration/{landscapeId}/{trackedObjectId}/{objectType}", produces = "application/json")
    public ResponseDto getCurrentTransportConfiguration(
        @PathVariable("landscapeId") String landscapeId,
        @PathVariable("trackedObjectId") String trackedObjectId,
        @PathVariable("objectType") TrackedObjectType trackedObjectType
    ) {
        // objectType is bound straight to the TrackedObjectType enum, so a path value that matches
        // no constant fails conversion before this method runs.
        log.debug("GET /api/transport/transport-configuration/{}/{}/{}", landscapeId, trackedObjectId, trackedObjectType);
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // The request asks for passwords to be replaced with a stub and for related-object and
        // current-target information, while validation-error checks and links stay off on this
        // read path.
        CurrentTransportConfiguration currentTransportConfiguration =
            transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
                GetCurrentTransportConfigurationRequest.builder()
                    .organizationId(organizationId)
                    .landscapeId(landscapeId)
                    .trackedObjectId(trackedObjectId)
                    .trackedObjectType(trackedObjectType)
                    .replacePasswordsWithStub(true)
                    .checkValidationErrors(false)
                    .addLinksToValidationErrors(false)
                    .initRelatedObjectInfo(true)
                    .initCurrentTargetObjectsValueInfo(true)
                    .build()
            );

        // Same editable rule as the item-based lookup, except that the landscape id comes straight
        // from the path.
        boolean userCanManageTransportConfiguration = landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscapeId) && (
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
        );

        return ResponseDto
            .create()
            .data(currentTransportConfiguration)
            .editable(userCanManageTransportConfiguration);
    }

    @GetMapping(path = "/transport-configuration/changes-overview", produces = "application/json")
    public ResponseDto getSourceObjectChangesOverview(
        @RequestParam("landscapeId") String landscapeId,
        @RequestParam("sourceTrackedObjectId") String sourceTrackedObjectId,
        @RequestParam(value = "sourceTransportItemId", required = false) String sourceTransportItemId,
        @RequestParam(value = "compareWithTargetIfPossible", required = false) boolean compareWithTargetIfPossible
    ) {
        log.debug(
            "GET /api/transport/transport-configuration/changes-overview?" +
                "landscapeId={}&sourceTrackedObjectId={}&sourceTransportItemId={}&compareWithTargetIfPossible={}",
            landscapeId, sourceTrackedObjectId, sourceTransportItemId, compareWithTargetIfPossible
        );
        // The organization id is resolved here and passed together with the request parameters to
        // the overview service.
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // sourceTransportItemId may be null because it is optional, and
        // compareWithTargetIfPossible is bound as false when absent; the trailing false is a
        // constant.
        return ResponseDto.create().data(
            objectChangesOverviewService.prepareObjectChangesOverview(
                landscapeId,
                sourceTrackedObjectId,
                sourceTransportItemId,
                organizationId,
                compareWithTargetIfPossible,
                false
            )
        );
    }

    @GetMapping(path = "/{transportTechnicalId}/changes-overview", produces = "application/json")
    public ResponseDto getTransportObjectsChangesOverview(
            @PathVariable("transportTechnicalId") String transportTechnicalId
    ) {
        log.debug("GET /api/transport/{}/changes-overview", transportTechnicalId);
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // Builds the overview for every object in the transport identified by its technical id,
        // scoped to the caller's organization.
        return ResponseDto.create().data(
                objectChangesOverviewService.prepareTransportObjectsChangesOverview(
                        transportTechnicalId, organizationId, false
                )
        );
    }

    @GetMapping(path = "/{transportTechnicalId}/transport-configuration-parameters-report", produces = "application/octet-stream")
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildTransportConfigurationParametersReport(
        @PathVariable String transportTechnicalId,
        HttpServletResponse httpServletResponse
    ) {
        log.debug("GET /api/transport/{}/transport-configuration-parameters-report", transportTechnicalId);
        // The header is set on the servlet response before the byte array is returned, so the
        // browser saves the CSV under a name derived from the id, for example T1 becomes
        // T1_configuration-parameters-report.csv.
        String headerKey = "Content-Disposition";
        String headerValue = String.format("attachment; filename=\"%s_configuration-parameters-report.csv\"", transportTechnicalId);
        httpServletResponse.setHeader(headerKey, headerValue);

        // The returned byte array is written by Spring as the octet-stream body.
        return transportConfigurationPropertiesReportExportService.exportToCsv(
                transportTechnicalId, userServiceFacade.retrieveOrganizationId()
        );
    }

    @PutMapping(path = "/transport-configuration/{landscapeId}/{trackedObjectId}", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveTransportConfiguration(
        @PathVariable("landscapeId") String landscapeId,
        @PathVariable("trackedObjectId") String trackedObjectId,
        @RequestBody SaveTransportConfigurationRequest saveTransportConfigurationRequest
    ) {
        log.debug(
            "PUT /api/transport/transport-configuration/{}/{}. Request body: {}",
            landscapeId, trackedObjectId, saveTransportConfigurationRequest
        );

        // Landscape access is checked before the landscape is even loaded, so an unauthorized
        // caller gets no platform-specific error.
        landscapeAccessValidator.validateByLandscapeId(SAVE_TRANSPORT_CONFIGURATION, landscapeId);

        String organizationId = userServiceFacade.retrieveOrganizationId();
        String currentUserName = userServiceFacade.retrieveCurrentUserName();
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);

        // Only CPI, PRO and API_MANAGEMENT landscapes can be saved; any other platform, including
        // a null platform, reaches the exception below.
        if (!Platform.CPI.equals(landscape.getPlatform())
            && !Platform.PRO.equals(landscape.getPlatform())
            && !Platform.API_MANAGEMENT.equals(landscape.getPlatform())
        ) {
            throw new ApplicationException(
                String.format(
                    "It is possible to get current Transport Configuration only for PRO, CPI and API Management systems. It is not implemented for %s",
                    landscape.getPlatform()
                )
            );
        }

        // The locator picks the platform-specific save logic; the request supplies the
        // configuration data and the landscape item ids to update, and the two true flags are
        // fixed on this path.
        transportConfigurationServiceLocator.saveTransportConfiguration(
            landscapeId,
            trackedObjectId,
            saveTransportConfigurationRequest.getTransportConfigurationData(),
            saveTransportConfigurationRequest.getLandscapeItemIdsToUpdate(),
            true,
            true,
            organizationId,
            currentUserName
        );

        return ResponseDto.create().message("Transport Configuration was successfully saved");
    }

    @PutMapping(path = "/transport-configuration/{landscapeId}", produces = "application/json", consumes = "multipart/form-data")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto batchUpdateTransportConfigurations(
        @PathVariable("landscapeId") String landscapeId,
        @RequestParam(name = "previewMode") boolean previewMode,
        @RequestPart("transportConfigurationParametersReport") MultipartFile transportConfigurationParametersReportFile
    ) throws IOException {
        // Logged at info level at both start and end, unlike the other handlers, so the duration
        // of a batch update can be read from the logs.
        log.info("PUT /api/transport/transport-configuration/{}", landscapeId);

        landscapeAccessValidator.validateByLandscapeId(BATCH_UPDATE_TRANSPORT_CONFIGURATIONS, landscapeId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // getBytes reads the whole uploaded CSV into memory before parsing; previewMode is a
        // required parameter and is passed through so the service can tell a preview from a real
        // update.
        BatchTransportConfigurationUpdateResult batchTransportConfigurationUpdateResult =
                batchUpdateTransportConfigurationsService.updateTransportConfigurations(
                        BatchTransportConfigurationUpdateRequest.createFromParametersCsvReport(
                                transportConfigurationParametersReportFile.getBytes(),
                                landscapeId,
                                currentUser.getOrganizationId(),
                                currentUser.getTechnicalId(),
                                previewMode
                        )
                );

        log.info("PUT /api/transport/transport-configuration/{} is completed", landscapeId);
        return ResponseDto.create().data(batchTransportConfigurationUpdateResult);
    }

    @DeleteMapping(produces = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteTransports(@RequestBody List<String> transportIds) {
        log.debug("DELETE /api/transport. Request body: {}", transportIds);

        // All ids are access-checked together before any deletion, so one unauthorized id stops
        // the whole request.
        landscapeAccessValidator.validateByTransportIds(DELETE_TRANSPORT, transportIds);

        // Deletion is restricted by @Secured to ROLE_IRTAdmin and ROLE_IRTDevOpsManager, a
        // narrower role set than import or rollback.
        transportDeletionService.deleteTransports(transportIds, userServiceFacade.retrieveOrganizationId());

        return ResponseDto.create().message("Chosen transports were successfully deleted");
    }

    @PutMapping(path = "/transport-item/{transportItemId}/check-security-content", produces = "application/json", consumes = "application/json")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto checkSecurityContent(@PathVariable("transportItemId") String transportItemId) {
        log.debug("PUT /api/transport/transport-item/{}/check-security-content", transportItemId);

        // The access check is resolved from the transport item id, which is the only identifier
        // this endpoint receives.
        landscapeAccessValidator.validateByTransportItemId(CHECK_SECURITY_CONTENT, transportItemId);

        transportService.checkSecurityContent(transportItemId, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Security content validation is processed");
    }

    @GetMapping(path = "/transport-item/{transportItemId}/compare-versions", produces = "application/json")
    public ResponseDto compareVersions(
        @PathVariable("transportItemId") String transportItemId,
        @RequestParam(name = "mode", required = false, defaultValue = "PAYLOAD_DIFF") ComparisonMode comparisonMode
    ) {
        log.debug("POST /api/transport/transport-item/{}/compare-versions?mode={}", transportItemId, comparisonMode);
        // The start time is captured only to log the total comparison duration once the comparison
        // finishes.
        long startTime = System.currentTimeMillis();

        // When mode is omitted it defaults to PAYLOAD_DIFF; the element-name set is null because
        // only the BPMN viewer comparison uses it.
        Object diffReport = transportItemComparisonService.compareObjects(
            new CompareObjectsRequest(transportItemId, comparisonMode, null),
            userServiceFacade.retrieveOrganizationId()
        );

        log.debug(
            "Comparison for POST /api/transport/transport-item/{}/compare-versions?mode={} completed and took {} ms in total",
            transportItemId, comparisonMode, (System.currentTimeMillis() - startTime)
        );

        return ResponseDto.create().data(diffReport);
    }

    @PostMapping(path = "/transport-item/{transportItemId}/compare-simplified-iflows-parts", consumes = "application/json", produces = "application/json")
    public ResponseDto compareSimplifiedIFlowsParts(
            @PathVariable("transportItemId") String transportItemId,
            @RequestBody Set<String> elementNames
    ) {
        log.debug("GET /transport-item/{}/compare-simplified-iflows-parts. Request body: {}", transportItemId, elementNames);

        // The requested BPMN element names restrict the comparison, and the mode is fixed to
        // BPMN_VIEWER_DIFF whatever the client sends.
        Object comparisonResult = transportItemComparisonService.compareObjects(
                new CompareObjectsRequest(transportItemId, ComparisonMode.BPMN_VIEWER_DIFF, elementNames),
                userServiceFacade.retrieveOrganizationId()
        );

        return ResponseDto.create().data(comparisonResult);
    }

    @GetMapping(path = "/transport-item/{transportItemId}/iflow-bpmn-payloads", produces = "application/octet-stream")
    public void getIflowBpmnPayloads(
            @PathVariable("transportItemId") String transportItemId,
            @RequestParam("new-version") boolean newVersion,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        log.debug("GET /api/transport/transport-item/{}/iflow-bpmn-payloads?new-version={}", transportItemId, newVersion);
        // newVersion chooses which side of the item's change the iFlow BPMN payload is taken from.
        byte[] payload = cpiTransportService.getIFlowBpmnPayload(
            transportItemId,
            newVersion,
            userServiceFacade.retrieveOrganizationId()
        );

        // The download is always offered under the fixed name iflow.txt as UTF-8 text, regardless
        // of the item.
        String contentDisposition = String.format("attachment; filename=\"%s\"", "iflow.txt");
        String contentType = "text/plain;charset=UTF-8";

        httpServletResponse.addHeader("Content-Type", contentType);
        httpServletResponse.addHeader("Content-Disposition", contentDisposition);

        // The method returns void and writes the bytes to the servlet output stream itself, so the
        // headers must be added before this write starts the response.
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    @GetMapping(value = "/transport-items/{transportItemId}/reports/message-mappings-diff-report", produces = "application/octet-stream")
    @ResponseStatus(value = HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReportByiFlows(
            @PathVariable("transportItemId") String transportItemId,
            HttpServletResponse httpServletResponse
    ) throws IOException {
        // The unchecked cast relies on compareObjects returning a MutablePair of file name and
        // stream for MESSAGE_MAPPING_DIFF; any other type would throw ClassCastException here.
        MutablePair<String, ByteArrayOutputStream> diffReport = (MutablePair<String, ByteArrayOutputStream>) transportItemComparisonService
                .compareObjects(
                        new CompareObjectsRequest(transportItemId, ComparisonMode.MESSAGE_MAPPING_DIFF),
                        userServiceFacade.retrieveOrganizationId()
                );

        // The header uses the pair's left value as the download file name, and the finally block
        // closes the stream after its bytes have been copied.
        try {
            String headerKey = "Content-Disposition";
            String headerValue = String.format("attachment; filename=\"%s\"", diffReport.getLeft());
            httpServletResponse.setHeader(headerKey, headerValue);

            return diffReport.getRight().toByteArray();
        } finally {
            // Closing a ByteArrayOutputStream has no effect on the array already copied by
            // toByteArray, so the returned bytes stay valid.
            diffReport.getRight().close();
        }
    }

    @PostMapping(value = "/transport-configuration/parse-condition", produces = "application/json")
    @ResponseStatus(value = HttpStatus.OK)
    public ResponseDto parseCondition(@RequestBody Condition condition) {
        log.debug("POST /api/transport/transport-configuration/parse-condition. Request body: {}", condition);

        // A static parser turns the posted condition into its string form; no landscape access or
        // role check is made, because nothing is stored.
        String parsedCondition = ProIcoParser.parseCondition(condition);

        return ResponseDto.create().data(parsedCondition);
    }
}
