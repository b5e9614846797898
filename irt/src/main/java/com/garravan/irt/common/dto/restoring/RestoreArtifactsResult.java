/*
 * Progress result of one artifact restore, identified by request and organization ids passed to
 * the superclass. It records the current stage, the request that started the run, an overall error
 * message, and error messages per artifact id and per package name.
 */
package com.garravan.irt.common.dto.restoring;

import com.garravan.irt.common.progress.AbstractProgressResult;
import lombok.Getter;
import lombok.Setter;

import java.util.Map;

@Getter
@Setter
public class RestoreArtifactsResult extends AbstractProgressResult {

    private Stage stage;
    private RestoreArtifactsRequest initialRequest;
    /**
     * Maps an artifact id to the error message recorded for that artifact.
     */
    private Map<String, String> artifactIdToErrorMessage;
    private String errorMessage;
    private Map<String, String> packageNameToErrorMessage;

    public RestoreArtifactsResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    public enum Stage {
        PREPARING_DATA_FOR_ARTIFACTS_RESTORING,
        INITIAL_SYNCHRONIZATION,
        RESTORING_ARTIFACTS,
        POST_SYNCHRONIZATION,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY,
        ARTIFACTS_ARE_UPLOADED_SUCCESSFULLY_WITH_WARNINGS,
        ARTIFACTS_UPLOADING_FAILED
    }

}
