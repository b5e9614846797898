/*
 * Provides a single POST endpoint at /api/cpi-helper-integration. It forwards the JSON request
 * body, together with the organization id from UserService, to CpiHelperIntegrationService and
 * returns the service's response object as the data of a ResponseDto. The handler has no role
 * annotation and does no validation of its own before delegating.
 */
package com.garravan.irt.rest;

import com.garravan.irt.common.dto.request.CpiHelperIntegrationRequest;
import com.garravan.irt.common.dto.response.CpiHelperIntegrationResponse;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.service.CpiHelperIntegrationService;
import com.garravan.irt.service.UserService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/cpi-helper-integration")
public class CpiHelperIntegrationController {

    private static final Logger log = LoggerFactory.getLogger(CpiHelperIntegrationController.class);

    private final UserService userService;
    private final CpiHelperIntegrationService cpiHelperIntegrationService;

    @PostMapping(produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public ResponseDto getDataForCpiHelperIntegration(@RequestBody CpiHelperIntegrationRequest cpiHelperIntegrationRequest) {

        log.debug("POST /api/cpi-helper-integration. Request body: {}", cpiHelperIntegrationRequest);

        // The organization id is resolved for each request and passed next to the body rather than
        // taken from it. The service result is wrapped without any change.
        CpiHelperIntegrationResponse cpiHelperIntegrationResponse = cpiHelperIntegrationService.getDataForCpiHelperIntegration(
            cpiHelperIntegrationRequest,
            userService.retrieveOrganizationId()
        );

        return ResponseDto.create().data(cpiHelperIntegrationResponse);
    }

    public CpiHelperIntegrationController(final UserService userService, final CpiHelperIntegrationService cpiHelperIntegrationService) {
        this.userService = userService;
        this.cpiHelperIntegrationService = cpiHelperIntegrationService;
    }
}
