/*
 * Finishes an OAuth2 login: it accepts only OpenID Connect principals, creates or updates the
 * local user, and loads the authorized client to get its tokens. It then builds an
 * IrtAuthenticationToken whose details map holds the provider tokens and registration id, which
 * RevokeSsoSessionHandler reads at logout. It stores that token through AccessTokensService, sets
 * the returned id as a cookie, and redirects to the front end.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.AccessTokensService;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.oauth2.client.OAuth2AuthorizedClient;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.web.authentication.AuthenticationSuccessHandler;

public class SsoSuccessfulAuthHandler implements AuthenticationSuccessHandler {

    private static final Logger log = LoggerFactory.getLogger(SsoSuccessfulAuthHandler.class);

    /**
     * These keys are shared with RevokeSsoSessionHandler; renaming one side breaks token
     * revocation at logout.
     */
    public static final String ACCESS_TOKEN_KEY = "ACCESS_TOKEN";
    public static final String REFRESH_TOKEN_KEY = "REFRESH_TOKEN";
    public static final String CLIENT_REGISTRATION_KEY = "CLIENT_REGISTRATION_ID";

    private final AccessTokensService accessTokensRepository;
    private final ExternalUserInfoProcessor userInfoProcessor;
    private final String irtFrontendUrl;
    private final OAuth2AuthorizedClientRepository authorizedClientsRepository;

    public SsoSuccessfulAuthHandler(
        AccessTokensService accessTokensRepository,
        ExternalUserInfoProcessor userInfoProcessor,
        String irtFrontendUrl,
        OAuth2AuthorizedClientRepository authorizedClientsRepository
    ) {
        this.accessTokensRepository = accessTokensRepository;
        this.userInfoProcessor = userInfoProcessor;
        this.irtFrontendUrl = irtFrontendUrl;
        this.authorizedClientsRepository = authorizedClientsRepository;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException {
        // The cast assumes the OAuth2 login flow produced the authentication; any other type
        // throws ClassCastException.
        OAuth2AuthenticationToken oAuth2Authentication = (OAuth2AuthenticationToken) authentication;
        OAuth2User principal = oAuth2Authentication.getPrincipal();
        // Plain OAuth2 principals are rejected by throwing, so no user is created and no cookie is
        // set.
        if (principal instanceof OidcUser) {
            OidcUser receivedUserInfo = (OidcUser) principal;
            User updatedUser = userInfoProcessor.createOrUpdate(receivedUserInfo);
            // Loads the authorized client by registration id to get the provider's access and
            // refresh tokens.
            OAuth2AuthorizedClient oAuth2AuthorizedClient = authorizedClientsRepository.loadAuthorizedClient(
                oAuth2Authentication.getAuthorizedClientRegistrationId(),
                oAuth2Authentication,
                request
            );
            IrtAuthenticationToken irtAuthToken = createIrtAuthToken(
                updatedUser,
                oAuth2AuthorizedClient,
                oAuth2Authentication.getAuthorizedClientRegistrationId()
            );
            // The returned string is the session id that becomes the cookie value.
            String accessToken = accessTokensRepository.storeToken(irtAuthToken);
            createCookieAndSendRedirect(response, accessToken);
        } else {
            log.error("only OpenIdConnect protocol is supported for SSO integration");
            throw new AuthenticationServiceException("Illegal authentication scheme, please contact you system admin");
        }
    }

    private IrtAuthenticationToken createIrtAuthToken(User updatedUser, OAuth2AuthorizedClient oAuth2AuthorizedClient, String cloudAuthenticationId) {
        // Each role name gets the ROLE_ prefix, so "ADMIN" becomes "ROLE_ADMIN"; the intersection
        // cast makes the lambda authority Serializable.
        List<GrantedAuthority> assignedRoles = updatedUser.getUserRoles().stream()
            .map(roleName -> (GrantedAuthority & Serializable) () -> "ROLE_" + roleName)
            .collect(Collectors.toList());
        IrtAuthenticationToken authentication = new IrtAuthenticationToken(
            updatedUser.getEmail(),
            updatedUser.getOrganizationId(),
            assignedRoles,
            AccountType.SSO_USER
        );
        ((Map<String, Object>) authentication.getDetails()).put(ACCESS_TOKEN_KEY, oAuth2AuthorizedClient.getAccessToken());
        ((Map<String, Object>) authentication.getDetails()).put(REFRESH_TOKEN_KEY, oAuth2AuthorizedClient.getRefreshToken());
        ((Map<String, Object>) authentication.getDetails()).put(CLIENT_REGISTRATION_KEY, cloudAuthenticationId);
        return authentication;
    }

    private void createCookieAndSendRedirect(HttpServletResponse response, String sessionId) throws IOException {
        // A malformed front-end URL throws MalformedURLException, an IOException that propagates
        // to the caller.
        URL url = new URL(irtFrontendUrl);
        // The cookie holds Base64 of "Bearer " plus the id; for id "abc" this is
        // "QmVhcmVyIGFiYw==".
        String encodedToken = Base64.getEncoder().encodeToString(("Bearer " + sessionId).getBytes());
        // The cookie is scoped to the front-end host, and the Secure flag is added only when that
        // URL uses https.
        response.addHeader(
            "Set-Cookie",
            String.format(
                "Auth-Token=%s; Path=/; Domain=%s; SameSite=Strict; %s",
                encodedToken,
                url.getHost(),
                url.getProtocol().equals("https") ? "Secure" : ""
            )
        );
        // The cookie header is added before sendRedirect, because headers added after the response
        // is committed are ignored.
        response.sendRedirect(irtFrontendUrl);
    }

}
