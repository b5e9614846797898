/*
 * Fixes the headline to a transport-unavailable notice and reuses the parent's dependency check,
 * so only the agent context URL varies per instance.
 */
package com.garravan.irt.common.exception;

public class MissingDependenciesForTransportFunctionalityException extends MissingDependenciesException {

    public MissingDependenciesForTransportFunctionalityException(String agentContextUrl) {
        super(
            agentContextUrl,
            "Transport functionality is not available because at least one of the required dependencies is missing."
        );
    }
}
