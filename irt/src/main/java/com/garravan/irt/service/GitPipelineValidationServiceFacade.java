/*
 * Declares one operation that yields a GitPipelineValidationResult from an Agent and a
 * TrackedObject.
 */
package com.garravan.irt.service;

import com.garravan.irt.common.dto.gitpipelines.GitPipelineValidationResult;
import com.garravan.irt.common.model.Agent;
import com.garravan.irt.common.model.TrackedObject;

public interface GitPipelineValidationServiceFacade {

    GitPipelineValidationResult getPipelineValidationResult(
        Agent agent,
        TrackedObject trackedObject
    );
}
