/*
 * Wraps Spring Security's default authorization request resolver. Both resolve overloads delegate
 * to it and pass the result through customize, which, when the custom deployment flow is enabled,
 * returns a copy with the configured custom properties merged into its additional parameters.
 */
package com.garravan.irt.shared.auth.sso;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestRedirectFilter;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.stereotype.Component;

/**
 * Resolves SSO authorization requests as Spring Security does by default and, when the custom
 * deployment flow is on (irt.sso.custom-properties set), adds those properties to the
 * authorization request as additional parameters.
 */
@Component
public class CustomOAuthRequestResolver implements OAuth2AuthorizationRequestResolver {

    private final OAuth2AuthorizationRequestResolver defaultResolver;
    private final CustomOAuthParameters customOAuthParameters;

    public CustomOAuthRequestResolver(ClientRegistrationRepository clientRegistrationRepository, CustomOAuthParameters customOAuthParameters) {
        // Uses the redirect filter's default base URI, so this resolver recognizes the same
        // authorization paths that the filter handles by default.
        this.defaultResolver = new DefaultOAuth2AuthorizationRequestResolver(
            clientRegistrationRepository,
            OAuth2AuthorizationRequestRedirectFilter.DEFAULT_AUTHORIZATION_REQUEST_BASE_URI
        );
        this.customOAuthParameters = customOAuthParameters;
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        // A null from the default resolver means the request isn't an authorization request, and
        // customize returns it unchanged.
        return customize(defaultResolver.resolve(request));
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return customize(defaultResolver.resolve(request, clientRegistrationId));
    }

    private OAuth2AuthorizationRequest customize(OAuth2AuthorizationRequest authorizationRequest) {
        // The flag is read on every call, not at construction, so the custom properties are added
        // only while the flow is enabled.
        if (authorizationRequest == null || !customOAuthParameters.isCustomDeploymentFlowEnabled()) {
            return authorizationRequest;
        }
        // Existing parameters keep their order, and putAll lets a custom property with the same
        // name replace the existing value.
        Map<String, Object> additionalParameters = new LinkedHashMap<>(authorizationRequest.getAdditionalParameters());
        additionalParameters.putAll(customOAuthParameters.getCustomProperties());
        // The request can't be changed in place, so a copy is built that carries the merged
        // parameters and takes every other field from the original.
        return OAuth2AuthorizationRequest.from(authorizationRequest)
            .additionalParameters(additionalParameters)
            .build();
    }
}
