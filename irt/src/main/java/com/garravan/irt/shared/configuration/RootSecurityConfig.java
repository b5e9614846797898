/*
 * Declares the Spring beans for authentication: a BCrypt password encoder, a checksum verifier
 * keyed by a configured passphrase, a JDBC-backed access-token repository and the token service
 * built on it, two servlet filter registrations and two DAO authentication providers. The
 * DataSource and ChecksumVerifier feed AccessTokensRepository. That repository, the two SSO logout
 * handlers, the event publisher and the logon mode feed AccessTokensService, which backs
 * TokenAuthenticationFilter. Both providers share one password encoder and differ only in user
 * source and account type. A client registration repository that resolves every id to null is
 * registered only when OAuthClientsAreNotConfiguredCondition matches.
 */
package com.garravan.irt.shared.configuration;

import com.garravan.irt.audit.AuditProcessorsFactory;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.dao.IrtOauthClientMapper;
import com.garravan.irt.shared.auth.AccessTokensRepository;
import com.garravan.irt.shared.auth.AccessTokensService;
import com.garravan.irt.shared.auth.ApiClientsUserDetailsService;
import com.garravan.irt.shared.auth.ChecksumVerifier;
import com.garravan.irt.shared.auth.ContextAwareDaoAuthenticationProvider;
import com.garravan.irt.shared.auth.IrtUrlRewriteFilter;
import com.garravan.irt.shared.auth.OAuthClientsAreNotConfiguredCondition;
import com.garravan.irt.shared.auth.TokenAuthenticationFilter;
import com.garravan.irt.shared.auth.config.SessionTimeoutProperties;
import com.garravan.irt.shared.auth.sso.CustomOAuthParameters;
import com.garravan.irt.shared.auth.sso.RevokeSsoSessionHandler;
import com.garravan.irt.shared.auth.sso.SloLogoutHandler;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;

@Import(AuditProcessorsFactory.class)
@EnableConfigurationProperties(SessionTimeoutProperties.class)
public class RootSecurityConfig {

    private static final Logger log = LoggerFactory.getLogger(RootSecurityConfig.class);

    /**
     * Defaults to LOCAL_USERS when the property is unset, and is handed to AccessTokensService as
     * a raw string.
     */
    private final String logonMode;
    /**
     * Defaults to true; decides whether the URL rewrite filter registration is enabled.
     */
    private final boolean enableUrlRewriteFilter;

    public RootSecurityConfig(
        @Value("${irt.logon-mode:LOCAL_USERS}") String logonMode,
        @Value("${irt.config.enable-url-rewrite-filter:true}") boolean enableUrlRewriteFilter
    ) {
        this.logonMode = logonMode;
        this.enableUrlRewriteFilter = enableUrlRewriteFilter;
    }

    /**
     * The one encoder given to both providers, so stored secrets for users and API clients alike
     * are checked as BCrypt hashes.
     */
    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    /**
     * The passphrase placeholder has no default, so the context fails to start if the property is
     * missing.
     */
    @Bean
    public ChecksumVerifier checksumVerifier(@Value("${irt.auth.session-digest-passphrase}") String secretKey) {
        return new ChecksumVerifier(secretKey);
    }

    @Bean
    public AccessTokensRepository customTokenStore(
        DataSource dataSource,
        ChecksumVerifier checksumVerifier,
        SessionTimeoutProperties sessionTimeoutProperties
    ) {
        // The JdbcTemplate is built locally rather than injected, so the repository always uses
        // the same DataSource the application context provides.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
        return new AccessTokensRepository(jdbcTemplate, checksumVerifier, sessionTimeoutProperties);
    }

    @Bean
    public SloLogoutHandler sloLogoutHandler() {
        return new SloLogoutHandler();
    }

    @Bean
    public RevokeSsoSessionHandler revokeSsoSessionHandler(
        RestTemplateBuilder restTemplateBuilder,
        ClientRegistrationRepository clientRegistrationRepository
    ) {
        return new RevokeSsoSessionHandler(restTemplateBuilder, clientRegistrationRepository);
    }

    @Bean
    public AccessTokensService tokenService(
        AccessTokensRepository accessTokensRepository,
        CustomOAuthParameters customOAuthParams,
        SloLogoutHandler sloLogoutHandler,
        RevokeSsoSessionHandler revokeSsoSessionHandler,
        ApplicationEventPublisher appEventPublisher
    ) {
        return new AccessTokensService(
            accessTokensRepository,
            customOAuthParams,
            sloLogoutHandler,
            revokeSsoSessionHandler,
            appEventPublisher,
            logonMode
        );
    }

    @Bean
    public FilterRegistrationBean<IrtUrlRewriteFilter> irtUrlRewriteFilterRegistrationBean(
        @Value("classpath:/urlrewrite.xml") Resource urlRewriteConfigResource
    ) {
        FilterRegistrationBean<IrtUrlRewriteFilter> registration = new FilterRegistrationBean<>();
        registration.setFilter(new IrtUrlRewriteFilter(urlRewriteConfigResource));
        registration.addUrlPatterns("/irt", "/irt/*");
        // A low order value gives high precedence, so this filter runs ahead of registrations with
        // larger order values.
        registration.setOrder(-100);
        // When the property is false, the filter stays a bean but is not added to the servlet
        // container.
        registration.setEnabled(enableUrlRewriteFilter);
        return registration;
    }

    @Bean
    public TokenAuthenticationFilter tokenAuthenticationFilter(AccessTokensService accessTokensService) {
        return new TokenAuthenticationFilter(accessTokensService);
    }

    @Bean
    public FilterRegistrationBean<TokenAuthenticationFilter> tokenAuthenticationFilterRegistrationBean(TokenAuthenticationFilter filter) {
        FilterRegistrationBean<TokenAuthenticationFilter> registration = new FilterRegistrationBean<>(filter);
        // Spring Boot otherwise registers every Filter bean with the servlet container; disabling
        // this registration keeps the filter out of that chain while the bean remains injectable.
        registration.setEnabled(false);
        return registration;
    }

    @Bean
    public ApiClientsUserDetailsService apiClientsUserDetailsService(IrtOauthClientMapper mapper) {
        return new ApiClientsUserDetailsService(mapper);
    }

    @Bean
    @Qualifier("apiKeyAuthProvider")
    public DaoAuthenticationProvider apiKeyAuthProvider(
        ApiClientsUserDetailsService apiClientsUserDetailsService,
        PasswordEncoder passwordEncoder,
        ApplicationEventPublisher eventPublisher,
        Environment env
    ) throws Exception {
        // The API_KEY account type is passed to the provider, setting these authentications apart
        // from IRT_USER logins.
        DaoAuthenticationProvider clientsAuthProvider = new ContextAwareDaoAuthenticationProvider(eventPublisher, env, AccountType.API_KEY);
        clientsAuthProvider.setUserDetailsService(apiClientsUserDetailsService);
        clientsAuthProvider.setPasswordEncoder(passwordEncoder);
        // Checks that a user details service has been set and throws if not, which is why the
        // method declares Exception.
        clientsAuthProvider.afterPropertiesSet();

        return clientsAuthProvider;
    }

    /**
     * Marked primary, so an unqualified DaoAuthenticationProvider injection gets this user
     * provider, and the API-key provider must be asked for by its qualifier.
     */
    @Bean
    @Primary
    public DaoAuthenticationProvider daoAuthenticationProvider(
        @Qualifier("garravanUserDetailsService") UserDetailsService userDetailsService,
        PasswordEncoder passwordEncoder,
        ApplicationEventPublisher eventPublisher,
        Environment environment
    ) {
        DaoAuthenticationProvider daoAuthenticationProvider = new ContextAwareDaoAuthenticationProvider(eventPublisher, environment, AccountType.IRT_USER);
        daoAuthenticationProvider.setUserDetailsService(userDetailsService);
        daoAuthenticationProvider.setPasswordEncoder(passwordEncoder);
        return daoAuthenticationProvider;
    }

    /**
     * Supplies the ClientRegistrationRepository that RevokeSsoSessionHandler needs when no OAuth
     * clients are configured; every lookup returns null, so no client registration is ever found.
     */
    @Bean
    @Conditional(OAuthClientsAreNotConfiguredCondition.class)
    public ClientRegistrationRepository dummyClientsRegistrationRepo() {
        return registrationId -> null;
    }
}
