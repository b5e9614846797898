/*
 * Exposes the /oauth/token endpoint for API-key clients. The client id and secret come from an
 * HTTP Basic Authorization header and are checked by the apiKeyAuthProvider. On success, an
 * IrtAuthenticationToken of account type API_KEY is stored through AccessTokensService. The
 * endpoint returns the new bearer token with its scopes joined into one string.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.api_key.ApiKeyUser;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ClientAuthEntryPoint {

    private final AccessTokensService accessTokensService;

    private final DaoAuthenticationProvider apiKeyAuthProvider;

    public ClientAuthEntryPoint(AccessTokensService accessTokensService, @Qualifier("apiKeyAuthProvider") DaoAuthenticationProvider apiKeyAuthProvider) {
        this.accessTokensService = accessTokensService;
        this.apiKeyAuthProvider = apiKeyAuthProvider;
    }

    @PostMapping(
            value = "/oauth/token",
            consumes = "application/x-www-form-urlencoded"
    )
    @ResponseBody
    public TokenResponse authenticateByCustomApiKeyFlow(HttpServletRequest request) {
        // Header parsing throws BadCredentialsException before the provider is called, so
        // malformed requests never reach credential checking.
        UsernamePasswordAuthenticationToken authToken = getAuthHeaderFromRequest(request);
        Authentication authenticationResult = apiKeyAuthProvider.authenticate(authToken);
        if (authenticationResult.isAuthenticated()) {
            ApiKeyUser principal = (ApiKeyUser) authenticationResult.getPrincipal();
            String scopeAsString = condenseToString(authenticationResult.getAuthorities());
            // The stored token carries the provider's authorities unchanged; only the scope string
            // in the response has ROLE_ prefixes removed.
            IrtAuthenticationToken irtAuthenticationToken = new IrtAuthenticationToken(
                    principal.getUsername(),
                    principal.getOrganizationId(),
                    authenticationResult.getAuthorities(), AccountType.API_KEY
            );
            String token = accessTokensService.storeToken(irtAuthenticationToken);
            // expiresIn is a fixed 86400 and is not read from any setting used in this class.
            return TokenResponse.builder()
                    .accessToken(token)
                    .tokenType("bearer")
                    .expiresIn(86400)
                    .scope(scopeAsString).build();
        }
        throw new BadCredentialsException("Invalid credentials!");
    }

    /**
     * Authorities are joined with spaces after dropping a leading ROLE_, so ROLE_read and write
     * become "read write".
     */
    private String condenseToString(Collection<? extends GrantedAuthority> authorities) {
        return authorities.stream()
                .map(authority -> {
                    String authorityAsString = authority.getAuthority();
                    if (authorityAsString.startsWith("ROLE_")) {
                        return authorityAsString.substring("ROLE_".length());
                    } else {
                        return authorityAsString;
                    }
                })
                .collect(Collectors.joining(" "));
    }

    private UsernamePasswordAuthenticationToken getAuthHeaderFromRequest(HttpServletRequest request) {
        String authentication = request.getHeader("Authorization");
        if (StringUtils.isEmpty(authentication)) {
            throw new BadCredentialsException("Permission denied");
        }
        // Only the Basic scheme is accepted; any other header is refused as bad credentials.
        if (!StringUtils.startsWithIgnoreCase(authentication, "Basic ")) {
            throw new BadCredentialsException("Permission denied -  unsupported authentication scheme");
        }
        // Cutting by the length of "Basic " also works for lower-case schemes, which the
        // case-insensitive check above lets through.
        String bareAuthToken = authentication.substring("Basic ".length());
        if (StringUtils.isEmpty(bareAuthToken)) {
            throw new BadCredentialsException("Permission denied -  unsupported authentication scheme");
        }
        String usernamePasswordPair;
        try {
            // Invalid Base64 is turned into BadCredentialsException so the caller sees an
            // authentication failure rather than an IllegalArgumentException.
            usernamePasswordPair = new String(Base64.getDecoder().decode(bareAuthToken), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new BadCredentialsException("Permission denied - username/password pair was sent in invalid format");
        }
        // Only the first colon separates the id from the secret, so a secret may contain colons.
        String[] credentialsParts = usernamePasswordPair.split(":", 2);
        // A decoded value without any colon gives one part and is rejected. An empty id or secret,
        // as in ":secret", still yields two parts and is passed on.
        if (credentialsParts.length != 2) {
            throw new BadCredentialsException("Permission denied - username/password pair was sent in invalid format");
        }
        UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(credentialsParts[0], credentialsParts[1]);
        // WebAuthenticationDetails records request details such as the remote address alongside
        // the credentials.
        authToken.setDetails(new WebAuthenticationDetails(request));
        return authToken;
    }
}
