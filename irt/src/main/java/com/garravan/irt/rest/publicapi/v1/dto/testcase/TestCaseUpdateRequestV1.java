package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Request body of a test case update. Title, message, partner and landscape id replace the stored
 * values; a null landscape id removes the link to the landscape.
 */
@Getter
@Setter
@ToString
public class TestCaseUpdateRequestV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    private String title;

    private String message;

    private String partner;

    private String landscapeId;
}
