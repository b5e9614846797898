/*
 * Declares the SSO success and failure handlers as Spring beans. Both receive the same
 * irt.front-end-url property, so login success and login failure redirect to the same front end.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.shared.auth.AccessTokensService;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizedClientRepository;

public class SsoBeansFactory {

    @Bean
    public SsoSuccessfulAuthHandler ssoWebAppAuthSuccessAuthenticationHandler(
        AccessTokensService accessTokensService,
        ExternalUserInfoProcessor processor,
        @Value("${irt.front-end-url}") String frontEndUrl,
        OAuth2AuthorizedClientRepository oAuth2ClientsRepo
    ) {
        // The other collaborators come from the Spring context; only the front-end URL is read
        // from configuration.
        return new SsoSuccessfulAuthHandler(accessTokensService, processor, frontEndUrl, oAuth2ClientsRepo);
    }

    @Bean
    public SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler(
        @Value("${irt.front-end-url}") String frontEndUrl
    ) {
        return new SsoAuthenticationFailureHandler(frontEndUrl);
    }

}
