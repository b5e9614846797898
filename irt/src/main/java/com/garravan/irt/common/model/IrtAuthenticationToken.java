/*
 * Spring Security username/password token that carries the account type as a field and the
 * organization id inside a details map, with a fixed placeholder in place of real credentials.
 */
package com.garravan.irt.common.model;

import com.garravan.irt.common.model.enumeration.AccountType;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

@Getter
@EqualsAndHashCode(callSuper = true)
public class IrtAuthenticationToken extends UsernamePasswordAuthenticationToken {

    static final String ORGANIZATION_ID_KEY = "organizationIdKey";

    private final AccountType accountType;

    public IrtAuthenticationToken(
        String username,
        String organizationId,
        Collection<? extends GrantedAuthority> authorities,
        AccountType accountType
    ) {
        // The three-argument parent constructor marks the token as authenticated, and the
        // credentials argument is a constant placeholder rather than a password.
        super(username, "masked_credentials", authorities);
        this.accountType = accountType;
        Map<String, Object> authenticationDetails = new HashMap<>();
        authenticationDetails.put(ORGANIZATION_ID_KEY, organizationId);
        setDetails(authenticationDetails);
    }

    /**
     * Depends on the details still being the map stored by the constructor, because any other
     * details value would fail the cast.
     */
    public String getOrganizationId() {
        return (String) ((Map) getDetails()).get(ORGANIZATION_ID_KEY);
    }

}
