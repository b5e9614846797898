/*
 * Immutable request to import one transport, with a flag to leave the changelist unactivated and
 * the user, organization and SQL-session settings of AbstractProcessRequest. It differs from
 * BatchImportRequest in holding a single id and no generated batch id. Instances come only from
 * create.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
public class ImportRequest extends AbstractProcessRequest {

    @Getter
    private final String transportId;
    @Getter
    private final boolean doNotActivateChangelist;

    private ImportRequest(
        String transportId,
        boolean doNotActivateChangelist,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        // Uses the four-argument superclass constructor, the same one the batch import and
        // rollback requests use.
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.transportId = transportId;
        this.doNotActivateChangelist = doNotActivateChangelist;
    }

    public static ImportRequest create(
        String transportId,
        boolean doNotActivateChangelist,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new ImportRequest(
            transportId,
            doNotActivateChangelist,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            useBatchSqlSession
        );
    }

    public void validate() {
        // A blank transport id and any common-parameter errors are gathered here, then raised
        // together as one IllegalArgumentException by the last call.
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Import request is not valid: ");
        validator.requireStringIsNotBlank(transportId, "Transport Id must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
