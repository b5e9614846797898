/*
 * Carries a boolean status with a subject, message and error message. Lombok names the status
 * getter isStatus().
 */
package com.garravan.irt.common.dto.response;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString
public class RuleEvaluationResponse {
    private boolean status;
    private String subject;
    private String message;
    private String errorMessage;
}
