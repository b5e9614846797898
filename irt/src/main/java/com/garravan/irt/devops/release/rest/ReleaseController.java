/*
 * REST endpoints under /api/release list, read, create, update, delete and complete migration
 * releases, and attach, detach or create tickets for them. Each POST, PUT and DELETE handler first
 * has LandscapeAccessValidator check the operation against the landscape, release or ticket ids
 * involved, and only then calls ReleaseService. The service also gets the caller's organization id
 * from UserServiceFacade, and where it needs them, the current user name or email. Write handlers
 * are limited by @Secured role sets, while the two GET handlers only compute role flags and return
 * them with the data. Every response is a ResponseDto carrying data, a message or permissions.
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

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/release")
public class ReleaseController {

    private static final Logger log = LoggerFactory.getLogger(ReleaseController.class);

    private final ReleaseService releaseService;

    /**
     * Gives every write path its access check before any service call, and gives the
     * single-release read its per-user flag.
     */
    private final LandscapeAccessValidator landscapeAccessValidator;

    /**
     * Supplies the organization id passed with each service call, plus the user name or email
     * where the service records who acted.
     */
    private final UserServiceFacade userServiceFacade;

    /**
     * Because the parameter is an optional primitive boolean, Spring binds an absent query
     * parameter as false.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getMigrationReleases(
        @RequestParam(
            value = "fetchOnlyAllowedForCurrentUser",
            required = false
        ) boolean fetchOnlyAllowedForCurrentUser
    ) {
        log.debug("GET /api/release?fetchOnlyAllowedForCurrentUser={}", fetchOnlyAllowedForCurrentUser);
        List<Release> releases = releaseService.getAllMigrationReleases(
            fetchOnlyAllowedForCurrentUser,
            userServiceFacade.retrieveOrganizationId()
        );
        // "adminOrDevOpsOperator" is also true for the DevOps manager role. This is the same
        // three-role set that @Secured requires on create, release, ticket and update endpoints,
        // so the flag matches what those calls would allow. The configurator flag covers only
        // admin or DevOps configurator.
        return ResponseDto.create()
                          .data(releases)
                          .customProperty(
                              "adminOrDevOpsOperator",
                              AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                      || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                                      || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager")
                          )
                          .customProperty(
                              "adminOrDevOpsConfigurator",
                              AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                                      || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator")
                          );
    }

    @GetMapping(
        path = "/{id}",
        produces = APPLICATION_JSON_VALUE
    )
    public ResponseDto getReleaseById(@PathVariable("id") String id) {
        log.debug("GET /api/release/{}", id);

        // The release is loaded first because its id feeds the access check below.
        Release release = releaseService.getFullyInitializedReleaseById(id, userServiceFacade.retrieveOrganizationId());

        boolean adminOrDevopsOperatorOrDevopsManager = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsOperator")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsManager");

        boolean adminOrDevopsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");

        // The id read from the loaded release is used here, not the raw path variable.
        boolean userCanWorkWithRelease = landscapeAccessValidator.checkIfUserCanWorkWithRelease(release.getId());

        // The two role flags and the access result are packed into one UserPermissions object,
        // which is sent alongside the release instead of as separate custom properties.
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
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createRelease(@RequestBody CreateReleaseRequest createReleaseRequest) {
        log.debug("POST /api/release. Body: {}", createReleaseRequest);
        // The landscape is read from the release nested in the request body and is checked before
        // anything is created. A request without a nested release fails here with
        // NullPointerException.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_RELEASE,
            createReleaseRequest.getRelease().getDefaultMainLandscapeId()
        );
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
     * Deletion is narrower than the other writes: only admin and DevOps manager may call it, and
     * the ids come in the DELETE request body.
     */
    @DeleteMapping(
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsManager"})
    public ResponseDto deleteReleases(@RequestBody List<String> migrationReleaseIds) {
        log.debug("DELETE /api/release. Body: {}", migrationReleaseIds);
        // All ids are validated before any deletion is passed to the service.
        landscapeAccessValidator.validateByReleaseIds(
            LandscapeAccessValidator.Operation.DELETE_RELEASE,
            migrationReleaseIds
        );
        releaseService.deleteMigrationReleases(
            migrationReleaseIds,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create()
                          .message("Releases were successfully deleted");
    }

    /**
     * Mapped to "/api/release/release"; completes the listed releases after the COMPLETE_RELEASE
     * check on all of them.
     */
    @PostMapping(
        path = "/release",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto releaseOperation(@RequestBody List<String> migrationReleaseIds) {
        log.debug("POST /api/release/release. Request body: {}", migrationReleaseIds);
        landscapeAccessValidator.validateByReleaseIds(
            LandscapeAccessValidator.Operation.COMPLETE_RELEASE,
            migrationReleaseIds
        );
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
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto attachTickets(
        @PathVariable("id") String releaseId,
        @RequestBody List<String> ticketIdsToAttach
    ) {
        log.debug("POST /api/release/{}/attach-tickets. Request body: {}", releaseId, ticketIdsToAttach);
        // Access is checked against the tickets being attached, not against the release in the
        // path. The release id only reaches the service.
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.ATTACH_TICKETS_TO_RELEASE,
            ticketIdsToAttach
        );
        releaseService.attachTickets(
            releaseId,
            ticketIdsToAttach,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create()
                          .message("Chosen tickets were attached to selected release");
    }

    @PostMapping(
        path = "/{id}/detach-tickets",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto detachTickets(
        @PathVariable("id") String releaseId,
        @RequestBody List<String> ticketIdsToDetach
    ) {
        log.debug("POST /api/release/{}/detach-tickets. Request body: {}", releaseId, ticketIdsToDetach);
        landscapeAccessValidator.validateByTicketIds(
            LandscapeAccessValidator.Operation.DETACH_TICKETS_FROM_RELEASE,
            ticketIdsToDetach
        );
        // Unlike attachTickets, this call also passes the current user name to the service.
        releaseService.detachTickets(
            releaseId,
            ticketIdsToDetach,
            userServiceFacade.retrieveOrganizationId(),
            userServiceFacade.retrieveCurrentUserName()
        );
        return ResponseDto.create()
                          .message("Chosen tickets were detached from selected release");
    }

    @PostMapping(
        path = "/{id}/create-tickets-from-scenarios",
        consumes = APPLICATION_JSON_VALUE,
        produces = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    public ResponseDto createTicketsFromScenarios(
        @PathVariable("id") String releaseId,
        @RequestBody CreateTicketsFromScenariosForReleaseRequest createTicketsFromScenariosForReleaseRequest
    ) throws LicenseException {
        log.debug("POST /api/release/{}/create-tickets-from-scenarios. Request body: {}", releaseId, createTicketsFromScenariosForReleaseRequest);
        // The check uses the main landscape given in the request body, not one looked up from the
        // release id. The service gets the user's email rather than the name, and a
        // LicenseException from it propagates to the caller.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.CREATE_TICKETS_FOR_RELEASE,
            createTicketsFromScenariosForReleaseRequest.getMainLandscapeId()
        );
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
        produces = APPLICATION_JSON_VALUE,
        consumes = APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateRelease(@RequestBody Release release) {
        // Logs the whole submitted release at info level, while the completion message below is at
        // debug.
        log.info("PUT /api/release: {}", release);
        // Validation covers the stored release by its id and the landscape carried in the
        // submitted body, so a changed default main landscape is checked as well.
        landscapeAccessValidator.validateByReleaseIds(
            LandscapeAccessValidator.Operation.UPDATE_RELEASE,
            Collections.singletonList(release.getId())
        );
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.UPDATE_RELEASE,
            release.getDefaultMainLandscapeId()
        );
        // Runs only after both checks pass, so a release whose stored or new landscape is denied
        // is never updated.
        releaseService.updateRelease(release, userServiceFacade.retrieveOrganizationId());
        log.debug("PUT /api/release {} successfully finished", release);
        return ResponseDto.create()
                          .message("Release was successfully updated");
    }

    /**
     * All three collaborators come in through this constructor and are kept in final fields.
     */
    public ReleaseController(final ReleaseService releaseService,
                             final LandscapeAccessValidator landscapeAccessValidator,
                             final UserServiceFacade userServiceFacade) {
        this.releaseService = releaseService;
        this.landscapeAccessValidator = landscapeAccessValidator;
        this.userServiceFacade = userServiceFacade;
    }
}
