package com.garravan.irt.common.facade;

import com.garravan.irt.common.model.IrtOauthClient;

import java.util.List;

/**
 * Declares one query that lists the IrtOauthClient entries of an organization.
 */
public interface IrtOauthClientServiceFacade {

    List<IrtOauthClient> getIrtOauthClients(String organizationId);
}
