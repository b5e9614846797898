/*
 * Response body holding a single testingTemplateRunId; the only constructor requires that id, so
 * there is no no-arg constructor.
 */
package com.garravan.irt.devops.ticket.rest.publicapi.v1.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
@Schema
public class RunTicketResponseV1 {

    @Schema(requiredMode = Schema.RequiredMode.REQUIRED)
    private String testingTemplateRunId;

    public RunTicketResponseV1(String testingTemplateRunId) {
        this.testingTemplateRunId = testingTemplateRunId;
    }
}
