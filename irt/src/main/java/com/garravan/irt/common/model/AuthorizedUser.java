/*
 * Read-only contract for querying a user's identity, organization and roles; it holds no state.
 */
package com.garravan.irt.common.model;

public interface AuthorizedUser {

    String getOrganizationId();

    String getName();

    String getTechnicalId();

    boolean hasUserRole(String userRole);

    boolean isTechnical();
}
