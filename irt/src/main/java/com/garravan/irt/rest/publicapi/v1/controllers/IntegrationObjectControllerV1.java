/*
 * Public REST API for integration objects under /api/v1/integration-object. Lookup and search
 * forward to the internal IntegrationObjectController and map the data of its ResponseDto to
 * IntegrationObjectV1. Module removal and the two configuration updates use helpers inherited from
 * AbstractIntegrationObjectController, which is built from the services and the Camel
 * ProducerTemplate passed to the constructor. Each endpoint has its own authority: int-object:read
 * for reads, int-object.module:manage for removal and int-object.config:write for configuration
 * changes.
 */
package com.garravan.irt.rest.publicapi.v1.controllers;

import com.garravan.irt.common.dto.request.UpdateTestConfigurationRequest;
import com.garravan.irt.common.model.IntegrationObject;
import com.garravan.irt.rest.IntegrationObjectController;
import com.garravan.irt.rest.abstract_controllers.AbstractIntegrationObjectController;
import com.garravan.irt.rest.dto.ResponseDto;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.IntegrationObjectV1;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.IntegrationObjectsSearchRequestV1;
import com.garravan.irt.rest.publicapi.v1.dto.integrationobject.RemoveAllModulesResponse;
import com.garravan.irt.service.IntegrationObjectService;
import com.garravan.irt.service.UserService;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.responses.ApiResponses;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.security.access.prepost.PreAuthorize;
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
@RequestMapping("/api/v1/integration-object")
public class IntegrationObjectControllerV1 extends AbstractIntegrationObjectController {

    private static final Logger log = LoggerFactory.getLogger(IntegrationObjectControllerV1.class);

    /**
     * Internal controller used by the read endpoints, which only reshape its output into V1
     * objects.
     */
    private final IntegrationObjectController integrationObjectController;

    public IntegrationObjectControllerV1(
        IntegrationObjectService integrationObjectService,
        UserService userService,
        ProducerTemplate producerTemplate,
        IntegrationObjectController integrationObjectController
    ) {
        // The Camel producer template goes only to the superclass. This class never uses it
        // directly.
        super(integrationObjectService, userService, producerTemplate);
        this.integrationObjectController = integrationObjectController;
    }

    @Operation(
        summary = "Get integration object by id"
    )
    @PreAuthorize("hasAuthority('int-object:read')")
    @GetMapping(value = "/{id}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public IntegrationObjectV1 getIntegrationObject(@PathVariable("id") String integrationObjectId) {
        // The response data is cast to a single IntegrationObject and converted to the public V1
        // form.
        ResponseDto responseDto = integrationObjectController.getIntegrationObject(integrationObjectId);
        IntegrationObject integrationObject = (IntegrationObject) responseDto.getData();
        return IntegrationObjectV1.fromIntegrationObject(integrationObject);
    }

    @Operation(
        summary = "Search integration objects"
    )
    @PreAuthorize("hasAuthority('int-object:read')")
    @PostMapping(value = "/search", produces = MediaType.APPLICATION_JSON_VALUE, consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public List<IntegrationObjectV1> getIntegrationObjects(
        @RequestBody IntegrationObjectsSearchRequestV1 integrationObjectRequest
    ) {
        // The V1 search request is forwarded unchanged to the internal controller.
        ResponseDto responseDto = integrationObjectController.getIntegrationObjects(integrationObjectRequest);
        // The data is cast to a list of IntegrationObject. Each element is converted in turn, so
        // the output keeps the internal order, and an empty result gives an empty list.
        List<IntegrationObject> integrationObjects = (List<IntegrationObject>) responseDto.getData();
        List<IntegrationObjectV1> integrationObjectV1List = new ArrayList<>();
        for (IntegrationObject integrationObject : integrationObjects) {
            integrationObjectV1List.add(IntegrationObjectV1.fromIntegrationObject(integrationObject));
        }
        return integrationObjectV1List;
    }

    /**
     * A DELETE keyed by the agent id in the path. The response holds only the request id string
     * that the inherited helper returns.
     */
    @Operation(
        summary = "Remove all modules from PRO system"
    )
    @PreAuthorize("hasAuthority('int-object.module:manage')")
    @DeleteMapping(value = "/remove-all-modules/{agentId}", produces = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    public RemoveAllModulesResponse removeAllModules(
        @PathVariable("agentId") String agentId
    ) {
        log.debug("DELETE /api/v1/integration-object/remove-all-modules/{}", agentId);
        String requestId = doRemoveAllModules(agentId);
        // Wraps the helper's returned id in the response DTO so it is serialized as JSON.
        return new RemoveAllModulesResponse(requestId);
    }

    /**
     * Returns no body. A successful update is signalled by status 200 alone.
     */
    @Operation(
        summary = "Update recording configuration"
    )
    @PreAuthorize("hasAuthority('int-object.config:write')")
    @PutMapping(value = "/{id}/recording-config", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Recording configuration was successfully updated")
    })
    public void updateRecordingConfiguration(
        @PathVariable("id") String integrationObjectId,
        @RequestBody IntegrationObject.RecordingConfiguration request
    ) {
        log.debug("/api/v1/integration-object/{}/recording-config. Request body: {}", integrationObjectId, request);
        // The body binds directly to the domain model's nested RecordingConfiguration, not a V1
        // DTO, so its JSON shape follows that class. The helper gets it together with the path id.
        doUpdateRecordingConfiguration(integrationObjectId, request);
    }

    /**
     * Follows the same pattern as the recording update, but the body is an
     * UpdateTestConfigurationRequest from the common request DTOs.
     */
    @Operation(
        summary = "Update test configuration"
    )
    @PreAuthorize("hasAuthority('int-object.config:write')")
    @PutMapping(value = "/{id}/test-config", consumes = MediaType.APPLICATION_JSON_VALUE)
    @ResponseStatus(HttpStatus.OK)
    @ApiResponses({
        @ApiResponse(responseCode = "200", description = "Test configuration was successfully updated")
    })
    public void updateTestConfiguration(
        @PathVariable("id") String integrationObjectId,
        @RequestBody UpdateTestConfigurationRequest request
    ) {
        log.debug("/api/v1/integration-object/{}/test-config. Request body: {}", integrationObjectId, request);
        // The path id and the body go to the inherited helper unchanged, and nothing is returned
        // to the caller.
        doUpdateTestConfiguration(integrationObjectId, request);
    }
}
