/*
 * Pairs a pipeline validation status with optional text content; only getters are generated, so
 * fields are set solely through the constructors.
 */
package com.garravan.irt.common.dto.gitpipelines;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class GitPipelineValidationResult {

    private Status status;
    private String pipelineValidationContent;

    /**
     * pipelineValidationContent stays null with this constructor.
     */
    public GitPipelineValidationResult(Status status) {
        this.status = status;
    }

    public GitPipelineValidationResult(Status status, String pipelineValidationContent) {
        this.status = status;
        this.pipelineValidationContent = pipelineValidationContent;
    }

    public enum Status {VALIDATION_DISABLED, FILE_NOT_FOUND, SUCCESS, ERROR}
}
