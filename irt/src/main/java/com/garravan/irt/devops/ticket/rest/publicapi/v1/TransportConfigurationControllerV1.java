/*
 * Offers a single PUT endpoint under /api/v1/transport-configuration that updates a transport
 * configuration with static values. It first checks landscape access by the landscape name given
 * in the request. It then hands the whole request, together with the current organization id and
 * user name, to TransportConfigurationSimpleService, and answers with a fixed success message.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.devops.landscape.LandscapeAccessValidator;
import com.garravan.irt.devops.ticket.rest.publicapi.v1.dto.UpdateTransportConfigurationWithStaticValuesRequestV1;
import com.garravan.irt.devops.transport.transportconfiguration.TransportConfigurationSimpleService;
import com.garravan.irt.rest.dto.ResponseDto;

import io.swagger.v3.oas.annotations.Operation;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/api/v1/transport-configuration")
@RequiredArgsConstructor
@Slf4j
public class TransportConfigurationControllerV1 {

    private final UserServiceFacade userServiceFacade;
    private final TransportConfigurationSimpleService transportConfigurationSimpleService;
    private final LandscapeAccessValidator landscapeAccessValidator;

    @PutMapping(path = "/update-with-static-values", produces = "application/json")
    @Operation(summary = "Update transport configuration with static values")
    public ResponseDto updateTransportConfigurationWithStaticValues(@RequestBody UpdateTransportConfigurationWithStaticValuesRequestV1 request) {
        log.debug("PUT /api/v1/transport-configuration/update-with-static-values. Request body: {}", request);

        // The access check runs before the update, so a check that throws leaves the configuration
        // untouched.
        landscapeAccessValidator.validateByLandscapeName(
            LandscapeAccessValidator.Operation.UPDATE_TRANSPORT_CONFIGURATION_WITH_STATIC_VALUES, request.getLandscapeName()
        );

        // The organization id and user name come from the authenticated session, never from the
        // request body.
        transportConfigurationSimpleService.updateTransportConfigurationWithStaticValues(
            request, userServiceFacade.retrieveOrganizationId(), userServiceFacade.retrieveCurrentUserName()
        );

        // The reply carries only a fixed message; the saved configuration is not returned.
        return ResponseDto.create()
            .message("Transport Configuration was successfully saved");
    }
}
