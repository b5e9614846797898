/*
 * Exposes two JSON endpoints under /api/mig that drive a guideline update process which enables
 * all segments and fields. The PUT endpoint starts the process for a named object and agent, and
 * returns the new process id. The GET endpoint takes that id and returns the process held by the
 * manager. Clients must therefore call the PUT endpoint first, because it is the only source of
 * the id the GET endpoint needs. Both endpoints pass batch mode as false.
 */
package com.garravan.irt.changetracking.migupdateprocess.rest;

import com.garravan.irt.changetracking.migupdateprocess.api.MessageImplementationGuidelineUpdateProcessApi;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.MigUpdateRequest;
import com.garravan.irt.changetracking.migupdateprocess.api.dto.StartMigUpdateProcessResult;
import com.garravan.irt.changetracking.migupdateprocess.process.MigUpdateProcessManager;
import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.rest.dto.ResponseDto;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/mig")
@AllArgsConstructor
@Slf4j
public class MigUpdateController {

    private final MessageImplementationGuidelineUpdateProcessApi messageImplementationGuidelineUpdateProcessApi;
    private final MigUpdateProcessManager migUpdateProcessManager;
    private final UserServiceFacade userServiceFacade;

    @PutMapping(
        value = "/{objectName}/agent/{agentId}/enable-all-segments",
        produces = MediaType.APPLICATION_JSON_VALUE,
        consumes = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto activateAllSegmentsAndFields(
        @PathVariable String objectName,
        @PathVariable String agentId
    ) {
        log.debug("PUT /api/mig/{}/agent/{}/enable-all-segments", objectName, agentId);
        // The current user supplies the name, technical id and organization id for the request,
        // next to the path values for object and agent.
        AuthorizedUser currentUser = userServiceFacade.retrieveCurrentUser();
        // Requests from this endpoint are never batch requests, so the flag is always false here.
        boolean batchMode = false;
        StartMigUpdateProcessResult startMigUpdateProcessResult = messageImplementationGuidelineUpdateProcessApi.enableAllSegmentsAndFields(
            MigUpdateRequest.create(
                objectName,
                currentUser.getName(),
                currentUser.getTechnicalId(),
                agentId,
                currentUser.getOrganizationId(),
                batchMode
            )
        );
        // Only the process id is sent back, and the client passes it to the result endpoint below.
        return ResponseDto.create()
            .data(startMigUpdateProcessResult.getMigUpdateProcessId())
            .message("Mig update all elements was successfully started");
    }

    @GetMapping(
        path = "/enable-all-segments/result/{migUpdateProcessId}",
        produces = MediaType.APPLICATION_JSON_VALUE
    )
    public ResponseDto getAllSegmentsAndFieldsResult(
        @PathVariable("migUpdateProcessId") String migUpdateProcessId
    ) {
        log.debug("GET /api/mig/enable-all-segments/result/{}", migUpdateProcessId);
        // The caller's own organization id goes to the manager with the process id, so the lookup
        // happens in the caller's organization.
        String organizationId = userServiceFacade.retrieveOrganizationId();
        boolean batchMode = false;
        return ResponseDto.create().data(migUpdateProcessManager.getMigUpdateProcess(
            migUpdateProcessId, organizationId, batchMode
        ));
    }
}
