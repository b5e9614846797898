/*
 * Identifies a batch import to complete by its batch id, plus the user, organization and
 * SQL-session settings of the base request. It passes an extra true to the base constructor, as
 * CompleteTransportRequest does and the import, check and rollback requests do not.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

@ToString(callSuper = true)
public class CompleteBatchImportRequest extends AbstractProcessRequest {

    @Getter
    private final String batchId;

    private CompleteBatchImportRequest(String batchId,
                                       String currentUserName,
                                       String currentUserTechnicalId,
                                       String organizationId,
                                       boolean useBatchSqlSession) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, true);
        this.batchId = batchId;
    }

    public static CompleteBatchImportRequest create(String batchId,
                                                    String currentUserName,
                                                    String currentUserTechnicalId,
                                                    String organizationId,
                                                    boolean useBatchSqlSession) {
        return new CompleteBatchImportRequest(batchId, currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Transport completion request is not valid: ");
        // A null, empty or whitespace-only batch id is registered as an error here; the message
        // prefix is the same one used for transport completion requests.
        validator.requireStringIsNotBlank(batchId, "Batch id must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
