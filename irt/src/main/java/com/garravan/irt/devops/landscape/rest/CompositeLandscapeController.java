/*
 * Serves the composite-landscape REST endpoints: search, fetch by id, create, update, delete,
 * default parameter mapping rules and a tracked-object overview. Each handler gets the caller's
 * organization, or the full current user, from UserServiceFacade. It passes that with the request
 * to the search, management, overview or deletion service and wraps the result in a ResponseDto.
 * Read handlers flag the result editable only for admin or landscape-manager authorities, while
 * create, update and delete are limited by @Secured to those same two roles.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.devops.CompositeLandscape;
import com.garravan.irt.devops.landscape.CompositeLandscapeManagementService;
import com.garravan.irt.devops.landscape.LandscapeDeletionService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeOverviewService;
import com.garravan.irt.devops.landscape.domain.CompositeLandscapeSearchService;
import com.garravan.irt.devops.landscape.dto.request.CreateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.SearchCompositeLandscapesRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateCompositeLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.CreateCompositeLandscapeResponse;
import com.garravan.irt.devops.landscape.dto.response.UpdateCompositeLandscapeResponse;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/composite-landscape")
@Slf4j
@RequiredArgsConstructor
public class CompositeLandscapeController {

    /**
     * All five final fields are set once through the Lombok-generated constructor and are only
     * read by the handlers.
     */
    private final CompositeLandscapeSearchService compositeLandscapeSearchService;

    private final CompositeLandscapeManagementService compositeLandscapeManagementService;

    private final CompositeLandscapeOverviewService compositeLandscapeOverviewService;

    private final LandscapeDeletionService landscapeDeletionService;

    private final UserServiceFacade userServiceFacade;

    @ResponseStatus(HttpStatus.OK)
    @PostMapping(value = "/search", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto searchCompositeLandscapes(@RequestBody SearchCompositeLandscapesRequest searchCompositeLandscapesRequest) {
        log.debug("POST /api/composite-landscape/search");
        // Results are limited to the caller's organization id; the third argument is a fixed
        // false, the same value the id lookup passes.
        return ResponseDto
            .create()
            .data(compositeLandscapeSearchService.searchCompositeLandscapes(
                searchCompositeLandscapesRequest,
                userServiceFacade.retrieveOrganizationId(),
                false
            ))
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager")
            );
    }

    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getCompositeLandscapeById(@PathVariable("id") String compositeLandscapeId) {
        log.debug("GET /api/composite-landscape/{}", compositeLandscapeId);
        // The lookup is scoped by organization as well as id, so an id belonging to another
        // organization is resolved by the search service under the caller's organization only.
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            compositeLandscapeId,
            userServiceFacade.retrieveOrganizationId(),
            false
        );
        return ResponseDto
            .create()
            .data(compositeLandscape)
            .editable(
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
                    || AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager")
            );
    }

    /**
     * The caller needs either of the listed roles, not both.
     */
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    @PostMapping(consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto createCompositeLandscape(@RequestBody CreateCompositeLandscapeRequest createCompositeLandscapeRequest) {
        log.debug("POST /api/composite-landscape Request body: {}", createCompositeLandscapeRequest);

        // The current user is read once and supplies both the organization and the requester name,
        // so the two values always come from the same user.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Server-side values overwrite whatever the client sent for id, organization and
        // requester; a fresh random UUID is made on every call, so posting the same body twice
        // yields two distinct ids.
        createCompositeLandscapeRequest.setNewCompositeLandscapeId(UUID.randomUUID().toString());
        createCompositeLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        createCompositeLandscapeRequest.setRequestedBy(currentUser.getName());

        // The boolean true is passed as given; the update handler passes the same value.
        CreateCompositeLandscapeResponse createCompositeLandscapeResponse = compositeLandscapeManagementService.createCompositeLandscape(
            createCompositeLandscapeRequest,
            true
        );

        // The call's result is not used, so the response depends on it altering the created
        // landscape's list before serialization.
        Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(createCompositeLandscapeResponse.getCreatedCompositeLandscape().getLandscapes());

        return ResponseDto
            .create()
            .data(createCompositeLandscapeResponse);
    }

    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    @PutMapping(value = "/{id}", consumes = MediaType.APPLICATION_JSON_VALUE, produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto updateCompositeLandscape(
        @PathVariable("id") String compositeLandscapeId,
        @RequestBody UpdateCompositeLandscapeRequest updateCompositeLandscapeRequest
    ) {
        log.debug("PUT /api/composite-landscape/{} Request body: {}", compositeLandscapeId, updateCompositeLandscapeRequest);

        // As in create, organization and requester come from the current user rather than the
        // body.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        updateCompositeLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        updateCompositeLandscapeRequest.setRequestedBy(currentUser.getName());
        // The path id wins over any id in the body, so the URL alone decides which composite
        // landscape is updated.
        updateCompositeLandscapeRequest.setCompositeLandscapeId(compositeLandscapeId);

        UpdateCompositeLandscapeResponse updateCompositeLandscapeResponse = compositeLandscapeManagementService.updateCompositeLandscape(
            updateCompositeLandscapeRequest,
            true
        );

        // The same trimming as in create is applied to the updated landscape's list before it is
        // returned.
        Landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors(updateCompositeLandscapeResponse.getUpdatedCompositeLandscape().getLandscapes());

        return ResponseDto
            .create()
            .data(updateCompositeLandscapeResponse);
    }

    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    @DeleteMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto deleteCompositeLandscape(
        @PathVariable("id") String compositeLandscapeId
    ) {
        log.debug("DELETE /api/composite-landscape/{}", compositeLandscapeId);

        // Deletion is scoped by the caller's organization; the response carries only a fixed
        // message and no data.
        landscapeDeletionService.deleteCompositeLandscape(compositeLandscapeId, userServiceFacade.retrieveOrganizationId());

        return ResponseDto
            .create()
            .message("Composite landscape has been deleted");
    }

    @PostMapping(path = "/default-parameter-mapping-rules", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto generateDefaultParameterMappingRulesList(
        @RequestBody GenerateDefaultParameterMappingRulesForCompositeLandscapeRequest request
    ) {
        log.debug("POST /api/composite-landscape/default-parameter-mapping-rules Request Body: {}", request);

        return ResponseDto
            .create()
            .data(
                compositeLandscapeManagementService.generateDefaultParameterMappingRules(request)
            );
    }

    @ResponseStatus(HttpStatus.OK)
    @GetMapping(value = "/{id}/existent-tracked-objects-extended-info", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getExistentTrackedObjectsExtendedInfoList(
        @PathVariable("id") String compositeLandscapeId
    ) {
        log.debug("GET /api/composite-landscape/{}/existent-tracked-objects-extended-info", compositeLandscapeId);
        // One local flag feeds both the lookup and the overview call, so the two always run in the
        // same mode.
        boolean batchMode = false;

        // The organization is fetched once and reused, so the lookup and the overview are scoped
        // to the same organization.
        String organizationId = userServiceFacade.retrieveOrganizationId();

        // The landscape is loaded first because the overview service takes the loaded entity
        // rather than its id.
        CompositeLandscape compositeLandscape = compositeLandscapeSearchService.getCompositeLandscapeById(
            compositeLandscapeId,
            organizationId,
            batchMode
        );

        return ResponseDto
            .create()
            .data(
                compositeLandscapeOverviewService.getCompositeLandscapeOverviewItems(
                    compositeLandscape,
                    organizationId,
                    batchMode
                )
            );
    }

}
