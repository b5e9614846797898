/*
 * Response body that carries a single token string, with Lombok getters, setters, toString and an
 * all-arguments constructor; the schema marks the token as required.
 */
package com.garravan.irt.rest.publicapi.v1.dto.download;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class GenerateTokenToDownloadPayloadResponseV1 {

    @Schema(
            requiredMode = Schema.RequiredMode.REQUIRED,
            description = "This token should be used in /api/v1/download/{token}/download/ and it will be valid for only one request"
    )
    private String token;
}
