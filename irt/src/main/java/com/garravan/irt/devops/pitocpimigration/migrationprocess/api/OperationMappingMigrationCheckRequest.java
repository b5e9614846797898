/*
 * Request for the check step of an operation-mapping migration, naming the operation mapping, the
 * CPI agent and optionally a list of CPI resources. validate requires the two ids plus the
 * inherited common parameters and ignores the resource list.
 */
package com.garravan.irt.devops.pitocpimigration.migrationprocess.api;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import com.garravan.irt.devops.pitocpimigration.dto.CpiResource;

import java.util.List;

public class OperationMappingMigrationCheckRequest extends AbstractProcessRequest {

    private String operationMappingId;
    private String cpiAgentId;
    /**
     * Not validated, so it may be null or empty.
     */
    private List<CpiResource> cpiResources;

    /**
     * Both checks and validateCommonParams register on one Validator before
     * throwIfAtLeastOneErrorRegistered. A failing request yields an IllegalArgumentException
     * prefixed "OperationMappingMigrationCheckRequest is not valid: ".
     */
    public void validate() {
        Validator<IllegalArgumentException> validator = new Validator<>(IllegalArgumentException::new, true, "OperationMappingMigrationCheckRequest is not valid: ");
        validator.requireStringIsNotBlank(operationMappingId, "operationMappingId must be defined");
        validator.requireStringIsNotBlank(cpiAgentId, "cpiAgentId must be defined");
        validateCommonParams(validator);
        validator.throwIfAtLeastOneErrorRegistered();
    }

    public String getOperationMappingId() {
        return operationMappingId;
    }

    public String getCpiAgentId() {
        return cpiAgentId;
    }

    public List<CpiResource> getCpiResources() {
        return cpiResources;
    }

    public void setOperationMappingId(String operationMappingId) {
        this.operationMappingId = operationMappingId;
    }

    public void setCpiAgentId(String cpiAgentId) {
        this.cpiAgentId = cpiAgentId;
    }

    public void setCpiResources(List<CpiResource> cpiResources) {
        this.cpiResources = cpiResources;
    }

    @Override
    public String toString() {
        return "OperationMappingMigrationCheckRequest(" +
                "operationMappingId=" + getOperationMappingId() +
                ", cpiAgentId=" + getCpiAgentId() +
                ", cpiResources=" + getCpiResources() +
                ')';
    }
}
