/*
 * Exposes the state of a transport process to API clients, including its stage, completion flag,
 * progress logs, messages, dates and timing values.
 */
package com.garravan.irt.devops.transport.rest.publicapi.v1.dto;

import com.garravan.irt.devops.transport.transportprocess.domain.TransportProcessStage;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Setter
@Getter
@ToString
public class TransportProcessV1 {

    /**
     * The mapper fills this from the process's requestId, not from a property of the same name.
     */
    private String processId;
    private TransportProcessStage stage;
    private boolean finished;
    private List<String> progressLogs;
    private String errorMessage;
    private String infoMessage;

    @Schema(description = "Start date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String startDate;

    @Schema(description = "end date, format: yyyy-MM-dd'T'HH:mm:ss.SSSZ")
    private String endDate;
    private long duration;
    private long timePassed;
}
