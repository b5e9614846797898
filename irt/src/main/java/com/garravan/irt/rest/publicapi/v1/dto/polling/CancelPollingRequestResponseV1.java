/*
 * Response body carrying one required message that says which part of a polling request was
 * canceled; Lombok supplies the all-arguments constructor, the accessors and toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.polling;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@Getter
@Setter
@ToString
public class CancelPollingRequestResponseV1 {

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "Information about which part of the polling request was canceled",
            example = "Agent polling request will be canceled"
    )
    private String message;
}
