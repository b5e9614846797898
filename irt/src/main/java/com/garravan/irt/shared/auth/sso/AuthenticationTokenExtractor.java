/*
 * Converts an external SSO identity into a UsernamePasswordAuthenticationToken whose details map
 * holds a display name under "name". For an OpenID Connect user, the username, display name and
 * roles come from claims whose keys are set in CustomOAuthParameters, each falling back to a
 * default key when unset, and roles gain a "ROLE_" prefix. For a JWT bearer token, the principal
 * name and authorities are taken from the token as given, and the display name joins the
 * given_name and family_name claims. Both paths use a fixed placeholder in place of real
 * credentials.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.framework.util.AuthorizationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.util.StringUtils;

public class AuthenticationTokenExtractor {

    private static final Logger log = LoggerFactory.getLogger(AuthenticationTokenExtractor.class);

    /**
     * Used when no username mapping is configured; "sub" is the standard OpenID subject claim.
     */
    private static final String DEFAULT_USERNAME_MAPPING_KEY = "sub";
    
    public static final String DEFAULT_ROLES_MAPPING_KEY = "roles";

    public static final String DISPLAY_NAME_CLAIM_MAPPING = "name";

    public static final String PROPERTY_DELIMITER_CHAR = ",";

    private final CustomOAuthParameters oAuthParameters;

    public AuthenticationTokenExtractor(CustomOAuthParameters parameters) {
        this.oAuthParameters = parameters;
    }

    /**
     * Throws BadCredentialsException when the username claim is missing or empty. A missing single
     * display-name claim stores null in the details map.
     */
    public UsernamePasswordAuthenticationToken extract(OidcUser openIdUser) {
        Map<String, Object> claims = openIdUser.getClaims();
        String username = determineUsername(claims);
        String displayName = determineDisplayName(claims);

        Collection<GrantedAuthority> roles = determineRoles(claims);

        // The password slot holds a fixed string, never the user's real credentials.
        UsernamePasswordAuthenticationToken receivedUser = new UsernamePasswordAuthenticationToken(username, "masked_credentials", roles);
        HashMap<String, String> authenticationDetails = new HashMap<>();
        authenticationDetails.put(DISPLAY_NAME_CLAIM_MAPPING, displayName);
        receivedUser.setDetails(authenticationDetails);
        return receivedUser;
    }

    public UsernamePasswordAuthenticationToken extract(JwtAuthenticationToken jwtAuthenticationToken) {
        Jwt token = jwtAuthenticationToken.getToken();

        Map<String, Object> claims = token.getClaims();

        // Missing parts are left out, e.g. given_name "Ann" without family_name gives "Ann".
        String displayName = String.format(
                "%s %s",
                Objects.toString(claims.get("given_name"), ""),
                Objects.toString(claims.get("family_name"), "")
        ).trim();

        // Authorities come from the incoming token unchanged, so neither the "ROLE_" prefix nor
        // the configured roles mapping applies on this path.
        UsernamePasswordAuthenticationToken receivedUser = new UsernamePasswordAuthenticationToken(
                AuthorizationUtils.getPrincipalName(jwtAuthenticationToken),
                "masked_credentials",
                jwtAuthenticationToken.getAuthorities()
        );
        HashMap<String, String> authenticationDetails = new HashMap<>();
        authenticationDetails.put(DISPLAY_NAME_CLAIM_MAPPING, displayName);
        receivedUser.setDetails(authenticationDetails);
        log.debug("extracted user: {}", receivedUser);
        return receivedUser;
    }

    private Collection<GrantedAuthority> determineRoles(Map<String, Object> claims) {
        String rolesKey = determineRolesKey();
        // The claim must be a list of strings or absent; an absent claim yields no authorities.
        List<String> receivedAuthorities = (List<String>) claims.get(rolesKey);
        return transformToAuthorities(receivedAuthorities);
    }

    private String determineRolesKey() {
        String rolesKey = oAuthParameters.getRolesMapping();
        // StringUtils.isEmpty treats both null and "" as unset, so an empty configured value also
        // falls back to "roles".
        if (StringUtils.isEmpty(rolesKey)) {
            rolesKey = DEFAULT_ROLES_MAPPING_KEY;
        }
        return rolesKey;
    }

    private String determineDisplayName(Map<String, Object> claims) {
        String displayNameKey = determineDisplayNameMapping();
        // A comma in the mapping means several claims joined by spaces: "given_name, family_name"
        // with the values Ann and Lee gives "Ann Lee".
        if (displayNameKey.contains(PROPERTY_DELIMITER_CHAR)) {
            return processCompoundDisplayNameMapping(claims, displayNameKey);
        }
        return (String) claims.get(displayNameKey);
    }

    private String processCompoundDisplayNameMapping(Map<String, Object> claims, String usernameKey) {
        String[] multipleProperties = usernameKey.split(PROPERTY_DELIMITER_CHAR);
        StringBuilder accumulator = new StringBuilder();

        for (String singleProperty : multipleProperties) {
            String trimmedMappingName = singleProperty.trim();
            // Names around the commas are trimmed before lookup, and the trailing space left by
            // the last append is removed below.
            accumulator.append((String) claims.get(trimmedMappingName)).append(" ");
        }

        return accumulator.toString().trim();
    }

    private String determineDisplayNameMapping() {
        String displayNameClaimMapping = oAuthParameters.getDisplayNameClaimMapping();
        if (StringUtils.isEmpty(displayNameClaimMapping)) {
            displayNameClaimMapping = DISPLAY_NAME_CLAIM_MAPPING;
        }
        return displayNameClaimMapping;
    }

    private String determineUsername(Map<String, Object> claims) {
        String usernameMapping = determineUsernameKey();

        String username = (String) claims.get(usernameMapping);
        // Only the username claim is mandatory; roles and display name may be absent without
        // failing the login.
        if (StringUtils.isEmpty(username)) {
            throw new BadCredentialsException("SSO setup is configured incorrectly. It's not possible to determine username from received mapping");
        }
        return username;
    }

    private String determineUsernameKey() {
        String usernameMapping = oAuthParameters.getUsernameClaimsMapping();
        if (StringUtils.isEmpty(usernameMapping)) {
            usernameMapping = DEFAULT_USERNAME_MAPPING_KEY;
        }
        return usernameMapping;
    }

    private List<GrantedAuthority> transformToAuthorities(List<String> receivedAuthorities) {
        if (receivedAuthorities == null) {
            return Collections.emptyList();
        }
        ArrayList<GrantedAuthority> result = new ArrayList<>();
        for (String receivedAuthority : receivedAuthorities) {
            // Each role string becomes an authority prefixed with "ROLE_", so "admin" becomes
            // "ROLE_admin". The intersection cast makes the lambda serializable along with the
            // token.
            result.add((GrantedAuthority & Serializable) () -> "ROLE_" + receivedAuthority);
        }
        return result;
    }

}
