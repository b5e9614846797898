/*
 * Carries the parameters for importing several transports as one batch: the transport ids, a
 * changelist-activation flag, and the user, organization and SQL-session settings kept by the base
 * request. Instances are built only through create, because the constructor is private, and
 * validate runs its checks against one validator that throws at the end.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

import java.util.List;
import java.util.UUID;

@ToString(callSuper = true)
public class BatchImportRequest extends AbstractProcessRequest {

    /**
     * Generated from a random UUID when each instance is built, so callers cannot supply or change
     * it.
     */
    @Getter
    private final String batchId = UUID.randomUUID().toString();

    @Getter
    private final List<String> transportIds;
    @Getter
    private final boolean doNotActivateChangelist;

    private BatchImportRequest(
        List<String> transportIds,
        boolean doNotActivateChangelist,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.transportIds = transportIds;
        this.doNotActivateChangelist = doNotActivateChangelist;
    }

    public static BatchImportRequest create(
        List<String> transportIds,
        boolean doNotActivateChangelist,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession) {
        return new BatchImportRequest(
            transportIds,
            doNotActivateChangelist,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            useBatchSqlSession
        );
    }

    /**
     * The not-empty check and the inherited common checks register on the same validator, and the
     * throw comes last, so one exception can report every failed check.
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Batch import request is not valid: ");
        validator.requireCollectionIsNotEmpty(transportIds, "Transport Ids must be defined and not empty");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
