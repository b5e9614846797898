/*
 * Revokes a user's token at the SSO provider during logout by posting a form to the configured
 * revoke URL. revokeSession reads the details map that SsoSuccessfulAuthHandler filled at login,
 * using the same three keys. createHttpHeaders uses the stored registration id to find the client
 * credentials and sends them as HTTP Basic auth. createRequestBody picks which token to send. Any
 * runtime failure is only logged, so the caller always gets an SSO logout response.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.LogoutResponseDto;

import java.util.Base64;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2RefreshToken;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

import static com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler.ACCESS_TOKEN_KEY;
import static com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler.CLIENT_REGISTRATION_KEY;
import static com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler.REFRESH_TOKEN_KEY;
import static java.util.Collections.singletonList;

public class RevokeSsoSessionHandler {

    private static final Logger log = LoggerFactory.getLogger(RevokeSsoSessionHandler.class);

    /**
     * Form field names and token type hint values sent in the revocation body.
     */
    public static final String TOKEN_PARAM_NAME = "token";
    public static final String TOKEN_TYPE_HINT_PARAM_NAME = "token_type_hint";
    public static final String TOKEN_TYPE_HINT_REFRESH_TOKEN = "refresh_token";
    public static final String TOKEN_TYPE_HINT_ACCESS_TOKEN = "access_token";

    private final ClientRegistrationRepository clientRegistrationRepository;
    /**
     * Built once in the constructor from the injected builder and reused for every revocation
     * call.
     */
    private final RestTemplate restTemplate;

    public RevokeSsoSessionHandler(RestTemplateBuilder templateBuilder, ClientRegistrationRepository clientRegistrationRepository) {
        this.restTemplate = templateBuilder.build();
        this.clientRegistrationRepository = clientRegistrationRepository;
    }

    /**
     * Returns the same SSO_USER response whether or not the provider call succeeded.
     */
    public LogoutResponseDto revokeSession(LogoutSettings settings, Authentication authentication) {
        try {
            // A details object that is not a Map throws ClassCastException here, which the catch
            // below handles like any other runtime failure.
            Map<String, Object> authenticationDetails = (Map<String, Object>) authentication.getDetails();
            HttpHeaders headers = createHttpHeaders(authenticationDetails);
            MultiValueMap<String, String> requestBody = createRequestBody(authenticationDetails);
            HttpEntity<MultiValueMap<String, String>> request = new HttpEntity<>(requestBody, headers);
            // The provider's response body is read as a String and discarded; only a thrown
            // exception changes the outcome.
            this.restTemplate.postForObject(settings.getRevokeTokenUrl(), request, String.class);
        } catch (RuntimeException e) {
            // Only the exception's class name and message are logged, with no stack trace, and
            // logout continues.
            log.error("exception occurred during notification external sso service. ErrorType: {}, reason: {}", e.getClass().getSimpleName(), e.getMessage());
        }
        return new LogoutResponseDto(AccountType.SSO_USER.name());
    }

    private HttpHeaders createHttpHeaders(Map<String, Object> details) {
        String ssoRegistrationKey = (String) details.get(CLIENT_REGISTRATION_KEY);
        // The registration id saved at login selects which client's id and secret authenticate
        // this call.
        ClientRegistration clientRegistration = this.clientRegistrationRepository.findByRegistrationId(ssoRegistrationKey);
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        // put replaces any existing Authorization value with a single Basic credential.
        headers.put("Authorization", singletonList(createAuthToken(clientRegistration)));
        return headers;
    }

    private MultiValueMap<String, String> createRequestBody(Map<String, Object> details) {
        MultiValueMap<String, String> map = new LinkedMultiValueMap<>();
        // The refresh token is preferred when present; with both tokens stored, only the refresh
        // token is sent, with hint refresh_token.
        if (details.get(REFRESH_TOKEN_KEY) != null) {
            OAuth2RefreshToken refreshToken = (OAuth2RefreshToken) details.get(REFRESH_TOKEN_KEY);
            map.put(TOKEN_PARAM_NAME, singletonList(refreshToken.getTokenValue()));
            map.put(TOKEN_TYPE_HINT_PARAM_NAME, singletonList(TOKEN_TYPE_HINT_REFRESH_TOKEN));
        } else {
            // Used only when no refresh token was stored at login, with hint access_token.
            OAuth2AccessToken accessToken = (OAuth2AccessToken) details.get(ACCESS_TOKEN_KEY);
            map.put(TOKEN_PARAM_NAME, singletonList(accessToken.getTokenValue()));
            map.put(TOKEN_TYPE_HINT_PARAM_NAME, singletonList(TOKEN_TYPE_HINT_ACCESS_TOKEN));
        }
        return map;
    }

    /**
     * Builds the Basic credential from "clientId:clientSecret"; for id "app" and secret "s" this
     * yields "Basic YXBwOnM=".
     */
    private String createAuthToken(ClientRegistration clientRegistration) {
        String clientId = clientRegistration.getClientId();
        String clientSecret = clientRegistration.getClientSecret();
        String encodedToken = Base64.getEncoder().encodeToString((clientId + ":" + clientSecret).getBytes());
        return "Basic" + " " + encodedToken;
    }
}
