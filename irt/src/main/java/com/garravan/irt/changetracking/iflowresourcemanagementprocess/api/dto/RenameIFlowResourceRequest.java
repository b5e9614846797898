/*
 * Carries a request to rename a tracked iFlow resource on top of the shared process-request
 * fields, checks its own and the common fields in validate, and prints only its own two fields in
 * toString.
 */
package com.garravan.irt.changetracking.iflowresourcemanagementprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

public class RenameIFlowResourceRequest extends AbstractProcessRequest {

    private final String resourceTrackedObjectId;
    private final String newName;

    public RenameIFlowResourceRequest(
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession,
        boolean skipInitialSynchronization,
        String resourceTrackedObjectId,
        String newName) {
        // This constructor passes skipInitialSynchronization on, while the other one leaves that
        // choice to the parent class.
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, skipInitialSynchronization);
        this.resourceTrackedObjectId = resourceTrackedObjectId;
        this.newName = newName;
    }

    public RenameIFlowResourceRequest(
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession,
        String resourceTrackedObjectId,
        String newName) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.resourceTrackedObjectId = resourceTrackedObjectId;
        this.newName = newName;
    }

    public void validate() {
        // The "RenameIFlowResourceRequest is not valid: " prefix and IllegalArgumentException come
        // from this setup, so any failure surfaces as that exception type.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "RenameIFlowResourceRequest is not valid: ");
        validator.requireStringIsNotBlank(resourceTrackedObjectId, "resourceTrackedObjectId must be defined");
        validator.requireStringIsNotBlank(newName, "New resource name must be defined");
        // matches must cover the whole name, so a dot needs at least one character on each side:
        // "script.groovy" and "a.b.c" pass, while ".groovy", "script." and "a/b.xml" fail.
        validator.requireConditionIsMet(() -> newName.matches(".+\\..+") && !newName.contains("/"), "New resource name should contain extension and should not contain '/' symbol");
        // The shared user, organization and session fields go through the same validator, so their
        // messages join the rename-specific ones.
        validateCommonParams(validator);
        // The throw comes only after every check above has been given to the validator.
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public String getResourceTrackedObjectId() {
        return resourceTrackedObjectId;
    }

    public String getNewName() {
        return newName;
    }

    /**
     * The inherited user and organization fields are left out, so log lines show only the resource
     * id and the new name.
     */
    @Override
    public String toString() {
        return "RenameIFlowResourceRequest(" +
            "resourceTrackedObjectId=" + getResourceTrackedObjectId() +
            ", newName=" + getNewName() +
            ")";
    }
}
