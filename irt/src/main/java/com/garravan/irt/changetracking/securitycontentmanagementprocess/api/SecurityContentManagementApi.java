/*
 * Declares one operation that takes a security content management request and returns a String
 * result.
 */
package com.garravan.irt.changetracking.securitycontentmanagementprocess.api;

import com.garravan.irt.changetracking.securitycontentmanagementprocess.api.dto.SecurityContentManagementProcessRequest;

public interface SecurityContentManagementApi {

    String manageSecurityContentObject(SecurityContentManagementProcessRequest securityContentManagementProcessRequest);
}
