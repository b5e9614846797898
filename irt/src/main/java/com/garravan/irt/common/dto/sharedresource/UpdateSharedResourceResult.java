/*
 * Records the progress of one shared resource update. It adds a stage and the request that started
 * the work to the request id and organization id it passes to AbstractProgressResult.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.progress.AbstractProgressResult;

public class UpdateSharedResourceResult extends AbstractProgressResult {

    private Stage stage;
    private UpdateSharedResourceRequest initialRequest;

    public UpdateSharedResourceResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * The stage stays null until setStage is first called. The last two constants name the success
     * and failure outcomes, and nothing here enforces an order between stages.
     */
    public enum Stage {
        PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        UPDATING_RESOURCE,
        POST_SYNCHRONIZATION,
        RESOURCE_IS_UPDATED_SUCCESSFULLY,
        UPDATING_RESOURCE_FAILED
    }

    public Stage getStage() {
        return stage;
    }

    public UpdateSharedResourceRequest getInitialRequest() {
        return initialRequest;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setInitialRequest(UpdateSharedResourceRequest initialRequest) {
        this.initialRequest = initialRequest;
    }
}
