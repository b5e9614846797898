/*
 * Response body that carries one string token. It is built through the all-arguments constructor
 * and exposes Lombok getters, setters and toString.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class GenerateTokenToDownloadTestingTemplateRunReportResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED, description = "This token should be used in /api/v1/testing-template-run/report/{token}/download and it will be valid for only one request")
    private String token;
}
