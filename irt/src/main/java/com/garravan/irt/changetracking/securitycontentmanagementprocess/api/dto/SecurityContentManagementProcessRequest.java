/*
 * Wraps one security content DTO together with the caller's user and organization context as a
 * process request. validate builds one validator, runs the common parameter checks and the DTO's
 * own checks, then throws once with every registered error. getAgentId and getOperation read
 * straight through to the wrapped DTO.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto;

import com.garravan.irt.common.progress.AbstractProcessRequest;
import com.garravan.irt.common.util.Validator;
import lombok.Getter;
import lombok.ToString;

import java.util.UUID;

@ToString
@Getter
public class SecurityContentManagementProcessRequest extends AbstractProcessRequest {

    private final SecurityContentRequestDto securityContentRequestDto;

    /**
     * A fresh random UUID is assigned to every instance at construction and cannot be changed
     * afterwards.
     */
    private final String requestId = UUID.randomUUID().toString();

    public SecurityContentManagementProcessRequest(
        String currentUserName,
        String currentUserTechnicalId,
        String organizationId,
        boolean useBatchSqlSession,
        SecurityContentRequestDto securityContentRequestDto
    ) {
        super(currentUserName, currentUserTechnicalId, organizationId, useBatchSqlSession, true);
        this.securityContentRequestDto = securityContentRequestDto;
    }

    /**
     * Has no null guard, so it throws a NullPointerException when the wrapped DTO is null;
     * getOperation below behaves the same way.
     */
    public String getAgentId() {
        return securityContentRequestDto.getAgentId();
    }

    public SecurityContentRequestDto.Operation getOperation() {
        return securityContentRequestDto.getOperation();
    }

    public void validate() {
        // Every check below registers its failure under this message prefix, and the throw at the
        // end reports them together.
        Validator<IllegalArgumentException> validator = new Validator<>(
            IllegalArgumentException::new,
            true,
            "SecurityContentManagementProcessRequest is not valid: "
        );
        validator.requireObjectIsNotNull(securityContentRequestDto, "securityContentRequestDto can't be null");
        validateCommonParams(validator);
        // Keeps a null DTO from causing a NullPointerException here; that case is already recorded
        // by the null check above.
        if (securityContentRequestDto != null) {
            securityContentRequestDto.validate(validator);
        }
        validator.throwIfAtLeastOneErrorRegistered();
    }
}
