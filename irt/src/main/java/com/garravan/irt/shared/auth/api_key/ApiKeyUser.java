package com.garravan.irt.shared.auth.api_key;

import java.util.Collection;

import lombok.Getter;
import lombok.Setter;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.User;

/**
 * The principal of an OAuth client authenticating with its client id and secret (API key); its
 * authorities are the client's scopes.
 */
@Getter
@Setter
public class ApiKeyUser extends User {

    private String organizationId;

    public ApiKeyUser(String clientId, String clientSecret, Collection<? extends GrantedAuthority> authorities) {
        super(clientId, clientSecret, authorities);
    }
}
