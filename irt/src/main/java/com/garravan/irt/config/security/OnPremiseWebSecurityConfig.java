/*
 * Security is split into two filter chains: resources, at order 0, serves static files and the
 * mock-data step with no authentication, and filterChain handles every other request. filterChain
 * reads the feature state once, while the bean is built, and uses it to choose the
 * instance-monitoring rules and to turn on form login, SSO login and bearer-token checking. Each
 * enabled mode registers the injected token filter at its own position. The handlers, filters and
 * converter are set once in the constructor and shared by these modes. URL rules are checked in
 * the order they are declared, so the first pattern that matches a request decides its access.
 */
package com.garravan.irt.config.security;

import com.garravan.irt.config.LogonMode;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.CustomBearerTokenResolver;
import com.garravan.irt.shared.auth.JwtAuthenticationFilter;
import com.garravan.irt.shared.auth.RestAuthenticationEntryPoint;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.sso.CustomOAuthRequestResolver;
import com.garravan.irt.shared.auth.sso.SsoAuthenticationFailureHandler;
import com.garravan.irt.shared.auth.sso.SsoSuccessfulAuthHandler;
import com.sap.cloud.security.spring.config.IdentityServicesPropertySourceFactory;

import java.util.Arrays;

import lombok.extern.slf4j.Slf4j;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configurers.ExpressionUrlAuthorizationConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.web.BearerTokenAuthenticationFilter;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.authentication.SavedRequestAwareAuthenticationSuccessHandler;
import org.springframework.security.web.authentication.UsernamePasswordAuthenticationFilter;
import org.springframework.security.web.util.matcher.AndRequestMatcher;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.NegatedRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * The property source is built by IdentityServicesPropertySourceFactory, and
 * ignoreResourceNotFound keeps startup going when that source finds no resource.
 */
@Slf4j
@PropertySource(
    value = "",
    factory = IdentityServicesPropertySourceFactory.class,
    ignoreResourceNotFound = true
)
public class OnPremiseWebSecurityConfig {

    /**
     * Used only as the success handler for form login, so it has an effect only when form logon is
     * enabled.
     */
    private final SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler;
    private final TokenAuthenticationFilter tokenAuthenticationFilter;
    private final JwtAuthenticationFilter jwtAuthenticationFilter;
    private final SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler;
    /**
     * Null when server.ssl.key-store is unset, because the SpEL default resolves to null; it is
     * only written to the SSO log line.
     */
    private final String keystorePath;
    private final SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler;
    private final AppConfigService appConfigService;
    private final CustomOAuthRequestResolver customOAuthRequestResolver;
    /**
     * May be null, because the constructor marks it as not required; it is only handed to the JWT
     * configuration in BTP mode.
     */
    private final Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter;
    private final boolean enableInstanceMonitoring;

    public OnPremiseWebSecurityConfig(
        SavedRequestAwareAuthenticationSuccessHandler customAuthenticationSuccessHandler,
        TokenAuthenticationFilter tokenAuthenticationFilter,
        JwtAuthenticationFilter jwtAuthenticationFilter,
        SsoSuccessfulAuthHandler ssoSuccessfulAuthHandler,
        @Value("${server.ssl.key-store:#{null}}") String keystorePath,
        SsoAuthenticationFailureHandler ssoAuthenticationFailureHandler,
        AppConfigService appConfigService,
        CustomOAuthRequestResolver oAuthRequestResolver,
        @Autowired(required = false) Converter<Jwt, AbstractAuthenticationToken> jwtAuthenticationConverter,
        @Value("${irt.config.instance-monitoring.enabled:false}") boolean enableInstanceMonitoring
    ) {
        this.customAuthenticationSuccessHandler = customAuthenticationSuccessHandler;
        this.tokenAuthenticationFilter = tokenAuthenticationFilter;
        this.jwtAuthenticationFilter = jwtAuthenticationFilter;
        this.ssoSuccessfulAuthHandler = ssoSuccessfulAuthHandler;
        this.keystorePath = keystorePath;
        this.ssoAuthenticationFailureHandler = ssoAuthenticationFailureHandler;
        this.appConfigService = appConfigService;
        this.customOAuthRequestResolver = oAuthRequestResolver;
        this.jwtAuthenticationConverter = jwtAuthenticationConverter;
        this.enableInstanceMonitoring = enableInstanceMonitoring;
    }

    @Autowired
    public void configure(AuthenticationManagerBuilder auth, DaoAuthenticationProvider daoAuthenticationProvider) {
        auth.authenticationProvider(daoAuthenticationProvider);
    }


    @Bean
    public SecurityFilterChain filterChain(HttpSecurity http) throws Exception {
        // Read only once, while the chain is built, so logon settings changed later do not alter
        // the rules of the built chain.
        AppConfigDto featuresState = appConfigService.getFeaturesState();

        HttpSecurity rootSecurityConfig = http
            .antMatcher("/**");
        // STATELESS stops Spring Security from creating an HTTP session, so every request has to
        // authenticate through the filters. Unauthenticated requests on any path go to
        // RestAuthenticationEntryPoint.
        rootSecurityConfig
            .sessionManagement()
            .sessionCreationPolicy(SessionCreationPolicy.STATELESS)
            .and()
            .exceptionHandling()
            .defaultAuthenticationEntryPointFor(new RestAuthenticationEntryPoint(), new AntPathRequestMatcher("/**"));

        // The registry is kept in a local variable so that rules can be added in pieces around the
        // monitoring branch, while the declaration order is kept.
        ExpressionUrlAuthorizationConfigurer<HttpSecurity>.ExpressionInterceptUrlRegistry authorizeRequestsConfig = rootSecurityConfig
            .authorizeRequests();
        authorizeRequestsConfig
            .antMatchers(HttpMethod.GET, "/", "/index.html")
            .permitAll();

        if(enableInstanceMonitoring) {
            // In BTP mode nothing under /instance-monitoring is public, so even the entry page
            // needs the IRTAdmin role.
            if (featuresState.getLogonMode() == LogonMode.BTP_MODE) {
                authorizeRequestsConfig
                    .antMatchers("/instance-monitoring/**")
                    .hasRole("IRTAdmin");
            } else {
                // Outside BTP mode, the monitoring page (GET) and its backend login (POST) are
                // open so an admin can sign in there. Every other monitoring path still needs
                // IRTAdmin.
                authorizeRequestsConfig
                    .antMatchers(HttpMethod.GET, "/instance-monitoring").permitAll()
                    .antMatchers(HttpMethod.POST, "/instance-monitoring/backend/login").permitAll()
                    .antMatchers("/instance-monitoring/**")
                    .hasRole("IRTAdmin");
            }
        } else {
            // With monitoring off, access is denied here before any later permitAll rule could
            // match these paths.
            authorizeRequestsConfig
                .antMatchers("/instance-monitoring/**").denyAll();
        }

        authorizeRequestsConfig
            .antMatchers(HttpMethod.GET, "/health").permitAll()
            .antMatchers("/login").permitAll()
            .antMatchers("/restart").permitAll()
            .antMatchers("/oauth/**").permitAll()
            .antMatchers("/login/oauth2/**").permitAll()
            .antMatchers(HttpMethod.GET, "/v3/api-docs/**").permitAll()
            .antMatchers(HttpMethod.GET, "/swagger-resources/**").permitAll()
            .antMatchers(HttpMethod.GET, "/webjars/**").permitAll()
            .antMatchers(HttpMethod.GET, "/api/public/configuration/features").permitAll()
            .antMatchers(HttpMethod.GET, "/restart").permitAll()
            .antMatchers(HttpMethod.GET, "/actuator/hawtio").permitAll()
            .antMatchers(HttpMethod.GET, "/actuator/hawtio/**").permitAll()
            .antMatchers(HttpMethod.GET, "/actuator/loggers").permitAll()
            .antMatchers(HttpMethod.GET, "/actuator/loggers/**").permitAll()
            .antMatchers(HttpMethod.GET, "/api/scenario-mapping/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/anonymization-variables/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/message/groovy-script/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/message/test-data/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/test-run-result/groovy-script/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/test-case/groovy-scripts-test-data/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/ctt/agent/*/operation-mapping-usage/report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/tracked-object/simplified-iFlow-payload/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/tracked-object/*/message-mappings-comparison-report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/tracked-object/*/message-mapping-report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/tracked-object/reports/cpi-iflow/message-mappings-diff-report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/transport/transport-items/reports/*/message-mappings-diff-report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/ticket/report/*").permitAll()
            .antMatchers(HttpMethod.GET, "/api/idp/**").permitAll()
            .antMatchers(HttpMethod.DELETE, "/tokens/revoke").permitAll()
            .antMatchers("/api/v1/**").permitAll()
            .antMatchers("/api/**").access(
                "hasAnyRole('IRTAdmin', 'IRTSuperUser', 'IRTUser', 'IRTConfigurator', 'IRTOperator', 'IRTManager', 'IRTDevOpsOperator', 'IRTDevOpsConfigurator', 'IRTDevOpsManager', 'IRTLandscapeManager', 'IRTLicenseRequester', 'IRTApplicationManager', 'IRTAgentManager', 'IRTUserManager', 'IRTOAuthClientsManager')"
            )
            .anyRequest()
            .authenticated()
            .and()
            .csrf()
            .disable()
            .headers()
            .xssProtection()
            .and()
            .addHeaderWriter((request, response) -> {
                // Paths starting with /api/v1 get only a strict Referrer-Policy. For example,
                // /api/v1/items receives Referrer-Policy no-referrer and none of the CSP or
                // cross-origin headers.
                if (request.getRequestURI().startsWith("/api/v1")) {
                    response.setHeader("Referrer-Policy", "no-referrer");
                } else {
                    // Monitoring pages get no Content-Security-Policy, though they still get the
                    // referrer and cross-origin headers below. For example,
                    // /instance-monitoring/app gets Cross-Origin-Opener-Policy but no CSP.
                    if (!request.getRequestURI().startsWith("/instance-monitoring")) {
                        response.setHeader(
                            "Content-Security-Policy",
                            "style-src 'self' https://fonts.googleapis.com; script-src 'self'; img-src 'self'; frame-ancestors 'none'"
                        );
                    }
                    response.setHeader("Referrer-Policy", "strict-origin-when-cross-origin");
                    response.setHeader("Cross-Origin-Embedder-Policy", "require-corp");
                    response.setHeader("Cross-Origin-Opener-Policy", "same-origin");
                    response.setHeader("Cross-Origin-Resource-Policy", "same-origin");
                    response.setHeader("X-Permitted-Cross-Domain-Policies", "none");
                }
            });

        // Form login posts to /login, which is permitted above, and reads the user name from the
        // email parameter. A failed login gets a 401 error instead of a redirect back to the login
        // page.
        if (featuresState.isFormLogonEnabled()) {
            log.info("enabling formLogon,  logonMode is : {}", featuresState.getLogonMode());
            http
                .addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .formLogin()
                .loginPage("/#/login")
                .loginProcessingUrl("/login")
                .usernameParameter("email")
                .successHandler(customAuthenticationSuccessHandler)
                .failureHandler((request, response, exception) ->
                    response.sendError(HttpStatus.UNAUTHORIZED.value(), HttpStatus.UNAUTHORIZED.getReasonPhrase())
                );
        }
        // SSO logins go through the custom authorization request resolver and then through the SSO
        // success or failure handler. The oauth2 callback paths are permitted above.
        if (featuresState.isSsoLogonEnabled()) {
            log.info("enabling SSO login, keystore path: {}, logon mode: {}", keystorePath, featuresState.getLogonMode());
            http
                .addFilterAfter(tokenAuthenticationFilter, UsernamePasswordAuthenticationFilter.class)
                .oauth2Login()
                .authorizationEndpoint().authorizationRequestResolver(customOAuthRequestResolver).and()
                .successHandler(ssoSuccessfulAuthHandler)
                .failureHandler(ssoAuthenticationFailureHandler);
        }
        // In BTP mode the token filter runs before bearer-token processing and the JWT filter
        // after it. Tokens are read by CustomBearerTokenResolver, and converted by the injected
        // converter when one exists.
        if (featuresState.getLogonMode().equals(LogonMode.BTP_MODE)) {
            log.info("BTP_MODE is on");
            http
                .addFilterBefore(tokenAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .addFilterAfter(jwtAuthenticationFilter, BearerTokenAuthenticationFilter.class)
                .oauth2ResourceServer()
                .authenticationEntryPoint(new RestAuthenticationEntryPoint())
                .bearerTokenResolver(new CustomBearerTokenResolver())
                .jwt()
                .jwtAuthenticationConverter(jwtAuthenticationConverter);
        }
        // The chain is built only after all conditional modes are applied, so the filters and
        // logins added in the branches above become part of it.
        return http.build();
    }

    /**
     * Order 0 puts this chain ahead of filterChain, so any request it matches never reaches the
     * stateless authentication rules.
     */
    @Bean
    @Order(0)
    public SecurityFilterChain resources(HttpSecurity http) throws Exception {

        // static resources (never an API path) and the mock-data step that test iFlows call are
        // served without authentication, session or CSRF handling
        http
            .requestMatchers(matchers -> {
                    HttpSecurity.RequestMatcherConfigurer configurer = matchers.antMatchers("/api/cpi-testing-mock-data/step/*")
                        .requestMatchers(new AndRequestMatcher(new NegatedRequestMatcher(new AntPathRequestMatcher("/api/**")),
                            new OrRequestMatcher(Arrays.stream(resourcesToIgnore()).map(AntPathRequestMatcher::new).toArray(RequestMatcher[]::new))));
                }
            )
            .authorizeHttpRequests(authorize -> authorize.anyRequest().permitAll())
            .requestCache().disable()
            .csrf().disable()
            .securityContext().disable()
            .sessionManagement().disable();

        return http.build();

    }

    private String[] resourcesToIgnore() {
        return new String[]{
            "/instance-monitoring/**/*.html",
            "/instance-monitoring/**/*.js",
            "/instance-monitoring/**/*.png",
            "/instance-monitoring/**/*.svg",
            "/instance-monitoring/**/*.xml",
            "/instance-monitoring/**/*.properties",
            "/instance-monitoring/**/*.css",
            "/instance-monitoring/**/*.woff",
            "/instance-monitoring/**/*.woff2",
            "/instance-monitoring/**/*.ttf",
            "/instance-monitoring/**/*.ico",

            "/swagger-ui.html",
            "/offline-404.html",
            "/*/**/*.html",
            "/**/*.js",
            "/**/*.png",
            "/**/*.svg",
            "/**/*.xml",
            "/**/*.json",
            "/**/*.properties",
            "/**/*.css",
            "/**/*.woff",
            "/**/*.woff2",
            "/**/*.ttf"
        };
    }
}
