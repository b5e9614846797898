/*
 * Carries the caller's name, technical id, organization and batch-session flag up to the base
 * request, and adds the target object name and agent id. The request must pass validate before
 * use, which checks the three required text fields.
 */
package com.garravan.irt.changetracking.migupdateprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class MigUpdateRequest extends AbstractProcessRequest {

    private final String agentId;
    private final String objectName;

    public MigUpdateRequest(String objectName, String currentUserName, String currentUserTechnicalId, String agentId,
                            String organizationId, boolean useBatchSqlSession) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, false);
        this.agentId = agentId;
        this.objectName = objectName;
    }

    /**
     * Static alias for the constructor with the same argument order; the first argument becomes
     * objectName.
     */
    public static MigUpdateRequest create(
        String name,
        String currentUserName,
        String currentUserTechnicalId,
        String agentId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new MigUpdateRequest(
            name,
            currentUserName,
            currentUserTechnicalId,
            agentId,
            organizationId,
            useBatchSqlSession
        );
    }

    public void validate() {
        // Each requireStringIsNotBlank registers an error instead of throwing at once. The last
        // call then throws a single IllegalArgumentException if at least one check failed, so
        // blank objectName, agentId and organizationId can be reported together.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "MigUpdate request is not valid: ");
        validator.requireStringIsNotBlank(objectName, "objectName must be defined");
        validator.requireStringIsNotBlank(agentId, "agentId must be defined");
        validator.requireStringIsNotBlank(organizationId, "organization id must be defined");
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
