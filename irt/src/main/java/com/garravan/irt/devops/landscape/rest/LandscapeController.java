/*
 * Serves the REST API under /api/landscape for reading, creating, updating and deleting
 * landscapes, their links, parameter mapping rules and the users that can be assigned to them.
 * Each handler logs the call, resolves the caller's organization id or current user through
 * UserServiceFacade where it needs one, delegates to a landscape service or facade, and wraps the
 * result, a message or an editable flag in a ResponseDto. Create, update, delete and link-changing
 * endpoints are limited by @Secured to ROLE_IRTAdmin or ROLE_IRTLandscapeManager, and several read
 * endpoints report that same role check back as the editable flag. Two handlers do their own work
 * on the results: tracked objects get their changeBy names swapped through a user-name map, and
 * the user listing sorts users and OAuth clients into role lists.
 */
package com.garravan.irt.devops.landscape.rest;

import com.garravan.irt.common.dto.request.LookupTrackedObjectsAcrossLandscapeRequest;
import com.garravan.irt.common.exception.ApplicationException;
import com.garravan.irt.common.facade.IrtOauthClientServiceFacade;
import com.garravan.irt.common.facade.TrackedObjectsLookupAcrossLandscapeServiceFacade;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.Landscape;
import com.garravan.irt.common.model.LandscapeShortInfo;
import com.garravan.irt.common.model.TrackedObject;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserShortInfo;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterMappingRule;
import com.garravan.irt.common.model.devops.parametermappingrules.ParameterType;
import com.garravan.irt.devops.landscape.LandscapeDeletionService;
import com.garravan.irt.devops.landscape.LandscapeSearchService;
import com.garravan.irt.devops.landscape.LandscapeService;
import com.garravan.irt.devops.landscape.ParameterMappingRulesTestingService;
import com.garravan.irt.devops.landscape.domain.LandscapeInfoService;
import com.garravan.irt.devops.landscape.domain.LandscapeLinksLookupService;
import com.garravan.irt.devops.landscape.dto.request.AddBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.CreateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.request.DeleteBinaryLandscapeLinkRequest;
import com.garravan.irt.devops.landscape.dto.request.TestParameterMappingRuleRequest;
import com.garravan.irt.devops.landscape.dto.request.UpdateLandscapeRequest;
import com.garravan.irt.devops.landscape.dto.response.LandscapeInfoResponse;
import com.garravan.irt.devops.landscape.dto.response.TestParameterMappingRuleResponse;
import com.garravan.irt.devops.landscape.dto.response.UsersWhoCanBeAddedToLandscapeResponse;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.modelmapper.ModelMapper;
import org.modelmapper.convention.MatchingStrategies;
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

@RestController
@RequestMapping("/api/landscape")
@RequiredArgsConstructor
public class LandscapeController {

    private static final Logger log = LoggerFactory.getLogger(LandscapeController.class);

    /**
     * Collaborators injected once through the generated constructor; the controller keeps no
     * per-request state in fields, so a single instance serves concurrent requests.
     */
    private final LandscapeSearchService landscapeSearchService;
    private final LandscapeService landscapeService;
    private final LandscapeDeletionService landscapeDeletionService;
    private final LandscapeInfoService landscapeInfoService;
    private final LandscapeLinksLookupService landscapeLinksLookupService;
    private final ParameterMappingRulesTestingService parameterMappingRulesTestingService;
    private final UserServiceFacade userServiceFacade;
    private final IrtOauthClientServiceFacade irtOauthClientServiceFacade;
    private final TrackedObjectsLookupAcrossLandscapeServiceFacade trackedObjectsLookupAcrossLandscapeServiceFacade;

    /**
     * Lists landscapes with the three optional query flags; for a primitive boolean that is marked
     * not required, Spring binds an absent parameter as false, so a bare GET applies none of the
     * filters.
     */
    @GetMapping(produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllLandscapes(
        @RequestParam(value = "fetchOnlyAllowedForCurrentUser", required = false) boolean fetchOnlyAllowedForCurrentUser,
        @RequestParam(value = "excludeCompositeLandscapes", required = false) boolean excludeCompositeLandscapes,
        @RequestParam(value = "excludeLandscapesWithEnabledReplication", required = false) boolean excludeLandscapesWithEnabledReplication
    ) {
        log.debug(
            "GET /api/landscape?fetchOnlyAllowedForCurrentUser={}&excludeCompositeLandscapes={}&excludeLandscapesWithEnabledReplication={}",
            fetchOnlyAllowedForCurrentUser, excludeCompositeLandscapes, excludeLandscapesWithEnabledReplication
        );
        // Arguments are positional: the two literals are fixed by this endpoint, while the three
        // request flags and the caller's organization id fill the remaining slots in the order the
        // service declares them.
        List<Landscape> landscapes = landscapeSearchService.getLandscapes(
            false,
            excludeCompositeLandscapes,
            excludeLandscapesWithEnabledReplication,
            true,
            fetchOnlyAllowedForCurrentUser,
            userServiceFacade.retrieveOrganizationId()
        );
        // The editable flag is true when the caller holds either ROLE_IRTAdmin or
        // ROLE_IRTLandscapeManager, the same pair that @Secured demands on the write endpoints, so
        // a client can hide edit controls that would otherwise be rejected.
        return ResponseDto.create().data(landscapes).editable(
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager")
        );
    }

    @GetMapping(value = "/overview", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapesOverview() {
        log.debug("GET /api/landscape/overview");
        // Unlike most handlers, no organization id is passed here; any scoping of the overview is
        // left to LandscapeInfoService.
        return ResponseDto.create().data(landscapeInfoService.prepareLandscapeInfos()).editable(
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager")
        );
    }

    @GetMapping(value = "/landscapes-by-agent-id-and-group-id/{agentId}/{groupId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapesByAgentIdAndObjectGroupId(
        @PathVariable("agentId") String agentId,
        @PathVariable("groupId") String groupId
    ) {
        // Both path segments are passed through as raw strings together with the caller's
        // organization id; the list is returned without an editable flag.
        List<LandscapeInfoResponse> landscapes = landscapeInfoService.getLandscapeInfosByAgentIdAndObjectGroupId(
            agentId,
            groupId,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(landscapes);
    }

    @PostMapping(value = "/landscape-links-by-int-object-ids", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapeLinksByIntegrationObjectIds(@RequestBody List<String> integrationObjectIds) {
        log.debug("POST /api/landscape/landscape-links-by-int-object-ids, request body: {}", integrationObjectIds);
        // Takes a JSON array of integration object ids in the body and returns a map keyed by
        // String to lists of short landscape infos, scoped to the caller's organization.
        Map<String, List<LandscapeShortInfo>> landscapeLinks = landscapeLinksLookupService.getLandscapeLinksByIntegrationObjectIds(
            integrationObjectIds, userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(landscapeLinks);
    }

    @PostMapping(value = "/landscape-links-by-test-case-ids", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getLandscapeLinksByTestCaseIds(@RequestBody List<String> testCaseIds) {
        log.debug("POST /api/landscape/landscape-links-by-test-case-ids, request body: {}", testCaseIds);
        // Same lookup style as the integration-object variant, but the service returns one flat
        // list rather than a map keyed per id.
        List<LandscapeShortInfo> landscapeLinks = landscapeLinksLookupService.getLandscapeLinksByTestCaseIds(
            testCaseIds, userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(landscapeLinks);
    }

    @PostMapping(
            value = "/virtual-landscape-items",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getVirtualLandscapeItems(@RequestBody List<String> agentSystemIds) {
        log.debug("GET /api/landscape/virtual-landscape-items");
        // The organization id comes first and the body's agent system ids second, which is the
        // reverse of the order used by the link lookups above.
        return ResponseDto.create().data(
                landscapeSearchService.getVirtualLandscapeItems(userServiceFacade.retrieveOrganizationId(), agentSystemIds));
    }

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createLandscape(@RequestBody CreateLandscapeRequest createLandscapeRequest) {
        log.debug("POST /api/landscape. Body: {}", createLandscapeRequest);
        // The organization id and requester name are read from the authenticated user and written
        // onto the request, overwriting whatever the client sent in those fields, before the
        // service sees it.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        createLandscapeRequest.setOrganizationId(currentUser.getOrganizationId());
        createLandscapeRequest.setRequestedBy(currentUser.getName());
        Landscape landscape = landscapeService.createLandscape(createLandscapeRequest);
        // Only the new landscape's id goes back as data, so a client that needs the full object
        // must fetch it through GET /{id}.
        return ResponseDto.create().data(landscape.getId()).message("Landscape was successfully created");
    }

    @PostMapping(
            value = "/test-parameter-mapping-rule",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto testParameterMappingRule(@RequestBody TestParameterMappingRuleRequest testParameterMappingRuleRequest) {
        log.debug("POST /api/landscape/test-parameter-mapping-rule. Body: {}", testParameterMappingRuleRequest);
        // Runs the submitted rule against the sample test value and stores the produced target
        // value in the response.
        String testTargetValue = parameterMappingRulesTestingService.testParameterMappingRule(
                testParameterMappingRuleRequest.getParameterMappingRule(), testParameterMappingRuleRequest.getTestValue());

        TestParameterMappingRuleResponse testParameterMappingRuleResponse = new TestParameterMappingRuleResponse();
        testParameterMappingRuleResponse.setTestTargetValue(testTargetValue);

        // Queue name validation runs only for rules whose parameter type is QUEUE_NAME; for every
        // other type the validation message stays unset. The whole request, not just the rule, is
        // passed on to the validator.
        if (ParameterType.QUEUE_NAME.equals(testParameterMappingRuleRequest.getParameterMappingRule().getParameterType())) {
            String queueNamesValidationMessage = parameterMappingRulesTestingService.validateQueueNames(
                    testParameterMappingRuleRequest, userServiceFacade.retrieveOrganizationId());
            testParameterMappingRuleResponse.setQueueNamesValidationMessage(queueNamesValidationMessage);
        }

        return ResponseDto.create().data(testParameterMappingRuleResponse);
    }

    @PutMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto updateLandscape(@RequestBody UpdateLandscapeRequest updateLandscapeRequest) {
        log.debug("PUT /api/landscape. Body: {}", updateLandscapeRequest);
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // The organization id comes from retrieveOrganizationId and the actor from the current
        // user's technical id; unlike create, nothing is written onto the request object itself.
        landscapeService.updateLandscape(updateLandscapeRequest, userServiceFacade.retrieveOrganizationId(), currentUser.getTechnicalId());
        return ResponseDto.create().message("Landscape was successfully updated");
    }

    @GetMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getLandscapeById(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}", id);
        // The two false flags are passed as fixed positional options to the search service; the
        // landscape is looked up within the caller's organization.
        Landscape landscape = landscapeSearchService.getLandscapeByIdAndOrganizationIdWithSuccessorsAndPredecessors(
            id,
            userServiceFacade.retrieveOrganizationId(),
            false,
            false
        );
        // The service result may hold successors and predecessors nested several levels deep;
        // trimming it in place to one level keeps the serialized response from carrying the rest
        // of the chain.
        landscape.trimToKeepOnlyOneLevelOfSuccessorsAndPredecessors();
        return ResponseDto.create().data(landscape);
    }

    @GetMapping(path = "/default-parameter-mapping-rules", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getDefaultParameterMappingRulesList() {
        log.debug("GET /api/landscape/default-parameter-mapping-rules");
        // The defaults are not tied to any organization, so no organization id is resolved here.
        return ResponseDto.create().data(landscapeService.getDefaultParameterMappingRules());
    }

    @DeleteMapping(path = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    public ResponseDto deleteLandscape(@PathVariable("id") String id) {
        log.debug("DELETE /api/landscape/{}", id);
        // Deletion is scoped by the caller's organization id, so the same id in another
        // organization is not matched by this call.
        landscapeDeletionService.deleteLandscape(id, userServiceFacade.retrieveOrganizationId());
        return ResponseDto.create().message("Landscape was successfully deleted");
    }

    @PostMapping(
            value = "/{landscapeId}/tracked_objects/lookup",
            produces = MediaType.APPLICATION_JSON_VALUE,
            consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto lookupTrackedObjectsAcrossLandscape(
            @PathVariable("landscapeId") String landscapeId,
            @RequestBody LookupTrackedObjectsAcrossLandscapeRequest lookupTrackedObjectsAcrossLandscapeRequest
    ) {
        // The organization id is resolved once and reused for both the lookup and the name
        // substitution so the two calls see the same organization.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        List<TrackedObject> trackedObjects = trackedObjectsLookupAcrossLandscapeServiceFacade
                .lookupTrackedObjectsAcrossLandscape(landscapeId, lookupTrackedObjectsAcrossLandscapeRequest, organizationId, false, false);
        // Changes the changeBy field of each returned object in place before the list is wrapped,
        // so clients receive the mapped names.
        substituteChangeByValue(trackedObjects, organizationId);
        return ResponseDto.create().data(trackedObjects);
    }

    @PostMapping(path = "/add-binary-landscape-links", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto addBinaryLandscapeLinks(
        @RequestBody List<AddBinaryLandscapeLinkRequest> addBinaryLandscapeLinkRequests
    ) {
        log.debug("POST /api/landscape/add-binary-landscape-links. Body: {}", addBinaryLandscapeLinkRequests);
        // The trailing false is a fixed positional option; the whole list of link requests goes to
        // the service in one call together with the caller's organization id.
        landscapeService.addBinaryLandscapeLinks(
            addBinaryLandscapeLinkRequests,
            userServiceFacade.retrieveOrganizationId(),
            false
        );
        return ResponseDto.create().message("Links were successfully added");
    }

    @PostMapping(path = "/validate-parameter-mapping-rule", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto validateParameterMappingRule(
            @RequestBody ParameterMappingRule parameterMappingRule
    ) {
        log.debug("POST /api/landscape/validate-parameter-mapping-rule. Body: {}", parameterMappingRule);
        // validate reports problems as text; StringUtils.isNotEmpty treats both null and "" as no
        // errors, so only a non-empty string makes the rule invalid.
        String validationErrors = parameterMappingRule.validate();
        if (StringUtils.isNotEmpty(validationErrors)) {
            // The message names the rule by its description; for a rule described as "r1" with
            // errors "e", it reads: Parameter mapping rule 'r1' is not valid: e.
            throw new ApplicationException(String.format("Parameter mapping rule '%s' is not valid: %s", parameterMappingRule.getDescription(), validationErrors));
        }
        // A valid rule is echoed back unchanged as the response data.
        return ResponseDto.create().data(parameterMappingRule);
    }

    @DeleteMapping(
            path = "/delete-binary-landscape-link",
            produces = MediaType.APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTLandscapeManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteBinaryLandscapeLink(
            @RequestBody DeleteBinaryLandscapeLinkRequest deleteBinaryLandscapeLinkRequest
    ) {
        log.debug("DELETE /api/landscape/delete-binary-landscape-link. Body: {}", deleteBinaryLandscapeLinkRequest);
        // The request arrives as a JSON body on a DELETE; the trailing false is a fixed positional
        // option passed to the service.
        landscapeService.deleteBinaryLandscapeLink(
                deleteBinaryLandscapeLinkRequest,
                userServiceFacade.retrieveOrganizationId(),
                false);
        return ResponseDto.create().message("Link was successfully deleted");
    }

    @GetMapping(path = "/{id}/potential-successors", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getPotentialSuccessors(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}/potential-successors", id);
        // Candidate successors are computed by the search service within the caller's organization
        // and returned without trimming.
        List<Landscape> potentialSuccessors = landscapeSearchService.getPotentialSuccessorsForLandscape(
            id,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(potentialSuccessors);
    }

    @GetMapping(path = "/{id}/potential-predecessors", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getPotentialPredecessors(@PathVariable("id") String id) {
        log.debug("GET /api/landscape/{}/potential-predecessors", id);
        // Mirror of the successors endpoint for the opposite link direction.
        List<Landscape> potentialPredecessors = landscapeSearchService.getPotentialPredecessorsForLandscape(
            id,
            userServiceFacade.retrieveOrganizationId()
        );
        return ResponseDto.create().data(potentialPredecessors);
    }

    @GetMapping(path = "/can-modify-landscapes", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto canModifyLandscapes() {
        log.debug("GET /api/landscape/can-modify-landscapes");
        // Carries no data; the response holds only the same two-role check that the list and
        // overview endpoints attach.
        return ResponseDto.create().editable(
            AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin") ||
                AuthorizationUtils.isAuthorityGranted("ROLE_IRTLandscapeManager"));
    }

    @GetMapping(path = "/users-who-can-be-added-to-landscape", produces = MediaType.APPLICATION_JSON_VALUE)
    public ResponseDto getUsersWhoCanBeAddedToLandscape() {
        log.debug("GET /api/landscape/users-who-can-be-added-to-landscape");

        String organizationId = userServiceFacade.retrieveOrganizationId();
        // Users are loaded for the caller's organization; replacePasswordByStub is then applied to
        // the whole list before any user is mapped into the response.
        List<User> users = userServiceFacade.getAllWithStubbedPasswordAndRoles(organizationId);
        User.replacePasswordByStub(users);

        // OAuth clients of the same organization are gathered as well, because they can take
        // landscape roles alongside human users.
        List<IrtOauthClient> irtOauthClients = irtOauthClientServiceFacade.getIrtOauthClients(organizationId);

        List<UserShortInfo> transportReviewers = new ArrayList<>();
        List<UserShortInfo> transportExecutors = new ArrayList<>();
        List<UserShortInfo> landscapeDevelopers = new ArrayList<>();
        List<UserShortInfo> usersForEmailNotification = new ArrayList<>();

        // STRICT matching makes ModelMapper copy only properties whose names match exactly, so
        // similarly named fields on User or AuthorizedUser are not mapped into UserShortInfo by
        // looser token matching.
        ModelMapper modelMapper = new ModelMapper();
        modelMapper.getConfiguration().setMatchingStrategy(MatchingStrategies.STRICT);
        for (User user : users) {
            UserShortInfo userShortInfo = modelMapper.map(user, UserShortInfo.class);

            // The same UserShortInfo instance goes into both the reviewer and executor lists, so a
            // user allowed one transport role is always offered for both.
            if (user.canBeTransportReviewerOrExecutor()) {
                transportReviewers.add(userShortInfo);
                transportExecutors.add(userShortInfo);
            }

            if (user.canBeLandscapeDeveloper()) {
                landscapeDevelopers.add(userShortInfo);
            }

            // String.matches must cover the whole id, so the pattern requires at least one
            // character, an @, and at least one more: "a@b" qualifies, "@b" and "ab" do not, and
            // the technical id "superUser" is always left out.
            if (!user.getTechnicalId().equals("superUser") && user.getTechnicalId().matches(".+@.+")) {
                usersForEmailNotification.add(userShortInfo);
            }
        }

        // OAuth clients never enter the email notification list; each client's roles come only
        // from substrings of its scope string, and one client can land in several lists.
        for (IrtOauthClient irtOauthClient : irtOauthClients) {
            AuthorizedUser authorizedUser = IrtOauthClient.toAuthorizedUser(irtOauthClient);
            UserShortInfo userShortInfo = modelMapper.map(authorizedUser, UserShortInfo.class);
            // Matching uses contains on the raw scope string, so a scope is recognized wherever it
            // appears in that string.
            String scopes = irtOauthClient.getDeserializedAdditionalData().getScope();
            // Any one of the four scopes is enough to offer the client as a landscape developer;
            // for example, a client with only transport:approval becomes both a developer and a
            // reviewer.
            if (
                scopes.contains("ticket:create") ||
                    scopes.contains("ticket:run") ||
                    scopes.contains("transport:approval") ||
                    scopes.contains("transport:execution")
            ) {
                landscapeDevelopers.add(userShortInfo);
            }

            if (scopes.contains("transport:approval")) {
                transportReviewers.add(userShortInfo);
            }

            // Executor eligibility for clients is separate from reviewer eligibility, unlike human
            // users, who get both or neither.
            if (scopes.contains("transport:execution")) {
                transportExecutors.add(userShortInfo);
            }
        }

        // The four lists are passed in reviewer, executor, developer, email-notification order to
        // the response constructor.
        UsersWhoCanBeAddedToLandscapeResponse usersWhoCanBeAddedToLandscapeResponse = new UsersWhoCanBeAddedToLandscapeResponse(
                transportReviewers,
                transportExecutors,
                landscapeDevelopers,
                usersForEmailNotification
        );
        return ResponseDto.create().data(usersWhoCanBeAddedToLandscapeResponse);
    }

    /**
     * Rewrites changeBy on each tracked object by looking the current value up in the
     * organization's user-name map fetched with a false flag.
     */
    private void substituteChangeByValue(List<TrackedObject> trackedObjects, String organizationId) {
        Map<String, String> sapUserNameToIrtUserName = userServiceFacade.getSapUserNameToIrtUserName(organizationId, false);
        for (TrackedObject trackedObject : trackedObjects) {
            // The value stored under the current changeBy key is the replacement name; for a map
            // entry "ABC" to "Jane", an object with changeBy "ABC" ends with "Jane".
            String sapUserName = sapUserNameToIrtUserName.get(trackedObject.getChangeBy());
            // Objects whose changeBy has no entry in the map keep their original value instead of
            // being set to null.
            if (sapUserName != null) {
                trackedObject.setChangeBy(sapUserName);
            }
        }
    }
}
