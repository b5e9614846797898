package com.garravan.irt.common.model.auth;

/**
 * Interface which determine link between user and organization
 */
public interface UserFromOrganization {

    /**
     * return organization id
     *
     * @return - organization id
     */
    String getOrganizationId();

    /**
     * return username
     *
     * @return - username
     */
    String getUsername();

}
