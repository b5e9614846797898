/*
 * Names a single transport to roll back, plus the user, organization and SQL-session settings of
 * the base request. Instances come only from create, and validate checks the id and the common
 * parameters.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
public class RollbackRequest extends AbstractProcessRequest {

    @Getter
    private final String transportId;

    private RollbackRequest(String transportId, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.transportId = transportId;
    }

    public static RollbackRequest create(String transportId, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        return new RollbackRequest(transportId, currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Rollback request is not valid: ");
        // A blank id is registered as an error rather than thrown immediately, so the inherited
        // checks below still run and the single throw at the end can report both.
        validator.requireStringIsNotBlank(transportId, "Transport Id must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
