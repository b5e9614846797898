/*
 * Issues, resolves and revokes opaque bearer tokens on top of AccessTokensRepository, and
 * publishes audit events for logon and logout. storeToken generates a random token, persists the
 * authentication under its digest, publishes a SuccessfulAuthenticationEvent and returns the raw
 * token. revokeToken resolves the session, deletes it, publishes a UserLogoutEvent and, for SSO
 * users, builds a logout response from LogoutSettings. In BTP_MODE it skips all of that.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.audit.events.SuccessfulAuthenticationEvent;
import com.garravan.irt.audit.events.UserLogoutEvent;
import com.garravan.irt.common.model.IrtAuthenticationToken;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.util.StringMaskUtils;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.LogoutSettings;
import com.garravan.irt.shared.auth.sso.RevokeSsoSessionHandler;
import com.garravan.irt.shared.auth.sso.SloLogoutHandler;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;

@SuppressWarnings("Duplicates")
public class AccessTokensService {

    private static final Logger log = LoggerFactory.getLogger(AccessTokensService.class);

    private final SloLogoutHandler sloLogoutHandler;

    private final RevokeSsoSessionHandler revokeSsoSessionHandler;

    private final LogoutSettings logoutSettings;

    private final AccessTokensRepository accessTokensRepository;

    private final ApplicationEventPublisher eventPublisher;

    private final String logonMode;

    public AccessTokensService(
            AccessTokensRepository accessTokensRepository,
            CustomOAuthParameters customOAuthParameters,
            SloLogoutHandler sloLogoutHandler,
            RevokeSsoSessionHandler revokeSsoSessionHandler,
            ApplicationEventPublisher eventPublisher,
            String logonMode
    ) {
        this.accessTokensRepository = accessTokensRepository;
        // LogoutSettings is read once here and may be null; doLogout checks for that before using
        // it.
        this.logoutSettings = customOAuthParameters.getLogout();
        this.sloLogoutHandler = sloLogoutHandler;
        this.revokeSsoSessionHandler = revokeSsoSessionHandler;
        this.eventPublisher = eventPublisher;
        this.logonMode = logonMode;
    }

    public String storeToken(IrtAuthenticationToken authentication) {
        String token = generateAccessToken();
        accessTokensRepository.storeToken(authentication, token, authentication.getAccountType());
        auditLogonEvent(authentication);
        return token;
    }

    /**
     * 24 random bytes encode to 32 URL-safe Base64 characters with no padding, because 24 is a
     * multiple of 3.
     */
    private String generateAccessToken() {
        SecureRandom secureRandom = new SecureRandom();
        Base64.Encoder base64Encoder = Base64.getUrlEncoder();
        byte[] randomBytes = new byte[24];
        secureRandom.nextBytes(randomBytes);
        return base64Encoder.encodeToString(randomBytes);
    }

    public Authentication retrieveAuthentication(String authToken) {
        return accessTokensRepository.retrieveAuthentication(authToken);
    }

    public LogoutResponseDto revokeToken(String tokenId) {
        try {
            // In BTP_MODE the stored session is neither resolved nor deleted; the caller only gets
            // an SSO_USER response.
            if ("BTP_MODE".equals(logonMode)) {
                return new LogoutResponseDto(AccountType.SSO_USER.name());
            }
            // Resolving first validates the session, and in doing so also updates its last-access
            // time just before the delete. If validation fails, the repository has already deleted
            // the row and throws CredentialsExpiredException, which the catch below handles.
            IrtAuthenticationToken authentication = (IrtAuthenticationToken) retrieveAuthentication(tokenId);
            accessTokensRepository.revokeToken(tokenId);
            auditLogoutEvent(authentication.getPrincipal().toString(), authentication.getOrganizationId());
            LogoutResponseDto result;
            if (AccountType.SSO_USER == authentication.getAccountType()) {
                result = doLogout(authentication);
            } else {
                result = new LogoutResponseDto(authentication.getAccountType().name());
            }
            return result;
        } catch (CredentialsExpiredException | EmptyResultDataAccessException e) {
            String message = String.format("token with ending: %s has already been expired," +
                            " silently returning ok",
                    StringMaskUtils.getMaskedStringEnding(tokenId));
            log.warn(message, e);
            return new LogoutResponseDto(AccountType.IRT_USER.name());
        }
    }

    private void auditLogonEvent(IrtAuthenticationToken authToken) {
        // Authority names lose a leading ROLE_ prefix before auditing, so ROLE_ADMIN is recorded
        // as ADMIN and names without the prefix pass unchanged.
        SuccessfulAuthenticationEvent authenticationEvent = new SuccessfulAuthenticationEvent(this, authToken.getPrincipal().toString(), authToken.getOrganizationId())
            .withAuthoritiesNames((Collection) authToken.getAuthorities().stream()
                .map(GrantedAuthority::getAuthority)
                .map(authorityName -> {
                    if (authorityName.startsWith("ROLE_")) {
                        return authorityName.substring("ROLE_".length());
                    } else {
                        return authorityName;
                    }
                })
                .collect(Collectors.toList())
            ).withAccountType(authToken.getAccountType());
        eventPublisher.publishEvent(authenticationEvent);
    }

    private void auditLogoutEvent(String username, String organizationId) {
        eventPublisher.publishEvent(new UserLogoutEvent(this, username, organizationId));
    }

    /**
     * LogoutSettings are tried in order: a logout URL yields the handler's SLO response, and a
     * revoke-token URL revokes the SSO session and returns null. With neither set, the result is a
     * plain SSO_USER response.
     */
    private LogoutResponseDto doLogout(Authentication authentication) {
        LogoutResponseDto response = null;
        if (logoutSettings != null && !StringUtils.isEmpty(logoutSettings.getUrl())) {
            response = sloLogoutHandler.prepareLogoutResponse(logoutSettings);
        } else if (logoutSettings != null && !StringUtils.isEmpty(logoutSettings.getRevokeTokenUrl())) {
            revokeSsoSessionHandler.revokeSession(logoutSettings, authentication);
        } else {
            response = new LogoutResponseDto(AccountType.SSO_USER.name());
        }
        return response;
    }
}
