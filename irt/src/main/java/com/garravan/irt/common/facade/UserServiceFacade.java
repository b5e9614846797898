/*
 * Declares access to the current user and organization and to user and client listings.
 * retrieveOrganizationId and retrieveCurrentUserTechnicalId each come as a pair, one overload
 * adding a fromThreadPool flag.
 */
package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.AuthorizedUser;
import com.garravan.irt.common.model.User;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface UserServiceFacade {

    String retrieveOrganizationId();

    String retrieveOrganizationId(boolean fromThreadPool);

    List<User> getAllWithStubbedPasswordAndRoles(String organizationId);

    List<AuthorizedUser> getUsersAndClients(String organizationId, boolean fromThreadPool);

    String retrieveCurrentUserName();

    String retrieveCurrentUserEmail();

    User getUserWithRolesByEmail(String email);

    /**
     * Unlike getUserWithRolesByEmail, this returns its result wrapped in Optional.
     */
    Optional<AuthorizedUser> getUserOrClientByTechnicalId(String technicalId, boolean fromThreadPool);

    /**
     * Returns a String-to-String map for one organization; the boolean parameter is named
     * fromThreadPoll here.
     */
    Map<String, String> getSapUserNameToIrtUserName(String organizationId, boolean fromThreadPoll);

    AuthorizedUser retrieveCurrentUser();

    String retrieveCurrentUserTechnicalId();

    String retrieveCurrentUserTechnicalId(boolean fromThreadPool);
}
