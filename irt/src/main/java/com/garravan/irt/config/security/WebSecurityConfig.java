package com.garravan.irt.config.security;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.service.SsoUserService;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.GarravanUserDetailsService;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.WebAppAuthenticationSuccessHandler;
import com.garravan.irt.shared.auth.sso.AuthenticationTokenExtractor;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;
import com.garravan.irt.shared.auth.sso.SsoBeansFactory;
import com.garravan.irt.shared.configuration.RootSecurityConfig;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The web security of the service: joins the shared security beans (RootSecurityConfig), the SSO
 * handlers (SsoBeansFactory) and the filter chains (OnPremiseWebSecurityConfig), defines the beans
 * those expect from here, binds the irt.sso settings and switches on the method security that the
 * controllers' @Secured and @PreAuthorize checks rely on.
 */
@Configuration
@EnableWebSecurity
@EnableGlobalMethodSecurity(securedEnabled = true, prePostEnabled = true)
@EnableConfigurationProperties(CustomOAuthParameters.class)
@Import({RootSecurityConfig.class, SsoBeansFactory.class, OnPremiseWebSecurityConfig.class})
public class WebSecurityConfig {

    @Bean("garravanUserDetailsService")
    public GarravanUserDetailsService garravanUserDetailsService(UserServiceFacade userServiceFacade) {
        return new GarravanUserDetailsService(userServiceFacade);
    }

    @Bean
    public WebAppAuthenticationSuccessHandler customAuthenticationSuccessHandler(AccessTokensService accessTokensService) {
        return new WebAppAuthenticationSuccessHandler(accessTokensService);
    }

    @Bean
    public AuthenticationTokenExtractor authenticationTokenExtractor(CustomOAuthParameters customOAuthParameters) {
        return new AuthenticationTokenExtractor(customOAuthParameters);
    }

    /**
     * Users who sign in through SSO or with a JWT belong to the default organisation.
     */
    @Bean
    public SsoUserService ssoUserService(
        UserMapper userMapper,
        UserRoleMapper userRoleMapper,
        PasswordEncoder passwordEncoder,
        @Value("${organization.default.id}") String organizationId,
        AuthenticationTokenExtractor authenticationTokenExtractor,
        AppConfigService appConfigService,
        ApplicationEventPublisher eventPublisher
    ) {
        return new SsoUserService(
            userMapper, userRoleMapper, passwordEncoder, organizationId, authenticationTokenExtractor, appConfigService, eventPublisher
        );
    }

    @Bean
    public JwtAuthenticationFilter jwtAuthenticationFilter(ExternalUserInfoProcessor externalUserInfoProcessor) {
        return new JwtAuthenticationFilter(externalUserInfoProcessor);
    }

    /**
     * Like the token filter's registration in RootSecurityConfig: the filter runs only where the
     * security chain adds it, not once more as a servlet filter of its own.
     */
    @Bean
    public FilterRegistrationBean<JwtAuthenticationFilter> jwtAuthenticationFilterRegistrationBean(JwtAuthenticationFilter filter) {
        FilterRegistrationBean<JwtAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        registration.setEnabled(false);
        return registration;
    }
}
