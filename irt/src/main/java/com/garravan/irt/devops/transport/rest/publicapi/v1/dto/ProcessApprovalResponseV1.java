/*
 * Response body of the public v1 API for an approval operation, carrying just a message that
 * describes the outcome.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class ProcessApprovalResponseV1 {

    /**
     * Marked as required only in the generated API description.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Outcome of the approval operation")
    private String message;
}
