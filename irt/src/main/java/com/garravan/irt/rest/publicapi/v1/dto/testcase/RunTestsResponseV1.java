/*
 * Response body holding a list of test run ids; Lombok's all-arguments constructor takes that list
 * as its only argument.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@AllArgsConstructor
public class RunTestsResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private List<String> testRunIds;
}
