/*
 * API view of a testing template returned by the public v1 endpoints, filled by the struct mapper.
 * The schema marks identity, creator and flag fields as required, while the run statistics are
 * optional.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplate;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import static io.swagger.v3.oas.annotations.media.Schema.RequiredMode.REQUIRED;

@Getter
@Setter
@ToString
public class TestingTemplateV1 {

    @Schema(requiredMode = REQUIRED)
    private String id;
    @Schema(requiredMode = REQUIRED)
    private String title;
    @Schema(requiredMode = REQUIRED)
    private Date creationDate;
    @Schema(requiredMode = REQUIRED)
    private String createdBy;
    @Schema(requiredMode = REQUIRED)
    private boolean scheduled;
    @Schema(requiredMode = REQUIRED)
    private boolean emailNotification;
    @Schema(requiredMode = REQUIRED)
    private boolean useDefaultTestSystems;
    /**
     * Counters are primitive ints, so they read 0 rather than null when the source had no value.
     */
    private int totalRuns;
    private int totalSuccessfulRuns;
    private int countOfInboundMessages;
    /**
     * The only optional field that is an object, so it can be null when no status is set.
     */
    private ResultStatus lastRunStatus;
    private int countOfTestCases;
    private int countOfRecordings;
}
