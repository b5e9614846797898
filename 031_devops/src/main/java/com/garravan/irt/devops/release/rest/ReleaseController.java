/*
 * Serves the REST endpoints under /api/release that list, read, create, update, delete and release
 * migration releases, and that attach, detach or create tickets for a release. Each handler logs
 * the request and runs LandscapeAccessValidator checks on the release, ticket or landscape ids
 * involved. It then hands the work to ReleaseService, passing the organization id from
 * UserServiceFacade and, for some actions, the user name or email. Write handlers are limited by
 * @Secured role lists, while the read handlers return role-based flags so the client can decide
 * what to offer. Every handler wraps its result or message in a ResponseDto.
 */
package com.garravan.irt.devops.release.rest;

import com.garravan.irt.common.exception.LicenseException;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.Release;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.release.ReleaseService;
import com.garravan.irt.devops.release.dto.request.CreateReleaseRequest;
import com.garravan.irt.devops.release.dto.request.CreateTicketsFromScenariosForReleaseRequest;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;

import java.util.Collections;
import java.util.List;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/release")
public class ReleaseController {

    private static final Logger log = LoggerFactory.getLogger(ReleaseController.class);

    /**
     * Does all release persistence and business work; every call from this controller passes the
     * current user's organization id.
     */
    private final ReleaseService releaseService;
    /**
     * Called in getReleaseById and before every write, so each service call is reached only after
     * these checks return.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;
    /**
     * Supplies the organization id, user name and email of the current user, read again on each
     * request.
     */
    private final UserServiceFacade userServiceFacade;

    /**
     * Spring turns a missing primitive boolean with required=false into false, so a plain GET
     * /api/release passes false to the service.
     */
    @GetMapping(produces = "application/json;charset=UTF-8")
    public ResponseDto getMigrationReleases(@RequestParam(value = "fetchOnlyAllowedForCurrentUser", required = false) boolean fetchOnlyAllowedForCurrentUser) {
        log.debug("GET /api/release?fetchOnlyAllowedForCurrentUser={}", fetchOnlyAllowedForCurrentUser);
        List<Release> releases = releaseService.getAllMigrationReleases(fetchOnlyAllowedForCurrentUser, userServiceFacade.retrieveOrganizationId());
        // Both flags come from the caller's authorities: the first is true for admin, operator or
        // manager, the second for admin or configurator, so a user holding only
        // ROLE_IRTDevOpsManager gets true and false.
        return ResponseDto.create()
            .data(releases)
            .customProperty("adminOrDevOpsOperator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager"))
            .customProperty("adminOrDevOpsConfigurator", AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator"));

    }

    @GetMapping(
        path = "/{id}",
        produces = "application/json;charset=UTF-8"
    )
    public ResponseDto getReleaseById(@PathVariable("id") String id) {
        log.debug("GET /api/release/{}", id);

        // The organization id goes with the lookup, so scoping the release to the caller's
        // organization is left to the service.
        Release release = releaseService.getFullyInitializedReleaseById(id, userServiceFacade.retrieveOrganizationId());

        // These are the same role groups as in the list endpoint, but here they are returned
        // through UserPermissions instead of custom properties.
        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");
        boolean adminOrDevopsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");
        // Uses the id of the loaded release rather than the raw path variable.
        boolean userCanWorkWithRelease = landscapeAccessValidator.checkIfUserCanWorkWithRelease(release.getId());

        UserPermissions userPermissions = UserPermissions.initForRelease(
            adminOrDevopsOperatorOrDevopsManager,
            adminOrDevopsConfigurator,
            userCanWorkWithRelease
        );

        return ResponseDto.create()
            .data(release)
            .userPermissions(userPermissions);
    }

    @PostMapping(
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createRelease(@RequestBody CreateReleaseRequest createReleaseRequest) {
        log.debug("POST /api/release. Body: {}", createReleaseRequest);

        // Checks the default main landscape of the new release before creating it, so an exception
        // from the validator stops the request before anything is stored.
        landscapeAccessValidator.validateByLandscapeId(createReleaseRequest.getRelease().getDefaultMainLandscapeId());

        Release createdRelease = releaseService.createMigrationRelease(
            createReleaseRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .message("Release was successfully created")
            .data(createdRelease);
    }

    /**
     * The role list is narrower than for the other writes: ROLE_IRTDevOpsOperator may not delete.
     * The ids arrive in the body of the DELETE request.
     */
    @DeleteMapping(
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteReleases(@RequestBody List<String> migrationReleaseIds) {
        log.debug("DELETE /api/release. Body: {}", migrationReleaseIds);

        // All ids are checked as one batch before any release is deleted.
        landscapeAccessValidator.validateByReleaseIds(migrationReleaseIds);

        releaseService.deleteMigrationReleases(migrationReleaseIds, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Releases were successfully deleted");
    }

    /**
     * The path combines with the class mapping to give POST /api/release/release, which releases
     * every id in the body in one service call.
     */
    @PostMapping(
        path = "/release",
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto releaseOperation(@RequestBody List<String> migrationReleaseIds) {
        log.debug("POST /api/release/release. Request body: {}", migrationReleaseIds);

        landscapeAccessValidator.validateByReleaseIds(migrationReleaseIds);

        releaseService.performReleaseOperation(
            migrationReleaseIds,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .message("Release(s) was/were successfully released");
    }

    @PostMapping(
        path = "/{id}/attach-tickets",
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto attachTickets(
        @PathVariable("id") String releaseId, @RequestBody List<String> ticketIdsToAttach
    ) {
        log.debug("POST /api/release/{}/attach-tickets. Request body: {}", releaseId, ticketIdsToAttach);

        // The single release id is wrapped in a one-element list for the list-based validator, and
        // then the ticket ids are checked.
        landscapeAccessValidator.validateByReleaseIds(Collections.singletonList(releaseId));
        landscapeAccessValidator.validateByTicketIds(ticketIdsToAttach);

        releaseService.attachTickets(releaseId, ticketIdsToAttach, userServiceFacade.retrieveOrganizationId());
        return ResponseDto
            .create()
            .message("Chosen tickets were attached to selected release");
    }

    @PostMapping(
        path = "/{id}/detach-tickets",
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto detachTickets(
        @PathVariable("id") String releaseId, @RequestBody List<String> ticketIdsToDetach
    ) {
        log.debug("POST /api/release/{}/detach-tickets. Request body: {}", releaseId, ticketIdsToDetach);

        landscapeAccessValidator.validateByReleaseIds(Collections.singletonList(releaseId));
        landscapeAccessValidator.validateByTicketIds(ticketIdsToDetach);

        // Unlike attachTickets, this call also passes the current user name to the service.
        releaseService.detachTickets(releaseId, ticketIdsToDetach, userServiceFacade.retrieveOrganizationId(), userServiceFacade.retrieveCurrentUserName());
        return ResponseDto.create()
            .message("Chosen tickets were detached from selected release");
    }

    /**
     * A LicenseException thrown by the service is not caught here and propagates out of the
     * handler.
     */
    @PostMapping(
        path = "/{id}/create-tickets-from-scenarios",
        consumes = "application/json;charset=UTF-8",
        produces = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createTicketsFromScenarios(
        @PathVariable("id") String releaseId,
        @RequestBody CreateTicketsFromScenariosForReleaseRequest createTicketsFromScenariosForReleaseRequest
    ) throws LicenseException {
        log.debug("POST /api/release/{}/create-tickets-from-scenarios. Request body: {}", releaseId, createTicketsFromScenariosForReleaseRequest);

        landscapeAccessValidator.validateByReleaseIds(Collections.singletonList(releaseId));
        // The main landscape depends on the request's ticket type (see getMainLandscapeId) and is
        // null for any type other than development or migration.
        landscapeAccessValidator.validateByLandscapeId(createTicketsFromScenariosForReleaseRequest.getMainLandscapeId());

        releaseService.createTicketsFromScenarios(
            releaseId,
            createTicketsFromScenariosForReleaseRequest,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserEmail()
        );
        return ResponseDto.create()
            .message("Chosen scenarios were added to selected release");
    }

    @PutMapping(
        produces = "application/json;charset=UTF-8",
        consumes = "application/json;charset=UTF-8"
    )
    @Secured(value = {"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRelease(@RequestBody Release release) {
        // Logged at info level with the whole release body, unlike the other handlers, which log
        // at debug.
        log.info("PUT /api/release: {}", release);

        // Both the default main landscape sent in the body and the stored release are validated.
        landscapeAccessValidator.validateByReleaseIds(Collections.singletonList(release.getId()));
        landscapeAccessValidator.validateByLandscapeId(release.getDefaultMainLandscapeId());

        releaseService.updateRelease(release, userServiceFacade.retrieveOrganizationId());

        // Reached only if the validations and updateRelease returned without throwing.
        log.debug("PUT /api/release {} successfully finished", release);
        return ResponseDto.create()
            .message("Release was successfully updated");
    }

    /**
     * All three collaborators come in through this constructor and are stored in final fields.
     */
    public ReleaseController(
        final ReleaseService releaseService,
        final LandscapeAccessValidator landscapeAccessValidator,
        final UserServiceFacade userServiceFacade
    ) {
        this.releaseService = releaseService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.userServiceFacade = userServiceFacade;
    }
}
