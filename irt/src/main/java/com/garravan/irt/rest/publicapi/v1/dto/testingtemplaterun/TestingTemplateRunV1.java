/*
 * Public v1 view of a testing-template run: its ids, who ran it and when, per-outcome test case
 * counters, result status, report id and email flags. Most fields are marked required in the
 * OpenAPI schema, but resultStatus, excelReportId, lastReportBuildDate and resultNotificationDelay
 * are not.
 */
package com.garravan.irt.rest.publicapi.v1.dto.testingtemplaterun;

import com.garravan.irt.common.model.enumeration.ResultStatus;

import io.swagger.v3.oas.annotations.media.Schema;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.util.Date;

@Getter
@Setter
@ToString
public class TestingTemplateRunV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String id;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testingTemplateId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private Date runDate;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String runBy;

    /**
     * The counters are primitive ints, so they default to zero and can never be null.
     */
    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int testCaseCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int successfulCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int failedCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int notComparedCount;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private int unfinishedCount;

    /**
     * This is the ResultStatus enum, while the search request takes the status as a plain string.
     */
    private ResultStatus resultStatus;

    private String excelReportId;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean shouldBeSentByEmail;

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private boolean sentByEmail;

    private Date lastReportBuildDate;

    /**
     * This is a primitive int, so it reads as zero when unset, even though the schema leaves it
     * optional.
     */
    private int resultNotificationDelay;
}
