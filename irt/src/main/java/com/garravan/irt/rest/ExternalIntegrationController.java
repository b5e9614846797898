/*
 * Serves create, read, update and delete of external integrations for the caller's organization,
 * as UTF-8 JSON. Each handler first asks UserService for the organization id, and create and
 * update also ask for the current user name. It then delegates to ExternalIntegrationService and
 * wraps the result or a confirmation message in a ResponseDto. The read endpoints carry no role
 * annotation. Create, update and delete are limited to the IRTAdmin and IRTApplicationManager
 * roles.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.criteria.ExternalIntegrationSearchCriteria;
import com.garravan.irt.common.dto.request.CreateOrUpdateExternalIntegrationRequest;
import com.garravan.irt.common.model.ExternalIntegration;
import com.garravan.irt.common.model.enumeration.ExternalIntegrationType;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.ExternalIntegrationService;
import com.garravan.irt.service.UserService;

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
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/external-integration")
public class ExternalIntegrationController {

    private static final Logger log = LoggerFactory.getLogger(ExternalIntegrationController.class);

    private final ExternalIntegrationService externalIntegrationService;
    private final UserService userService;

    @GetMapping(
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllExternalIntegrations() {
        log.debug("GET /api/external-integration");
        // Returns every integration the service finds for the organization, with no filter on
        // type.
        return ResponseDto.create()
            .data(
                externalIntegrationService.getAllExternalIntegrations(
                    userService.retrieveOrganizationId()
                )
            );
    }

    @GetMapping(path = "/http",
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8")
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getAllHttpExternalIntegrations() {
        log.debug("GET /api/external-integration/http");
        // The criteria start from the organization id and are narrowed to HTTP integrations, so
        // this list is a subset of the one from the root GET. Other criteria fields keep whatever
        // the constructor sets.
        ExternalIntegrationSearchCriteria externalIntegrationSearchCriteria =
                new ExternalIntegrationSearchCriteria(userService.retrieveOrganizationId());
        externalIntegrationSearchCriteria.setIntegrationType(ExternalIntegrationType.HTTP);
        List<ExternalIntegration> externalIntegrations = externalIntegrationService.searchByCriteria(externalIntegrationSearchCriteria);
        return ResponseDto.create()
                .data(externalIntegrations);
    }

    @PostMapping(
        consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8",
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto createExternalIntegration(@RequestBody CreateOrUpdateExternalIntegrationRequest createExternalIntegrationRequest) {
        log.debug("POST /api/external-integration. Request body: {}", createExternalIntegrationRequest);
        // The organization and the current user name are passed along with the request. The
        // message is built from the name on the returned integration, not the one in the request,
        // so it reflects what the service stored.
        ExternalIntegration externalIntegration = externalIntegrationService.createExternalIntegration(
            createExternalIntegrationRequest,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .message(
                String.format("Integration %s was successfully created", externalIntegration.getName())
            );
    }

    @PutMapping(
        path = "/{id}",
        consumes = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8",
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto updateExternalIntegration(
        @PathVariable("id") String id,
        @RequestBody CreateOrUpdateExternalIntegrationRequest updateExternalIntegrationRequest
    ) {
        log.debug("PUT /api/external-integration. Request body: {}", updateExternalIntegrationRequest);
        // The id comes from the path, while the body uses the same request type as create. The
        // caller's organization is passed alongside the id.
        ExternalIntegration externalIntegration = externalIntegrationService.updateExternalIntegration(
            id,
            updateExternalIntegrationRequest,
            userService.retrieveOrganizationId(),
            userService.retrieveCurrentUserName()
        );
        return ResponseDto.create()
            .message(
                String.format("Integration %s was successfully updated", externalIntegration.getName())
            );
    }

    @DeleteMapping(
        path = "/{id}",
        produces = MediaType.APPLICATION_JSON_VALUE + ";charset=UTF-8"
    )
    @ResponseStatus(HttpStatus.OK)
    @Secured({"ROLE_IRTAdmin", "ROLE_IRTApplicationManager"})
    public ResponseDto deleteExternalIntegration(@PathVariable("id") String id) {
        log.debug("DELETE /api/external-integration. Request body: {}", id);
        // Only the path id and the organization are sent. The reply names no integration because
        // the delete returns nothing.
        externalIntegrationService.deleteExternalIntegration(id, userService.retrieveOrganizationId());
        return ResponseDto.create()
            .message("Integration was successfully deleted");
    }

    /**
     * Both services arrive through this constructor, which Spring uses for injection because it is
     * the only one.
     */
    public ExternalIntegrationController(ExternalIntegrationService externalIntegrationService, UserService userService) {
        this.externalIntegrationService = externalIntegrationService;
        this.userService = userService;
    }
}
