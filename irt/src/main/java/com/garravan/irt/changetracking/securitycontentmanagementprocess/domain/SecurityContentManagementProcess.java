/*
 * Holds one security content management request as a progress result, passing its request id and
 * organization id up to the base class and keeping the request itself in a final field. The
 * current stage is the one mutable part; Lombok's class-level setter only generates a setter for
 * it, because the request field is final.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.domain;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;
import com.garravan.irt.common.progress.AbstractProgressResult;

import lombok.Setter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

@Setter
@ToString(callSuper = true)
@Slf4j
public class SecurityContentManagementProcess extends AbstractProgressResult {

    private final SecurityContentManagementProcessRequest securityContentManagementProcessRequest;

    /**
     * Starts as null, since the constructor never assigns it, until a caller sets a stage.
     */
    private SecurityContentManagementStage stage;

    public SecurityContentManagementProcess(SecurityContentManagementProcessRequest securityContentManagementProcessRequest) {
        // The ids are read from the request before the field is assigned, so a null request fails
        // here with a NullPointerException.
        super(securityContentManagementProcessRequest.getRequestId(), securityContentManagementProcessRequest.getOrganizationId());
        this.securityContentManagementProcessRequest = securityContentManagementProcessRequest;
    }

    public SecurityContentManagementProcessRequest getSecurityContentManagementProcessRequest() {
        return securityContentManagementProcessRequest;
    }

    public SecurityContentManagementStage getStage() {
        return stage;
    }

}
