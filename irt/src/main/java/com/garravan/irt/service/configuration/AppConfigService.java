/*
 * Checks SSO-related settings once after construction and builds the feature-state DTO sent to
 * clients. At startup, when the logon mode is SSO_USERS or MIXED_MODE, it fails fast if no SSO
 * login page URL is set, or if no SSL keystore is configured and SSO over HTTP is not allowed.
 * getFeaturesState reports the logon mode, the JVM specification version and an optional login
 * start URL. It also decides whether demo logon is on from the demo flag, LOCAL_USERS mode and the
 * state of the superUser account in the user store.
 */
package com.garravan.irt.service.configuration;

import com.garravan.irt.common.model.User;
import com.garravan.irt.config.IrtConfigurationProperties;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.rest.dto.AppConfigDto;

import java.util.Optional;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.security.crypto.password.PasswordEncoder;

public class AppConfigService {

    private static final Logger log = LoggerFactory.getLogger(AppConfigService.class);

    private final Environment environment;
    private final UserMapper userMapper;
    private final PasswordEncoder passwordEncoder;
    private final IrtConfigurationProperties irtAppConfig;

    public AppConfigService(
        Environment environment,
        UserMapper userMapper,
        PasswordEncoder passwordEncoder,
        IrtConfigurationProperties irtAppConfig
    ) {
        this.environment = environment;
        this.userMapper = userMapper;
        this.passwordEncoder = passwordEncoder;
        this.irtAppConfig = irtAppConfig;
    }

    /**
     * Runs once after construction; an IllegalArgumentException thrown here fails bean creation,
     * so the application does not start. The login page check runs first, so when both settings
     * are missing the login page error is the one reported.
     */
    @PostConstruct
    public void verifyCorrectnessEnvironmentVariables() {
        LogonMode logonMode = irtAppConfig.getLogonMode();
        verifyWhetherSsoLoginPageWasSet(logonMode);
        verifyKeyStoreAndDeploymentMode(logonMode);
    }

    private void verifyKeyStoreAndDeploymentMode(LogonMode logonMode) {
        if (isSsoEnabled(logonMode)) {
            String pathToKeystore = environment.getProperty("server.ssl.key-store");
            // An empty or absent key-store path means the server is not serving SSL itself; with
            // SSO on, that is rejected unless the sso-over-http-allowed flag is true.
            if (StringUtils.isEmpty(pathToKeystore) && !irtAppConfig.isSsoOverHttpAllowed()) {
                throw new IllegalArgumentException("It's not allowed to launch IRT with SSO logon in http mode" +
                    "If you want to deploy IRT behind load-balancer please override property: 'irt.sso-over-http-allowed=true'");
            }
        }
    }

    private void verifyWhetherSsoLoginPageWasSet(LogonMode logonMode) {
        if (isSsoEnabled(logonMode)) {
            // The same property later supplies the SSO login start URL in getFeaturesState for
            // these modes.
            String loginPageParam = environment.getProperty("irt.sso.sso-login-page-url");
            if (StringUtils.isEmpty(loginPageParam)) {
                throw new IllegalArgumentException("irt.sso.sso-login-page-url" +
                    " param is required for SSO_USERS or" +
                    "    MIXED_MODE logon configurations");
            }
        }
    }

    /**
     * Only SSO_USERS and MIXED_MODE count as SSO; any other mode, including BTP_MODE and
     * LOCAL_USERS, skips both startup checks.
     */
    private boolean isSsoEnabled(LogonMode logonMode) {
        return logonMode == LogonMode.MIXED_MODE || logonMode == LogonMode.SSO_USERS;
    }

    /**
     * Builds a fresh DTO on each call with nothing cached, so the superUser lookup and the user
     * count query run every time demo logon is evaluated.
     */
    public AppConfigDto getFeaturesState() {
        AppConfigDto appConfigInfo = new AppConfigDto();
        LogonMode logonMode = irtAppConfig.getLogonMode();
        appConfigInfo.setLogonMode(logonMode);
        // The Java specification version string of the running JVM, for example 1.8 or 11.
        appConfigInfo.setJvmMajorVersion(SystemUtils.JAVA_SPECIFICATION_VERSION);
        // The login start URL is left unset when the mode has none or the property is missing.
        determineSsoLoginStartUrl(logonMode).ifPresent(appConfigInfo::setSsoLoginStartUrl);
        String demoLogonFeature = environment.getProperty("irt.demo-logon");
        // parseBoolean yields false for null, empty or anything other than a case-insensitive
        // true, so an unset property turns demo logon off.
        if (!Boolean.parseBoolean(demoLogonFeature)) {
            log.trace("irt.demo-logon feature is off");
            appConfigInfo.setDemoLogonEnabled(false);
        } else {
            log.info("irt.demo-logon feature is enabled in;  evaluating conditions for returning auto-provisioned user");
            // conditions, under which user can auto-login: 1) demo logon config is on 2) logon mode is pure LOCAL_USERS 3) superUser with default password exists 4) it's the only user
            if (LogonMode.LOCAL_USERS == logonMode) {
                // Set true provisionally; populateDefaultUserDetailsProps may turn it off again
                // after inspecting superUser.
                appConfigInfo.setDemoLogonEnabled(true);
                populateDefaultUserDetailsProps(appConfigInfo);
            } else {
                log.warn("demo-logon feature can't be enabled with logon-mode SSO_USERS or MIXED_MODE");
                appConfigInfo.setDemoLogonEnabled(false);
            }
        }
        return appConfigInfo;
    }

    /**
     * SSO_USERS and MIXED_MODE use the SSO login page URL, BTP_MODE uses the app router URL, and
     * any other mode yields empty; a missing property also yields empty through ofNullable.
     */
    private Optional<String> determineSsoLoginStartUrl(LogonMode logonMode) {
        if (LogonMode.SSO_USERS == logonMode || LogonMode.MIXED_MODE == logonMode) {
            return Optional.ofNullable(environment.getProperty("irt.sso.sso-login-page-url"));
        } else if (LogonMode.BTP_MODE == logonMode) {
            return Optional.ofNullable(environment.getProperty("irt.btp.app-router-url"));
        }
        return Optional.empty();
    }

    private void populateDefaultUserDetailsProps(AppConfigDto deploymentConfig) {
        User superUser = userMapper.getByEmail("superUser");
        if (superUser == null) {
            log.debug("# user with username: 'superUser' not found, disabling demo logon feature");
            makeDemoLogonDisabled(deploymentConfig);
        } else {
            // Counts users only in superUser's own organization, so superUser must be alone there;
            // a count of 2, for example, disables demo logon even with the default password.
            int countOfUsers = userMapper.getCountOfUsersByOrganizationId(superUser.getOrganizationId());
            // The count is tested first, so with more than one user the password encoder is not
            // called; otherwise the raw string default is matched against the stored password
            // value.
            if (countOfUsers == 1 && passwordEncoder.matches("default", superUser.getPassword())) {
                log.debug("# demo logon feature is enabled");
                deploymentConfig.setDemoLogonEnabled(true);
                // The change-password dialog follows the account's own flag, so it can be shown
                // while demo credentials are returned.
                deploymentConfig.setShowChangePasswordDialog(superUser.isPasswordChangeRequired());
                deploymentConfig.setDemoUsername("superUser");
                deploymentConfig.setDemoPassword("default");
            } else {
                log.debug("# conditions were not met(either more than 1 user, either non-default password for " +
                    "superUser,  disabling demo logon feature");
                makeDemoLogonDisabled(deploymentConfig);
            }
        }
    }

    /**
     * Resets every demo field, so the DTO carries no username or password when the conditions
     * fail.
     */
    private void makeDemoLogonDisabled(AppConfigDto deploymentConfig) {
        deploymentConfig.setDemoLogonEnabled(false);
        deploymentConfig.setShowChangePasswordDialog(false);
        deploymentConfig.setDemoUsername(null);
        deploymentConfig.setDemoPassword(null);
    }
}
