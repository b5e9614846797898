package com.garravan.irt.rest.publicapi.v1.dto.integrationobject;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Response body of the request to remove all modules from a PRO system: the id of that request.
 */
@AllArgsConstructor
@Getter
@ToString
public class RemoveAllModulesResponse {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Id of the module removal request")
    private String requestId;
}
