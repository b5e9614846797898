/*
 * Holds the state of one resource rename run. It keeps the fixed start request and a changeable
 * stage. The request's requestId and organizationId are handed to the progress base class.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@ToString(callSuper = true)
@Slf4j
public class RenameIFlowResourceProcess extends AbstractProgressResult {

    private final StartRenameIFlowResourceRequest startRenameIFlowResourceRequest;
    /**
     * Starts as null, because the constructor leaves it unset.
     */
    private RenameIFlowResourceStage stage;

    public RenameIFlowResourceProcess(StartRenameIFlowResourceRequest startRenameIFlowResourceRequest) {
        super(startRenameIFlowResourceRequest.getRequestId(), startRenameIFlowResourceRequest.getOrganizationId());
        this.startRenameIFlowResourceRequest = startRenameIFlowResourceRequest;
    }
}
