/*
 * Loads an OAuth client by client id and turns it into an ApiKeyUser carrying the client secret,
 * the client's scopes as authorities and its organization id. An unknown id raises
 * UsernameNotFoundException.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.OauthClientDetails;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.shared.auth.api_key.ApiKeyUser;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class ApiClientsUserDetailsService implements UserDetailsService {

    private final IrtOauthClientMapper mapper;

    public ApiClientsUserDetailsService(IrtOauthClientMapper mapper) {
        this.mapper = mapper;
    }

    @Override
    public UserDetails loadUserByUsername(String clientId) {
        OauthClientDetails oAuthClient = mapper.selectDetailsWithSecretsByClientId(clientId);
        if (null == oAuthClient) {
            throw new UsernameNotFoundException(String.format("OAuth client wasn't found by client id %s.", clientId));
        }
        // The scope is split on commas with no trimming, so "read,write" gives authorities "read"
        // and "write". Each authority is a lambda cast to GrantedAuthority and Serializable so the
        // principal can later be serialized into the stored session.
        List<GrantedAuthority> authorityList = Stream.of(oAuthClient.getScope().split(","))
                .map(scopeName -> (GrantedAuthority & Serializable) () -> scopeName)
                .collect(Collectors.toList());
        ApiKeyUser apiUser = new ApiKeyUser(oAuthClient.getClientId(), oAuthClient.getClientSecret(), authorityList);
        apiUser.setOrganizationId(oAuthClient.getIrtOauthClient().getOrganizationId());
        return apiUser;
    }
}
