/*
 * Response body that returns a list of run ids to the caller, built in one step through the
 * all-args constructor.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class RunTestingTemplatesResponseV1 {

    @Schema(requiredMode = REQUIRED)
    private List<String> testingTemplateRunIds;
}
