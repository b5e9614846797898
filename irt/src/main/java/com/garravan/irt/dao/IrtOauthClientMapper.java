package com.garravan.irt.dao;

import com.garravan.irt.common.dto.criteria.IrtOauthClientSearchCriteria;
import com.garravan.irt.common.model.IrtOauthClient;
import com.garravan.irt.common.model.OauthClientDetails;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;

/**
 * MyBatis mapper for the OAuth clients of the organizations: the IRT record of a client, its
 * OAuth details (secret, scopes, grant types) and its access tokens, all keyed by the client id.
 */
@Mapper
public interface IrtOauthClientMapper {

    List<IrtOauthClient> searchByCriteria(IrtOauthClientSearchCriteria criteria);

    IrtOauthClient selectByIdAndOrganizationId(String id, String organizationId);

    IrtOauthClient selectByClientId(String clientId);

    /**
     * The OAuth details of the client with the encoded secret and the client's IRT record.
     */
    OauthClientDetails selectDetailsWithSecretsByClientId(String clientId);

    int insert(IrtOauthClient irtOauthClient);

    int insertOauthClientDetails(OauthClientDetails oauthClientDetails);

    int deleteById(String id);

    int deleteOauthAccessTokenByClientId(String clientId);

    int deleteOauthClientDetailsByClientId(String clientId);
}
