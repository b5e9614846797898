/*
 * Carries the parameters for checking the import of several transports: the transport ids, a
 * target agent id, a flag to skip the permissions check, and the user, organization and
 * SQL-session settings of the base request. Construction goes only through create, and neither
 * create nor the constructor checks anything, so validate has to be called separately.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@ToString(callSuper = true)
public class CheckImportRequest extends AbstractProcessRequest {

    @Getter
    private final List<String> transportIds;
    /**
     * Not checked by validate, so it may still be null or blank after validation passes.
     */
    @Getter
    private final String synchronizedTargetAgentId;
    /**
     * Not covered by validate either; it carries whatever the caller passed to create.
     */
    @Getter
    private final boolean skipPermissionsCheck;

    private CheckImportRequest(
        List<String> transportIds,
        String synchronizedTargetAgentId,
        boolean skipPermissionsCheck,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.transportIds = transportIds;
        this.synchronizedTargetAgentId = synchronizedTargetAgentId;
        this.skipPermissionsCheck = skipPermissionsCheck;
    }

    public static CheckImportRequest create(
        List<String> transportIds,
        String synchronizedTargetAgentId,
        boolean skipPermissionsCheck,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new CheckImportRequest(
            transportIds,
            synchronizedTargetAgentId,
            skipPermissionsCheck,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            useBatchSqlSession
        );
    }

    /**
     * Only transportIds gets a field-specific check here; the rest comes from the inherited
     * common-parameter check, and any registered error surfaces as one IllegalArgumentException
     * with this prefix.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Check import request is not valid: ");
        validator.requireCollectionIsNotEmpty(transportIds, "Transport Ids must be defined and not empty");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
