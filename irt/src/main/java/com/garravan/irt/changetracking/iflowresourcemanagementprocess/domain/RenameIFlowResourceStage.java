/*
 * Stage values that RenameIFlowResourceProcess holds in its changeable stage field.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.domain;

public enum RenameIFlowResourceStage {
    INITIAL_SYNCHRONIZATION,
    RENAME_RESOURCE,
    POST_SYNCHRONIZATION,
    COMPLETED,
    FAILED
}
