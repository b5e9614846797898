/*
 * Records the progress of one mig update process, with the start request's requestId and
 * organizationId passed to the base progress result. It also keeps the originating request, a
 * mutable current stage and a display name.
 */
package com.garravan.irt.changetracking.migupdateprocess.domain;

import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Getter
@Setter
@ToString(callSuper = true)
@Slf4j
public class MigUpdateProcess extends AbstractProgressResult {

    private final StartMigUpdateProcessRequest startMigUpdateProcessRequest;

    private MigUpdateProcessStage stage;

    private String displayedName;

    public MigUpdateProcess(StartMigUpdateProcessRequest startMigUpdateProcessRequest) {
        // A null request throws NullPointerException here, before any field is set.
        super(startMigUpdateProcessRequest.getRequestId(), startMigUpdateProcessRequest.getOrganizationId());
        this.startMigUpdateProcessRequest = startMigUpdateProcessRequest;
    }

}
