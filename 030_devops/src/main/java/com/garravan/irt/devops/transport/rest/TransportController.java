/*
 * Exposes the transport features of the DevOps module as JSON and file-download endpoints under
 * /api. These cover listing and filtering transports, creating them, changing their status,
 * running import, rollback and completion processes singly or in batches, reading and saving
 * transport configurations, comparing object versions, exporting reports and switching scheduled
 * import on or off. Handlers that read data first resolve the caller's organization id from
 * UserServiceFacade and pass it to each service call, so every lookup is scoped to that
 * organization. Most handlers that change data are limited by @Secured role lists, and most of
 * them call LandscapeAccessValidator before delegating, so a refused caller reaches no service.
 * Process-starting handlers return only a request or process id, and the client then polls the
 * result endpoints that read TransportProcessManager or the Hazelcast map
 * "createTransportResultMap".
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
import com.garravan.irt.devops.transport.scheduledimport.ScheduledImportService;
import com.garravan.irt.devops.transport.scheduledimport.dto.ScheduledImportEnableResponse;
import com.garravan.irt.devops.transport.scheduledimport.exception.ScheduledImportException;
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
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

import static com.garravan.irt.devops.landscape.LandscapeAccessValidator.Operation.*;

/**
 * Holds no mutable state of its own: every field is final and set once by the constructor, so one
 * instance can serve concurrent requests as long as the injected services allow it.
 */
@RestController
@RequestMapping("/api")
public class TransportController {

    private static final Logger log = LoggerFactory.getLogger(TransportController.class);

    private final TransportSearchService transportSearchService;
    private final TransportService transportService;
    /**
     * Used only by saveTransportConfiguration, which hands the save to this locator once the
     * landscape platform has passed the check there.
     */
    private final TransportConfigurationServiceLocator transportConfigurationServiceLocator;
    private final TransportDeletionService transportDeletionService;
    private final TransportValidationService transportValidationService;
    private final TransportStatusTransitionService transportStatusTransitionService;
    private final TicketStatusTransitionService ticketStatusTransitionService;
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeAccessValidator landscapeAccessValidator;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    /**
     * Used only to fetch the raw iFlow BPMN payload that getIflowBpmnPayloads streams to the
     * client.
     */
    private final CpiTransportService cpiTransportService;
    private final UserServiceFacade userServiceFacade;
    private final PropertyServiceFacade propertyServiceFacade;
    private final CreateTransportsProcessApi createTransportsProcessApi;
    private final ObjectChangesOverviewService objectChangesOverviewService;
    private final TransportItemComparisonService transportItemComparisonService;
    private final StartTransportProcessApi startTransportProcessApi;
    private final TransportConfigurationPropertiesReportExportService transportConfigurationPropertiesReportExportService;
    private final BatchUpdateTransportConfigurationsService batchUpdateTransportConfigurationsService;
    /**
     * Serves two read paths: the list of process ids still in runtime for an organization, and the
     * lookup of one process by request id in getTransportTrackedObjectsResult.
     */
    private final TransportProcessManager transportProcessManager;
    /**
     * Camel producer used by the two deprecated endpoints, createTransport and
     * syncCtsTransportEntries, to hand work to "direct:" routes together with a header map
     * describing the caller.
     */
    private final ProducerTemplate producerTemplate;
    /**
     * Read only in getTransportCreationResult, where it supplies the distributed map
     * "createTransportResultMap" keyed by request id.
     */
    private final HazelcastInstance hazelcastInstance;
    /**
     * Handles both enabling and disabling scheduled import, each time after every requested
     * transport id has passed the landscape access check.
     */
    private final ScheduledImportService scheduledImportService;

    /**
     * Single public constructor, so Spring uses it for injection. Each argument is assigned to the
     * field of the same name, so the parameter order does not have to match the field order
     * (propertyServiceFacade and createTransportsProcessApi, for example, appear in different
     * orders).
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
        HazelcastInstance hazelcastInstance,
        ScheduledImportService scheduledImportService) {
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
        this.scheduledImportService = scheduledImportService;
    }

    @GetMapping(path = "/transports",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllTransports() {
        log.debug("GET /api/transports");

        List<Transport> transports = transportService.getTransports(userServiceFacade.retrieveOrganizationId());

        // Two derived flags. adminOrDevOpsOperator is true for ROLE_IRTAdmin,
        // ROLE_IRTDevOpsOperator or ROLE_IRTDevOpsManager; adminOrDevOpsConfigurator is true for
        // ROLE_IRTAdmin or ROLE_IRTDevOpsConfigurator. A user holding only ROLE_IRTDevOpsManager
        // gets true and false; a pure configurator gets false and true.
        return ResponseDto.create()
            .data(transports)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Same response shape and role flags as getAllTransports, but the search service applies the
     * criteria from the request body and returns its own response object rather than a plain list.
     */
    @PostMapping(path = "/transports/filter",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllTransportsByFilter(@RequestBody TransportFilterRequest transportFilterRequest) {
        log.debug("POST /api/transports/filter");

        // Always passed as false from this endpoint; how batch mode changes the search is decided
        // inside TransportSearchService.
        boolean batchMode = false;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        GetTransportsByFilterResponse getTransportsByFilterResponse = transportSearchService.retrieveTransportsByFilter(
                transportFilterRequest,
                organizationId,
                batchMode
        );

        return ResponseDto.create()
            .data(getTransportsByFilterResponse)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Lists transports waiting for an approval by the current user. The user is identified by
     * e-mail here, while the next-actions endpoint below uses the technical id.
     */
    @GetMapping(path = "/transports/filter/current-user-approvals",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatRequireApprovalFromCurrentUser() {
        log.debug("GET /api/transports/filter/current-user-approvals");

        List<Transport> transports = transportService.getTransportsThatRequireApprovalFromCurrentUser(
            userServiceFacade.retrieveOrganizationId(), userServiceFacade.retrieveCurrentUserEmail()
        );
        return ResponseDto.create()
            .data(transports)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Lists transports whose next action is open to the current user, keyed by organization id and
     * technical id.
     */
    @GetMapping(path = "/transports/filter/current-user-actions",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getTransportsThatHaveNextActionAvailableForCurrentUser() {
        log.debug("GET /api/transports/filter/current-user-actions");

        // Fetches the user once so that organization id and technical id come from the same
        // AuthorizedUser object instead of two separate facade calls.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        List<Transport> transports = transportService.getTransportsThatHaveNextActionAvailableForCurrentUser(
            currentUser.getOrganizationId(), currentUser.getTechnicalId()
        );
        return ResponseDto.create()
            .data(transports)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));
    }

    /**
     * Returns the ids of transport processes of the caller's organization that
     * TransportProcessManager still holds in runtime; a process id from this list is the kind of
     * key getTransportTrackedObjectsResult looks up.
     */
    @GetMapping(path = "/transport/results/available",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIdsOfAvailableTransportProcessResultsInRuntime() {
        log.debug("GET /api/transport/results/available");

        return ResponseDto.create().data(
            transportProcessManager.getIdsOfTransportProcessesInRuntime(userServiceFacade.retrieveOrganizationId())
        );
    }

    @PostMapping(path = "/transport",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    @Deprecated
    public ResponseDto createTransport(@RequestBody CreateTransportRequest createTransportRequest) {
        log.debug("POST /api/transport. Body: {}", createTransportRequest);
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // A fresh random UUID per call. The same string goes into the "requestId" header, into the
        // request body and into the response, and it is the key that getTransportCreationResult
        // reads from "createTransportResultMap".
        String requestId = UUID.randomUUID().toString();

        // Header map read by the Camel route: request id, organization, batch flag and the
        // caller's name and technical id.
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", currentUser.getOrganizationId());
        // This endpoint always creates outside batch mode.
        headers.put("batchMode", false);
        headers.put("currentUserName", currentUser.getName());
        // The header is named currentUserEmail, but the value put in it is the user's technical
        // id.
        headers.put("currentUserEmail", currentUser.getTechnicalId());

        createTransportRequest.setRequestId(requestId);
        // StringUtils.trim strips surrounding whitespace and leaves null as null, so an external
        // id of "  ABC-1 " is sent as "ABC-1" and a missing one stays missing.
        createTransportRequest.setExternalId(StringUtils.trim(createTransportRequest.getExternalId()));

        // ExchangePattern.InOnly means no reply body is expected from the route, so nothing from
        // the route goes back to the client; the response only carries the request id.
        producerTemplate.sendBodyAndHeaders("direct:createTransportEntryPoint", ExchangePattern.InOnly, createTransportRequest, headers);
        return ResponseDto.create()
            .data(requestId)
            .message("Transport creation was successfully started");
    }

    /**
     * Changes a transport's status after a landscape access check. The service reports failure as
     * a boolean instead of throwing, and this handler turns that boolean into an error response.
     */
    @PutMapping(path = "/transport/{id}/update-status",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateTransportStatus(
            @PathVariable("id") String id,
            @RequestBody UpdateTransportStatusRequest updateTransportStatusRequest) {
        log.debug("PUT /api/transport/{}/update-status. Body: {}", id, updateTransportStatusRequest);

        // Runs before the service call, so a caller without access to the transport's landscape is
        // rejected before any status change is attempted.
        landscapeAccessValidator.validateByTransportId(UPDATE_TRANSPORT_STATUS, id);

        // The trailing false is a fixed flag; the current user's organization, e-mail and name are
        // passed so the service can record who made the change.
        boolean updatedSuccessfully = transportStatusTransitionService.updateTransportStatus(
            id,
            updateTransportStatusRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserEmail(),
            userServiceFacade.retrieveCurrentUserName(),
            false
        );

        // A false result means validation errors blocked the change; the exception message points
        // the user to the transport page where those errors are shown.
        if (updatedSuccessfully) {
            return ResponseDto.create().message("Transport Status was successfully changed");
        } else {
            throw new ApplicationException("Transport Status was not updated because of the validation errors. You can see them on the Transport page");
        }
    }

    /**
     * Unlike most mutating endpoints here, ROLE_IRTDevOpsConfigurator is also accepted. The
     * landscape access check for MIGRATE_PASSWORDS still runs first.
     */
    @PostMapping(path = "/transport/{id}/migrate-passwords-if-possible",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager", "ROLE_IRTDevOpsConfigurator"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto migratePasswordsIfPossible(@PathVariable("id") String id) {
        log.debug("POST /api/transport/{}/migrate-passwords-if-possible", id);

        landscapeAccessValidator.validateByTransportId(MIGRATE_PASSWORDS, id);

        transportService.migratePasswordsIfPossible(id, userServiceFacade.retrieveOrganizationId(), userServiceFacade.retrieveCurrentUserName());
        return ResponseDto.create().message("Passwords were successfully migrated");
    }

    /**
     * Deprecated endpoint that starts "direct:syncCtsTransportEntriesEntryPoint" after the
     * landscape access check. The Camel message has a null body; everything the route needs
     * travels in headers.
     */
    @PostMapping(value = "/transport/{id}/sync-cts-entries",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    @Deprecated
    public ResponseDto syncCtsTransportEntries(@PathVariable("id") String transportId) {
        log.debug("POST /api/transport/{}/sync-cts-entries", transportId);

        landscapeAccessValidator.validateByTransportId(SYNC_CTS_TRANSPORT_ENTRIES, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        String requestId = UUID.randomUUID().toString();

        // Same caller headers as in createTransport, minus batchMode and plus transportId, which
        // is the only place the route receives the transport to synchronize.
        Map<String, Object> headers = new HashMap<>();
        headers.put("requestId", requestId);
        headers.put("organizationId", currentUser.getOrganizationId());
        headers.put("currentUserName", currentUser.getName());
        headers.put("currentUserEmail", currentUser.getTechnicalId());
        headers.put("transportId", transportId);

        producerTemplate.sendBodyAndHeaders("direct:syncCtsTransportEntriesEntryPoint", ExchangePattern.InOnly, null, headers);
        // Returns the generated request id; the message is fixed text and is sent whether or not
        // the route has finished its work.
        return ResponseDto.create()
            .data(requestId)
            .message("Transport entries were synchronized");
    }

    /**
     * Replaces a transport with one built from the latest object versions. Access is checked
     * against the transport id given in the request body.
     */
    @PostMapping(path = "/transport/create-with-latest-versions",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createTransportWithLatestVersions(@RequestBody CreateTransportWithLatestVersionsRequest createTransportWithLatestVersionsRequest) {
        log.debug("POST /api/transport/create-with-latest-versions. Request body: {}", createTransportWithLatestVersionsRequest);

        landscapeAccessValidator.validateByTransportId(CREATE_TRANSPORT_WITH_LATEST_VERSIONS, createTransportWithLatestVersionsRequest.getTransportId());

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // First step: the ticket service cancels the active transports and returns the creation
        // requests for their replacements. This must run before createTransports, because its
        // result is that call's only input.
        List<CreateTransportRequest> createTransportRequests = ticketStatusTransitionService.cancelActiveTransportsAndPrepareNewWithLatestVersionsForCreation(
            createTransportWithLatestVersionsRequest, currentUser.getOrganizationId(), currentUser.getName(), currentUser.getTechnicalId()
        );

        // Second step: starts creation of the prepared requests with the caller's identity; the id
        // returned here is what the client receives.
        String startTransportsRequestId = createTransportsProcessApi.createTransports(
            createTransportRequests, currentUser.getOrganizationId(), currentUser.getName(), currentUser.getTechnicalId()
        );

        return ResponseDto.create()
            .data(startTransportsRequestId)
            .message("Creation of transport was successfully started");
    }

    @GetMapping(path = "/transport/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportById(@PathVariable("id") String id) {
        log.debug("GET /api/transport/{}", id);

        boolean batchMode = true;
        String organizationId = userServiceFacade.retrieveOrganizationId();
        Transport transport = transportSearchService.getTransportByIdWithLinks(id, organizationId);
        // The creator is looked up by the stored createdBy value as an e-mail. If no user is
        // found, the display name is left unset and the client only has createdBy.
        User user = userServiceFacade.getUserWithRolesByEmail(transport.getCreatedBy());
        if (user != null) {
            transport.setCreatedByDisplayedName(user.getName());
        }
        // The importer may be a user or a client and is resolved by technical id; an empty
        // Optional simply leaves the imported-by display name unset.
        Optional<AuthorizedUser> authorizedUserOptional = userServiceFacade.getUserOrClientByTechnicalId(transport.getImportedBy(), true);
        authorizedUserOptional.ifPresent(authorizedUser -> transport.setImportedByDisplayedName(authorizedUser.getName()));
        // Reads the organization property "transportCreatorCanApproveOwnTransports", passing
        // "true" as the third argument; its value is sent to the client as the last custom
        // property below.
        Property property = propertyServiceFacade.getByOrganizationIdAndName(
            organizationId,
            "transportCreatorCanApproveOwnTransports",
            "true"
        );

        // Same role grouping as the list endpoints: admin, DevOps operator or DevOps manager.
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator") ||
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        boolean adminOrDevopsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");
        // Landscape-level access for this transport, checked by its id, separate from the role
        // checks above.
        boolean userCanWorkWithTransport = landscapeAccessValidator.checkIfUserCanWorkWithTransport(transport.getId());
        // Combines the two role flags, landscape access and the landscape's replication setting
        // into the permission object returned with the transport.
        UserPermissions userPermissions = UserPermissions.initForTransport(
            adminOrDevopsOperatorOrDevopsManager,
            adminOrDevopsConfigurator,
            userCanWorkWithTransport,
            transport.getLandscape().isEnableReplication()
        );

        return ResponseDto.create()
            .data(transport)
            .userPermissions(userPermissions)
            .customProperty("currentUserEmail", userServiceFacade.retrieveCurrentUserEmail())
            .customProperty("transportCreatorCanApproveOwnTransports", Boolean.parseBoolean(property.getValue()));
    }

    /**
     * Runs transport validation synchronously after the access check; the trailing false is a
     * fixed flag passed to the service.
     */
    @PostMapping(path = "/transport/{id}/validate-transport",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto validateTransport(@PathVariable("id") String id) {
        log.debug("POST /api/transport/{}/validate-transport", id);

        landscapeAccessValidator.validateByTransportId(VALIDATE_TRANSPORT, id);

        transportValidationService.validateTransport(id, userServiceFacade.retrieveOrganizationId(), false);
        return ResponseDto.create().message("Transport was validated");
    }

    /**
     * Starts an import process for one transport. doNotActivateChangelist is a primitive boolean
     * with required=false, so Spring supplies false when the query parameter is absent.
     */
    @PostMapping(path = "/transport/{transportId}/import",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTransport(
            @PathVariable String transportId,
            @RequestParam(required = false) boolean doNotActivateChangelist) {
        log.debug("POST /api/transport/{}/import?doNotActivateChangelists={}", transportId, doNotActivateChangelist);

        // Checked before the process is started, so a refused caller never creates a process.
        landscapeAccessValidator.validateByTransportId(IMPORT_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        // The final false in ImportRequest.create is a fixed flag; the caller's name, technical id
        // and organization go with the request so the process records who started it.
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
        // Answers with the registered process id, not with the import outcome.
        return ResponseDto.create()
            .data(startImportResult.getRegisteredTransportProcessId())
            .message("Import process has been successfully started");
    }

    /**
     * Starts a rollback process for one transport after the access check, with the same request
     * shape as import minus the changelist flag.
     */
    @PostMapping(path = "/transport/{transportId}/rollback",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rollbackTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/rollback", transportId);

        landscapeAccessValidator.validateByTransportId(ROLLBACK_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartSingleTransportProcessResult startRollbackResult = startTransportProcessApi.rollbackTransport(
            RollbackRequest.create(
                transportId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        return ResponseDto.create()
            .data(startRollbackResult.getRegisteredTransportProcessId())
            .message("Rollback process has been successfully started");
    }

    /**
     * Completes a single transport through the multi-transport API by wrapping its id in a
     * one-element list.
     */
    @PostMapping(path = "/transport/{transportId}/complete",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto completeTransport(@PathVariable String transportId) {
        log.debug("POST /api/transport/{}/complete", transportId);

        landscapeAccessValidator.validateByTransportId(COMPLETE_TRANSPORT, transportId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeTransports(
            CompleteTransportRequest.create(
                Collections.singletonList(transportId),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // Reads the first registered process id only; if the returned list were empty, List.get(0)
        // would throw IndexOutOfBoundsException.
        return ResponseDto.create()
            .data(startTransportCompletionResults.getRegisteredTransportProcessIds().get(0))
            .message("Transport completion process has been successfully started");
    }

    /**
     * Completes all transports of a batch. Access is checked against the batch id rather than
     * individual transport ids, and all registered process ids are returned.
     */
    @PostMapping(path = "/transports/complete-in-batch",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto completeBatchImport(@RequestParam String batchId) {
        log.debug("POST /api/transports/complete-transports-in-batch?batchId={}", batchId);

        landscapeAccessValidator.validateByTransportBatchId(COMPLETE_BATCH_IMPORT, batchId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startTransportCompletionResults = startTransportProcessApi.completeBatchImport(
            CompleteBatchImportRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        return ResponseDto.create()
            .data(startTransportCompletionResults.getRegisteredTransportProcessIds())
            .message("Transport completion process has been successfully started");
    }

    /**
     * Imports the listed transports as a batch. All ids are checked together by
     * validateByTransportIds before the batch request is built.
     */
    @PostMapping(path = "/transports/import-in-batch",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto importTransportsInBatch(
            @RequestParam(required = false) boolean doNotActivateChangelist,
            @RequestBody List<String> transportIds) {
        log.debug("POST /api/transports/start-transports-in-batch?doNotActivateChangelists={}. Body: {}", doNotActivateChangelist, transportIds);

        landscapeAccessValidator.validateByTransportIds(IMPORT_TRANSPORTS_IN_BATCH, transportIds);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startBatchImportResult = startTransportProcessApi.importTransportsInBatch(
            BatchImportRequest.create(
                transportIds,
                doNotActivateChangelist,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        // Returns the whole start result object, not just process ids as the single-transport
        // endpoints do.
        return ResponseDto.create().data(startBatchImportResult).message("Transport processes were started");
    }

    /**
     * Rolls back a whole batch identified by batchId; the response carries the start result and,
     * unlike the other batch endpoints, no message.
     */
    @PostMapping(path = "/transports/rollback-in-batch",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto rollbackTransportsInBatch(@RequestParam String batchId) {
        log.debug("POST /api/transports/rollback-transports-in-batch?batchId={}", batchId);

        landscapeAccessValidator.validateByTransportBatchId(ROLLBACK_TRANSPORTS_IN_BATCH, batchId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();

        StartMultipleTransportProcessesResult startBatchRollbackResult = startTransportProcessApi.rollbackTransportsInBatch(
            BatchRollbackRequest.create(
                batchId,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false
            )
        );
        return ResponseDto.create().data(startBatchRollbackResult);
    }

    /**
     * Marks an import as skipped. The transport id used for the access check comes from the
     * request body, and the service receives the caller's name and technical id.
     */
    @PostMapping(path = "/transport/skip-import",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto skipImport(@RequestBody SkipImportRequest skipImportRequest) {
        log.debug("POST /api/transport/skip-import. Body: {}", skipImportRequest);

        landscapeAccessValidator.validateByTransportId(SKIP_IMPORT, skipImportRequest.getTransportId());

        transportService.skipImport(
            skipImportRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName(),
            userServiceFacade.retrieveCurrentUserTechnicalId()
        );

        return ResponseDto.create().message("Import was successfully skipped");
    }

    /**
     * Polled by the client for the runtime state of a transport process.
     */
    @GetMapping(path = "/transport/start-transport/result/{requestId}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportTrackedObjectsResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/start-transport/result/{}", requestId);

        // orElse(null) folds "not found" into the same null check as the organization mismatch
        // below.
        TransportProcess transportProcess = transportProcessManager.getTransportProcess(requestId).orElse(null);
        // A missing process and one owned by another organization produce the same error, so a
        // caller learns nothing about ids outside their own organization.
        if (transportProcess == null || !userServiceFacade.retrieveOrganizationId().equals(transportProcess.getOrganizationId())) {
            throw new ApplicationException(
                    String.format(
                            "Can't find TransportProcess with requestId %s. It's unexpected error. Probably UI uses out-dated requestId. One of the possible reasons is that the application was restarted while UI was trying to request runtime information about the transport.",
                            requestId
                    )
            );
        }

        // Elapsed time in milliseconds is recomputed on each poll: with a start time of 1,000 ms
        // and a current time of 6,250 ms, timePassed becomes 5,250.
        transportProcess.setTimePassed(new Date().getTime() - transportProcess.getStartTime().getTime());
        return ResponseDto.create().data(transportProcess);
    }

    /**
     * Polled with the request id from a creation call. It reads the Hazelcast map
     * "createTransportResultMap" and applies the same not-found or other-organization rule as the
     * process endpoint.
     */
    @GetMapping(path = "/transport/create-transport/result/{requestId}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportCreationResult(@PathVariable("requestId") String requestId) {
        log.debug("GET /api/transport/create-transport/result/{}", requestId);

        IMap<String, CreateTransportResult> createTransportResultMap = hazelcastInstance.getMap("createTransportResultMap");
        CreateTransportResult createTransportResult = createTransportResultMap.get(requestId);
        if (createTransportResult == null || !userServiceFacade.retrieveOrganizationId().equals(createTransportResult.getOrganizationId())) {
            throw new ApplicationException(String.format("Cannot find CreateTransportResult with requestId = %s", requestId));
        }
        // Same elapsed-time calculation as for transport processes, now minus start time in
        // milliseconds.
        createTransportResult.setTimePassed(new Date().getTime() - createTransportResult.getStartTime().getTime());
        return ResponseDto.create().data(createTransportResult);
    }

    /**
     * Returns the configuration stored for a transport item, merged with a related configuration
     * when the service decides it is needed; both true flags are fixed for this endpoint.
     */
    @GetMapping(path = "/transport/transport-configuration-by-transport-item-id/{transportItemId}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportConfigurationByTransportItemId(@PathVariable("transportItemId") String transportItemId) {
        log.debug("GET /api/transport/transport-configuration-by-transport-item-id/{}", transportItemId);

        GetStoredTransportConfigurationResponse getStoredTransportConfigurationResponse = transportConfigurationSimpleService.getStoredTransportConfigurationByTransportItemIdAndMergeItWithRelatedTransportConfigurationIfNeeds(
            transportItemId, userServiceFacade.retrieveOrganizationId(), true, true);

        // Editable needs both conditions: access to the configuration's landscape and an admin or
        // configurator role. A configurator without landscape access gets false, and so does a
        // DevOps operator with access.
        boolean userCanManageTransportConfiguration =
            landscapeAccessValidator.checkIfUserCanWorkWithLandscape(getStoredTransportConfigurationResponse.getLandscape().getId()) &&
            (AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));

        return ResponseDto.create()
            .data(getStoredTransportConfigurationResponse)
            .editable(userCanManageTransportConfiguration);
    }

    /**
     * Returns the live configuration of one tracked object in a landscape, with the object type
     * bound from the path as a TrackedObjectType enum value.
     */
    @GetMapping(path = "/transport/transport-configuration/{landscapeId}/{trackedObjectId}/{objectType}",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getCurrentTransportConfiguration(
            @PathVariable("landscapeId") String landscapeId,
            @PathVariable("trackedObjectId") String trackedObjectId,
            @PathVariable("objectType") TrackedObjectType trackedObjectType) {
        log.debug("GET /api/transport/transport-configuration/{}/{}/{}", landscapeId, trackedObjectId, trackedObjectType);
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // Passwords are replaced by a stub before the data leaves the server, validation errors
        // and their links are not computed, and related-object and current-target-value
        // information is filled in.
        CurrentTransportConfiguration currentTransportConfiguration = transportConfigurationSimpleService.getCurrentTransportConfigurationAndReplacePasswordsIfItNeeds(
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

        // Same editable rule as the transport-item variant, but checked against the landscape id
        // from the path.
        boolean userCanManageTransportConfiguration =
            landscapeAccessValidator.checkIfUserCanWorkWithLandscape(landscapeId) &&
            (AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));

        return ResponseDto.create()
            .data(currentTransportConfiguration)
            .editable(userCanManageTransportConfiguration);
    }

    /**
     * Builds a changes overview for one source object. sourceTransportItemId may be null,
     * compareWithTargetIfPossible becomes false when omitted, and the final false is fixed.
     */
    @GetMapping(path = "/transport/transport-configuration/changes-overview",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getSourceObjectChangesOverview(
            @RequestParam("landscapeId") String landscapeId,
            @RequestParam("sourceTrackedObjectId") String sourceTrackedObjectId,
            @RequestParam(value = "sourceTransportItemId", required = false) String sourceTransportItemId,
            @RequestParam(value = "compareWithTargetIfPossible", required = false) boolean compareWithTargetIfPossible) {
        log.debug(
                "GET /api/transport/transport-configuration/changes-overview?landscapeId={}&sourceTrackedObjectId={}&sourceTransportItemId={}&compareWithTargetIfPossible={}",
                landscapeId,
                sourceTrackedObjectId,
                sourceTransportItemId,
                compareWithTargetIfPossible
        );

        String organizationId = userServiceFacade.retrieveOrganizationId();

        return ResponseDto.create().data(
                objectChangesOverviewService.prepareObjectChangesOverview(
                        landscapeId, sourceTrackedObjectId, sourceTransportItemId, organizationId, compareWithTargetIfPossible, false
                )
        );
    }

    /**
     * Builds a changes overview for all objects of one transport, scoped to the caller's
     * organization; the trailing false is fixed.
     */
    @GetMapping(path = "/transport/{transportTechnicalId}/changes-overview",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getTransportObjectsChangesOverview(
            @PathVariable("transportTechnicalId") String transportTechnicalId) {
        log.debug("GET /api/transport/{}/changes-overview", transportTechnicalId);

        String organizationId = userServiceFacade.retrieveOrganizationId();

        return ResponseDto.create().data(
                objectChangesOverviewService.prepareTransportObjectsChangesOverview(
                        transportTechnicalId, organizationId, false
                )
        );
    }

    /**
     * Returns a CSV report of a transport's configuration parameters as raw bytes for download.
     */
    @GetMapping(
        path = "/transport/{transportTechnicalId}/transport-configuration-parameters-report",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE
    )
    @ResponseStatus(HttpStatus.OK)
    public byte[] buildTransportConfigurationParametersReport(
        @PathVariable String transportTechnicalId,
        HttpServletResponse httpServletResponse) {

        log.debug("GET /api/transport/{}/transport-configuration-parameters-report", transportTechnicalId);

        String headerKey = "Content-Disposition";
        // The download name is derived from the transport id: an id of "T42" gives
        // "T42_configuration-parameters-report.csv".
        String headerValue = String.format("attachment; filename=\"%s_configuration-parameters-report.csv\"", transportTechnicalId);
        // The header is set before the method returns, because once the body has been written the
        // response is committed and headers can no longer be added.
        httpServletResponse.setHeader(headerKey, headerValue);

        return transportConfigurationPropertiesReportExportService.exportToCsv(transportTechnicalId, userServiceFacade.retrieveOrganizationId());
    }

    /**
     * Saves the configuration of one tracked object after the landscape access check.
     */
    @PutMapping(
        path = "/transport/transport-configuration/{landscapeId}/{trackedObjectId}",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto saveTransportConfiguration(
            @PathVariable("landscapeId") String landscapeId,
            @PathVariable("trackedObjectId") String trackedObjectId,
            @RequestBody SaveTransportConfigurationRequest saveTransportConfigurationRequest) {
        log.debug("PUT /api/transport/transport-configuration/{}/{}. Request body: {}", landscapeId, trackedObjectId, saveTransportConfigurationRequest);

        landscapeAccessValidator.validateByLandscapeId(SAVE_TRANSPORT_CONFIGURATION, landscapeId);

        String organizationId = userServiceFacade.retrieveOrganizationId();
        String currentUserName = userServiceFacade.retrieveCurrentUserName();
        // Loaded only to check its platform; the lookup is scoped to the caller's organization.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationId(landscapeId, organizationId);

        // Only CPI, PRO and API_MANAGEMENT landscapes pass; any other platform stops the request
        // with an ApplicationException before anything is saved.
        if (!Platform.CPI.equals(landscape.getPlatform()) && !Platform.PRO.equals(landscape.getPlatform()) && !Platform.API_MANAGEMENT.equals(landscape.getPlatform())
        ) {
            throw new ApplicationException(
                String.format(
                    "It is possible to get current Transport Configuration only for PRO, CPI and API Management systems. It is not implemented for %s",
                    landscape.getPlatform()
                )
            );
        }

        // The locator receives the configuration data, the landscape item ids to update, two fixed
        // true flags and the caller's organization and name.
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

    /**
     * Applies a parameters CSV, in the shape of the report above, to many configurations of one
     * landscape. The file arrives as a multipart part, and previewMode is a required query
     * parameter.
     */
    @PutMapping(
        path = "/transport/transport-configuration/{landscapeId}",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.MULTIPART_FORM_DATA_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsConfigurator"})
    public ResponseDto batchUpdateTransportConfigurations(@PathVariable("landscapeId") String landscapeId,
                                                          @RequestParam(name = "previewMode") boolean previewMode,
                                                          @RequestPart("transportConfigurationParametersReport")
                                                          MultipartFile transportConfigurationParametersReportFile) throws IOException {
        log.info("PUT /api/transport/transport-configuration/{}", landscapeId);
        landscapeAccessValidator.validateByLandscapeId(BATCH_UPDATE_TRANSPORT_CONFIGURATIONS, landscapeId);

        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // The whole uploaded file is read into memory with getBytes and parsed into a batch
        // request; an IOException from reading the upload propagates to the caller.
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
        // Logged at info level together with the start line, so the pair brackets the duration of
        // the batch update in the log.
        log.info("PUT /api/transport/transport-configuration/{} is completed", landscapeId);
        return ResponseDto.create()
                .data(batchTransportConfigurationUpdateResult);
    }

    /**
     * Deletes the listed transports, given as a JSON array in the request body, and is limited to
     * admins and DevOps managers.
     */
    @DeleteMapping(path = "/transport",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteTransports(@RequestBody List<String> transportIds) {
        log.debug("DELETE /api/transport. Request body: {}", transportIds);

        // Every id is checked before deletion starts, so one refused id stops the deletion of all
        // ids in the request.
        landscapeAccessValidator.validateByTransportIds(DELETE_TRANSPORT, transportIds);

        transportDeletionService.deleteTransports(transportIds, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Chosen transports were successfully deleted");
    }

    /**
     * Triggers the security-content check for one transport item; access is checked against the
     * item id rather than a transport id.
     */
    @PutMapping(path = "/transport/transport-item/{transportItemId}/check-security-content",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto checkSecurityContent(@PathVariable("transportItemId") String transportItemId) {
        log.debug("PUT /api/transport/transport-item/{}/check-security-content", transportItemId);

        landscapeAccessValidator.validateByTransportItemId(CHECK_SECURITY_CONTENT, transportItemId);

        transportService.checkSecurityContent(transportItemId, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Security content validation is processed");
    }

    /**
     * Compares the versions of a transport item. mode defaults to PAYLOAD_DIFF when omitted; an
     * unknown value fails enum conversion before the method runs.
     */
    @GetMapping(value = "/transport/transport-item/{transportItemId}/compare-versions",
        produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto compareVersions(@PathVariable("transportItemId") String transportItemId,
                                       @RequestParam(name = "mode", required = false, defaultValue = "PAYLOAD_DIFF") ComparisonMode comparisonMode) {
        log.debug("POST /api/transport/transport-item/{}/compare-versions?mode={}", transportItemId, comparisonMode);
        // Start time for the total duration logged after the comparison.
        long startTime = System.currentTimeMillis();
        // No element names are passed (null) for this general comparison; only the BPMN viewer
        // comparison below supplies them.
        Object diffReport = transportItemComparisonService.compareObjects(
                new CompareObjectsRequest(
                        transportItemId,
                        comparisonMode,
                        null
                ),
                userServiceFacade.retrieveOrganizationId()
        );
        log.debug("Comparison for POST /api/transport/transport-item/{}/compare-versions?mode={} completed and took {} ms in total", transportItemId, comparisonMode, System.currentTimeMillis() - startTime);
        return ResponseDto.create()
                .data(diffReport);
    }

    /**
     * Compares only the named iFlow elements in BPMN viewer mode; the set from the body limits the
     * comparison to those elements.
     */
    @PostMapping(
        value = "/transport/transport-item/{transportItemId}/compare-simplified-iflows-parts",
        consumes = MediaType.APPLICATION_JSON_VALUE,
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto compareSimplifiedIFlowsParts(@PathVariable("transportItemId") String transportItemId,
                                                    @RequestBody Set<String> elementNames) {
        log.debug("GET /api/transport/transport-item/{}/compare-simplified-iflows-parts. Request body: {}", transportItemId, elementNames);
        Object comparisonResult = transportItemComparisonService.compareObjects(
                new CompareObjectsRequest(
                        transportItemId,
                        ComparisonMode.BPMN_VIEWER_DIFF,
                        elementNames
                ),
                userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create()
                .data(comparisonResult);
    }

    /**
     * Writes the raw iFlow BPMN payload of the old or new version, as chosen by new-version,
     * straight to the servlet output stream instead of returning a body.
     */
    @GetMapping(value = "/transport/transport-item/{transportItemId}/iflow-bpmn-payloads",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    public void getIflowBpmnPayloads(@PathVariable("transportItemId") String transportItemId,
                                     @RequestParam("new-version") boolean newVersion,
                                     HttpServletResponse httpServletResponse) throws IOException {
        log.debug("GET /api/transport/transport-item/{}/iflow-bpmn-payloads?new-version={}", transportItemId, newVersion);
        byte[] payload = cpiTransportService.getIFlowBpmnPayload(transportItemId, newVersion, userServiceFacade.retrieveOrganizationId());
        String contentDisposition = String.format("attachment; filename=\"%s\"", "iflow.txt");
        String contentType = "text/plain;charset=UTF-8";
        // Both headers are added before IOUtils.write, since writing the payload can commit the
        // response and later headers would be lost. The file is always named "iflow.txt".
        httpServletResponse.addHeader("Content-Type", contentType);
        httpServletResponse.addHeader("Content-Disposition", contentDisposition);
        IOUtils.write(payload, httpServletResponse.getOutputStream());
    }

    /**
     * Downloads the message-mapping diff report of a transport item, named by the file name the
     * comparison returns.
     */
    @GetMapping(value = "/transport/transport-items/{transportItemId}/reports/message-mappings-diff-report",
        produces = MediaType.APPLICATION_OCTET_STREAM_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public byte[] getMessageMappingsComparisonReportByiFlows(
            @PathVariable("transportItemId") String transportItemId,
            HttpServletResponse httpServletResponse) throws IOException {
        // for MESSAGE_MAPPING_DIFF the comparison result is a pair of the file name and the report content
        MutablePair<String, ByteArrayOutputStream> diffReport = (MutablePair<String, ByteArrayOutputStream>) transportItemComparisonService.compareObjects(
                new CompareObjectsRequest(
                        transportItemId,
                        ComparisonMode.MESSAGE_MAPPING_DIFF
                ),
                userServiceFacade.retrieveOrganizationId()
        );
        // The file name comes from the left side of the pair and the report bytes from the right
        // side.
        try {
            String headerKey = "Content-Disposition";
            String headerValue = String.format("attachment; filename=\"%s\"", diffReport.getLeft());
            httpServletResponse.setHeader(headerKey, headerValue);
            // toByteArray copies the buffer before the finally block runs, so closing the stream
            // afterwards cannot affect the returned array.
            return diffReport.getRight().toByteArray();

        } finally {
            // Closing a ByteArrayOutputStream has no effect on its data; the call only ends the
            // stream's use here.
            diffReport.getRight().close();
        }
    }

    /**
     * Converts a condition object into its string form with the static ProIcoParser; it reads no
     * stored data and calls no service.
     */
    @PostMapping(value = "/transport/transport-configuration/parse-condition",
        produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto parseCondition(@RequestBody Condition condition) {
        log.debug("POST /api/transport/transport-configuration/parse-condition. Request body: {}", condition);

        String parsedCondition = ProIcoParser.parseCondition(condition);

        return ResponseDto.create().data(parsedCondition);
    }

    @PutMapping("/transports/enable-scheduled-import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto enableScheduledImportForTransports(@RequestBody List<String> transportIds) throws ScheduledImportException {
        log.info("PUT /api/transports/enable-scheduled-import Request body: {}", transportIds);
        boolean batchMode = false;

        // Each id is validated in list order; the first refused id throws and stops the request
        // before the service is called, so none are enabled. An empty list skips validation and
        // reaches the service unchanged.
        transportIds.forEach(
                transportId -> landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.ENABLE_SCHEDULED_IMPORT_FOR_TRANSPORT, transportId)
        );

        // Always called with batchMode false from this endpoint, together with the caller's
        // technical id and organization.
        ScheduledImportEnableResponse scheduledImportEnableResponse = scheduledImportService.enableScheduledImportForTransports(
                transportIds,
                userServiceFacade.retrieveCurrentUserTechnicalId(),
                userServiceFacade.retrieveOrganizationId(),
                batchMode
        );

        return ResponseDto.create().data(scheduledImportEnableResponse);
    }

    /**
     * Counterpart of the enable endpoint with the same role list, per-id validation and fixed
     * batchMode false. It returns void, so Spring sends status 200 with an empty body.
     */
    @PutMapping("/transports/disable-scheduled-import")
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public void disableScheduledImportForTransports(@RequestBody List<String> transportIds) throws ScheduledImportException {
        log.info("PUT /api/transports/disable-scheduled-import Request body: {}", transportIds);
        boolean batchMode = false;

        // The same stop-on-first-refusal rule applies: no transport is disabled unless every
        // listed id passes the access check.
        transportIds.forEach(
                transportId -> landscapeAccessValidator.validateByTransportId(LandscapeAccessValidator.Operation.DISABLE_SCHEDULED_IMPORT_FOR_TRANSPORT, transportId)
        );

        scheduledImportService.disableScheduledImportForTransports(
                transportIds,
                userServiceFacade.retrieveCurrentUserTechnicalId(),
                userServiceFacade.retrieveOrganizationId(),
                batchMode
        );
    }
}
