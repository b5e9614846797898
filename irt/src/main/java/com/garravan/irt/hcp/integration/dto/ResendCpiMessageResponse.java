/*
 * Mutable holder pairing a response body and Spring HttpStatus with identifiers and a custom error
 * message; no logic.
 */
package com.garravan.irt.hcp.integration.dto;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.http.HttpStatus;

@Getter
@Setter
@ToString
public class ResendCpiMessageResponse {

    private String body;
    private HttpStatus httpStatus;
    private String messageProcessingLogId;
    private String correlationId;
    private String customErrorMessage;

}
