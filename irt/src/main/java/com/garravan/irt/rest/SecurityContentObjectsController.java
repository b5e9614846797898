/*
 * Serves REST endpoints under /api/security-content-objects that list an agent's security content
 * objects, start submission and deletion processes for them, and return a process by id.
 * Submission and deletion both wrap the request body with the current user's name, technical id
 * and organization id in a SecurityContentManagementProcessRequest. They pass it to
 * manageSecurityContentObject and return the string it gives back. The result endpoint asks the
 * manager for a process by the id in the path. The two write endpoints carry @Secured for IRTAdmin
 * or IRTAgentManager. The listing endpoint has no @Secured annotation and instead reports, through
 * UserPermissions, whether the caller holds an admin or configurator role.
 */
package com.garravan.irt.rest;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.SecurityContentManagementApi;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecureContentDeletionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentSubmissionRequestDto;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.domain.SecurityContentManagementProcess;
import com.garravan.irt.changetracking.securitycontentmanagementprocess.process.SecurityContentManagementManager;
import com.garravan.irt.common.dto.securitycontent.SecurityContentGarravanObject;
import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.dto.UserPermissions;
import com.garravan.irt.service.SecurityContentObjectsService;
import com.garravan.irt.service.UserService;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@RestController
@RequestMapping("/api/security-content-objects")
public class SecurityContentObjectsController {

    private static final Logger log = LoggerFactory.getLogger(SecurityContentObjectsController.class);

    private final SecurityContentManagementApi securityContentManagementApi;
    private final SecurityContentManagementManager securityContentManagementManager;
    private final SecurityContentObjectsService securityContentObjectsService;
    private final UserService userService;

    /**
     * Fetches the objects for the agent within the caller's organization. The permission flag is
     * true if the caller holds any one of IRTAdmin, IRTConfigurator or IRTDevOpsConfigurator. A
     * caller holding only IRTAgentManager gets false, even though that role may call the submit
     * and delete endpoints.
     */
    @GetMapping(value = "/agent/{agentId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSecurityContentObjects(@PathVariable("agentId") String agentId) {

        log.debug("GET /api/security-content-objects/agent/{}", agentId);

        List<SecurityContentGarravanObject> securityContentGarravanObjects = securityContentObjectsService.getSecurityContentGarravanObjects(agentId, userService.retrieveOrganizationId());
        boolean adminOrIrtConfiguratorOrIrtDevOpsConfigurator = AuthorizationUtils.isAuthorityGranted("ROLE_IRTAdmin")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTConfigurator")
            || AuthorizationUtils.isAuthorityGranted("ROLE_IRTDevOpsConfigurator");
        UserPermissions userPermissions = UserPermissions.initForSecurityContentObject(adminOrIrtConfiguratorOrIrtDevOpsConfigurator);
        return ResponseDto.create().data(securityContentGarravanObjects).userPermissions(userPermissions);
    }

    @PostMapping(consumes = APPLICATION_JSON_VALUE, produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto submitSecurityContent(@RequestBody SecurityContentSubmissionRequestDto request) {

        log.debug("POST /api/security-content-objects. Request body: {}", request);

        AuthorizedUser currentUser = userService.retrieveCurrentUser();
        // The fourth argument is fixed to false, as it is in the deletion endpoint.
        SecurityContentManagementProcessRequest securityContentManagementProcessRequest = new SecurityContentManagementProcessRequest(
            currentUser.getName(),
            currentUser.getTechnicalId(),
            currentUser.getOrganizationId(),
            false,
            request
        );

        String securityContentObjectRequestId = securityContentManagementApi.manageSecurityContentObject(securityContentManagementProcessRequest);
        return ResponseDto.create().data(securityContentObjectRequestId);
    }

    /**
     * Reads a JSON body on DELETE and builds the same process request as submission, differing
     * only in the payload type. The same manageSecurityContentObject call therefore handles both
     * operations.
     */
    @DeleteMapping(produces = APPLICATION_JSON_VALUE)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTAgentManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto deleteSecurityContent(@RequestBody SecureContentDeletionRequestDto request) {

        log.debug("DELETE /api/security-content-objects. Request body: {}", request);

        AuthorizedUser currentUser = userService.retrieveCurrentUser();
        var securityContentManagementProcessRequest = new SecurityContentManagementProcessRequest(
                currentUser.getName(),
                currentUser.getTechnicalId(),
                currentUser.getOrganizationId(),
                false,
                request
        );

        String securityContentObjectRequestId = securityContentManagementApi.manageSecurityContentObject(securityContentManagementProcessRequest);
        return ResponseDto.create().data(securityContentObjectRequestId);
    }

    /**
     * Takes only the process id from the path, passes it to the manager, and returns the process
     * object as the response data.
     */
    @GetMapping(path = "/result/{processId}", produces = APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getSecurityContentManagementProcess(@PathVariable("processId") String processId) {

        log.debug("GET /api/security-content-objects/result/{}", processId);

        SecurityContentManagementProcess securityContentManagementProcess = securityContentManagementManager.getSecurityContentManagementProcess(processId);
        return ResponseDto.create().data(securityContentManagementProcess);
    }

    /**
     * Constructor injection; the four collaborators are stored in final fields and used by the
     * endpoints above.
     */
    public SecurityContentObjectsController(final SecurityContentManagementApi securityContentManagementApi,
                                            final SecurityContentManagementManager securityContentManagementManager,
                                            final SecurityContentObjectsService securityContentObjectsService,
                                            final UserService userService) {
        this.securityContentManagementApi = securityContentManagementApi;
        this.securityContentManagementManager = securityContentManagementManager;
        this.securityContentObjectsService = securityContentObjectsService;
        this.userService = userService;
    }
}
