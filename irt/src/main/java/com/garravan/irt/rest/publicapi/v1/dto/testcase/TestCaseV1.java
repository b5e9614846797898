/*
 * Public API form of a test case, carrying the base fields that the mapper copies from the
 * TestCase model; the extended form subclasses it to add count and last-run fields.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testcase;

import com.garravan.irt.common.model.enumeration.ProcessingType;
import com.garravan.irt.common.model.enumeration.TestCaseType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class TestCaseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String agentObjectId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date creationDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String createdBy;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private ProcessingType processingType;

    /**
     * Unlike the other fields, title, message and partner are not marked required in the schema,
     * so they may be null.
     */
    private String title;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private TestCaseType testCaseType;

    @Schema(example = "AUTO")
    private String message;

    @Schema(example = "AUTO")
    private String partner;
}
