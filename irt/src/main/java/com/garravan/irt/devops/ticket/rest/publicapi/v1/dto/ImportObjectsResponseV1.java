/*
 * Public API v1 response to an object import request: a single required message, with an all-args
 * constructor and accessors.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@AllArgsConstructor
@ToString
public class ImportObjectsResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "Outcome of the import request")
    private String message;
}
