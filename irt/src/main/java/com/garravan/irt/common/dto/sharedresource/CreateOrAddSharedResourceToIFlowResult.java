/*
 * Tracks the progress of one create-or-add shared resource request. It extends
 * AbstractProgressResult, passing along the request id and organization id, and adds the current
 * stage, the request that started the work and an integration flow id. Stage, request and flow id
 * all start null and change only through their setters.
 */
package com.garravan.irt.common.dto.sharedresource;

import com.garravan.irt.common.progress.AbstractProgressResult;

public class CreateOrAddSharedResourceToIFlowResult extends AbstractProgressResult {

    private Stage stage;

    private CreateOrAddSharedResourceToIFlowRequest initialRequest;

    private String iFlowId;

    public CreateOrAddSharedResourceToIFlowResult(String requestId, String organizationId) {
        super(requestId, organizationId);
    }

    /**
     * The last four constants name a success and a failure outcome for creating a resource and for
     * linking one. The class does not enforce any order of moves between stages; it only stores
     * whichever stage a caller sets.
     */
    public enum Stage {
        PREPARING_DATA_FOR_INITIAL_SYNCHRONIZATION,
        INITIAL_SYNCHRONIZATION,
        CREATING_RESOURCE,
        POST_SYNCHRONIZATION,
        LINKING_OBJECTS,
        SHARED_RESOURCE_IS_CREATED_SUCCESSFULLY,
        CREATION_OF_SHARED_RESOURCE_FAILED,
        SHARED_RESOURCE_IS_LINKED_SUCCESSFULLY,
        APPENDING_OF_SHARED_RESOURCE_FAILED
    }

    public Stage getStage() {
        return stage;
    }

    public CreateOrAddSharedResourceToIFlowRequest getInitialRequest() {
        return initialRequest;
    }

    public String getIFlowId() {
        return iFlowId;
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public void setInitialRequest(CreateOrAddSharedResourceToIFlowRequest initialRequest) {
        this.initialRequest = initialRequest;
    }

    /**
     * This flow id is stored apart from initialRequest, which carries its own integrationFlowId,
     * and nothing here keeps the two equal.
     */
    public void setIFlowId(String iFlowId) {
        this.iFlowId = iFlowId;
    }
}
