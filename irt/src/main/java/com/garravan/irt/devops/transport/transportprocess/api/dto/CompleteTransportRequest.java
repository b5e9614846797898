/*
 * Lists the transports whose processes should be completed, together with the user, organization
 * and SQL-session settings of the base request. Like CompleteBatchImportRequest, it calls the
 * five-argument base constructor with true.
 */
package com.garravan.irt.devops.transport.transportprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

import java.util.List;

@ToString(callSuper = true)
public class CompleteTransportRequest extends AbstractProcessRequest {

    /**
     * Stored as given; a null or empty list is accepted at construction and rejected only when
     * validate runs.
     */
    @Getter private final List<String> transportIds;

    private CompleteTransportRequest(List<String> transportIds, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, true);
        this.transportIds = transportIds;
    }

    public static CompleteTransportRequest create(List<String> transportIds, String currentUserName, String currentUserTechnicalId, String organizationId, boolean useBatchSqlSession) {
        return new CompleteTransportRequest(transportIds, currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession);
    }

    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "Transport completion request is not valid: ");
        // Registers an error instead of throwing at once, so the common-parameter errors can still
        // be added before the single throw.
        validator.requireCollectionIsNotEmpty(transportIds, "Transport Ids must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

}
