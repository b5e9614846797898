/*
 * Exposes POST /api/replication/start to the three roles listed in @Secured. The request is
 * checked for landscape access, then stamped with the caller's organization and technical id, and
 * passed to ReplicationService. The fixed response message is returned once processReplication
 * returns.
 */
package com.garravan.irt.devops.replication.rest;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.replication.ReplicationService;
import com.garravan.irt.devops.replication.dto.ReplicationRequest;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.AllArgsConstructor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@AllArgsConstructor
@RequestMapping("/api/replication")
public class ReplicationController {

    private static final Logger log = LoggerFactory.getLogger(ReplicationController.class);

    private final UserServiceFacade userServiceFacade;

    private final LandscapeAccessValidator landscapeAccessValidator;

    private final ReplicationService replicationService;

    @PostMapping(
        path = "/start",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTDevOpsOperator", "ROLE_IRTDevOpsManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto startReplication(
        @RequestBody ReplicationRequest replicationRequest
    ) {
        log.debug("POST /api/replication/start. Body: {}", replicationRequest);
        // Access is checked before the request is changed or passed on. If this validation throws,
        // replication is never started.
        landscapeAccessValidator.validateByLandscapeId(
            LandscapeAccessValidator.Operation.START_REPLICATION,
            replicationRequest.getLandscapeId()
        );
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Organization and executor come from the authenticated user, never from the request body.
        // Those fields are @JsonIgnore on ReplicationRequest, so a client cannot supply them.
        replicationRequest.setOrganizationId(currentUser.getOrganizationId());
        replicationRequest.setExecutedBy(currentUser.getTechnicalId());
        replicationService.processReplication(replicationRequest, false);
        return ResponseDto.create().message("Replication was started");
    }
}
