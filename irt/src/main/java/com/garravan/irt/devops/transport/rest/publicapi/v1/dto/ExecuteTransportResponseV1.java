/*
 * Carries the identifier of a newly registered transport process; Lombok generates the accessors,
 * toString and the only constructor, which takes processId.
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
public class ExecuteTransportResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Identifier of registered transport process")
    private String processId;
}
