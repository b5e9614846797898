/*
 * Carries the parameters for importing a transport, and is built only through two static factories
 * over a private constructor. create serves a standalone import with no replication process id and
 * lets the caller choose whether the changelist is activated. createForReplicationProcess ties the
 * import to a replication process and always passes false for doNotActivateChangelist. Callers run
 * validate before using the request; it checks the transport id and the inherited common
 * parameters, then throws an IllegalArgumentException if any check failed.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString(callSuper = true)
public class ImportRequest extends AbstractProcessRequest {

    private final String transportId;
    /**
     * Null when built through create; only createForReplicationProcess fills it.
     */
    private final String replicationProcessId;
    /**
     * When true, the import leaves the changelist unactivated; replication-process imports always
     * get false here.
     */
    private final boolean doNotActivateChangelist;

    private ImportRequest(
        String transportId,
        String replicationProcessId,
        boolean doNotActivateChangelist,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
        this.transportId = transportId;
        this.replicationProcessId = replicationProcessId;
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
            null,
            doNotActivateChangelist,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            useBatchSqlSession
        );
    }

    public static ImportRequest createForReplicationProcess(
        String transportId,
        String replicationProcessId,
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession
    ) {
        return new ImportRequest(
            transportId,
            replicationProcessId,
            false,
            currentUserName,
            currentUserTechnicalId,
            organizationId,
            useBatchSqlSession
        );
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Import request is not valid: ");
        // The message prefix given to the validator is put before each registered error text, such
        // as the one here for a blank transport id.
        validator.requireStringIsNotBlank(transportId, "Transport Id must be defined");
        validateCommonParams(validator);
        // Called after every check, so the transport id and common-parameter checks have all
        // registered their errors before anything is thrown.
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
