/*
 * Exposes HTTP endpoints that start a tagging process and read back its results, scoped to the
 * organization of the user that UserServiceFacade resolves. The POST builds a TaggingRequest from
 * the body and the current user, hands it to TaggingProcessApi, and returns only the new process
 * id. Clients then pass that id to the result endpoint, which reads through TaggingProcessManager.
 * The available-results endpoint lists the process ids the manager holds in runtime for the
 * caller's organization.
 */
package com.garravan.irt.changetracking.taggingrule.taggingprocess.rest;

import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.TaggingProcessApi;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.StartTaggingProcessResult;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.api.dto.TaggingRequest;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.process.TaggingProcessManager;
import com.garravan.irt.changetracking.taggingrule.taggingprocess.rest.dto.TaggingRequestDto;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.rest.dto.ResponseDto;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/tagging-rule/process-tagging")
public class TaggingController {

    private static final Logger log = LoggerFactory.getLogger(TaggingController.class);

    private final TaggingProcessApi taggingProcessApi;
    private final TaggingProcessManager taggingProcessManager;
    private final UserServiceFacade userServiceFacade;

    /**
     * Starts tagging for the rule ids in the body. The response carries only the process id, not
     * the outcome, so a client must poll the result endpoint. Only the three listed roles may call
     * it.
     */
    @PostMapping
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTOperator", "ROLE_IRTManager"})
    public ResponseDto tagObjects(@RequestBody TaggingRequestDto taggingRequestDto) {
        log.debug("POST /api/tagging-rule/process-tagging Request Body= {}", taggingRequestDto);
        // The user's name, technical id and organization id go into the request, so the process
        // runs under the caller's identity and tenant rather than under values from the body.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Rule ids and the skip flag are taken from the body as they are, so a missing id list
        // arrives as null. The last argument is always false from this endpoint.
        StartTaggingProcessResult startTaggingProcessResult = taggingProcessApi.tagObjects(
            TaggingRequest.create(
                taggingRequestDto.getTaggingRuleIds(),
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                taggingRequestDto.isSkipInitialSynchronization(),
                false
            )
        );
        return ResponseDto
            .create()
            .data(startTaggingProcessResult.getTaggingProcessId())
            .message("Tagging process was successfully started");
    }

    /**
     * The organization id comes from the facade, never from the request, so a caller only sees ids
     * of its own organization's processes.
     */
    @GetMapping(path = "/results/available", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getIdsOfAvailableTransportProcessResultsInRuntime() {
        log.debug("GET /api/tagging-rule/process-tagging/results/available");
        return ResponseDto
            .create()
            .data(taggingProcessManager.getIdsOfTaggingProcessesInRuntime(userServiceFacade.retrieveOrganizationId()));
    }

    /**
     * Looks up one process by its id within the caller's organization. The third argument is fixed
     * to false here.
     */
    @GetMapping(path = "/result/{taggingProcessId}")
    public ResponseDto getProcessTaggingResult(@PathVariable("taggingProcessId") String taggingProcessId) {
        log.debug("GET /api/tagging-rule/process-tagging/result/{}", taggingProcessId);
        return ResponseDto
            .create()
            .data(taggingProcessManager.getTaggingProcess(taggingProcessId, userServiceFacade.retrieveOrganizationId(), false));
    }

    /**
     * The three collaborators are injected through this constructor and held in final fields.
     */
    public TaggingController(
        final TaggingProcessApi taggingProcessApi,
        final TaggingProcessManager taggingProcessManager,
        final UserServiceFacade userServiceFacade
    ) {
        this.taggingProcessApi = taggingProcessApi;
        this.taggingProcessManager = taggingProcessManager;
        this.userServiceFacade = userServiceFacade;
    }
}
