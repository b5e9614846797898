/*
 * Extends Spring's DAO authentication so that failed logons are reported as a LogonFailedEvent.
 * authenticate delegates to the parent. On an authentication or license-expired exception, the
 * audit path looks the user up again and classifies the reason. It then resolves an organization
 * id and the client address and publishes the event through the injected publisher. The same
 * exception is then rethrown, so callers see the failure unchanged.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.audit.events.LogonFailReason;
import com.garravan.irt.audit.events.LogonFailedEvent;
import com.garravan.irt.common.exception.LicenseExpiredException;
import com.garravan.irt.common.model.auth.UserFromOrganization;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.common.model.enumeration.DeploymentType;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.InternalAuthenticationServiceException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * Uses login method aware publisher to an application event to log audit information.
 */
public class ContextAwareDaoAuthenticationProvider extends DaoAuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(ContextAwareDaoAuthenticationProvider.class);

    /**
     * Target for the LogonFailedEvent built on each audited failure.
     */
    private final ApplicationEventPublisher eventPublisher;
    /**
     * Supplies the deployment type and default organization id used when the failing user can't be
     * resolved.
     */
    private final Environment env;
    /**
     * Fixed per instance and stamped on every failure event as its logon type.
     */
    private final AccountType logonMethod;

    public ContextAwareDaoAuthenticationProvider(ApplicationEventPublisher eventPublisher,
                                                 Environment env,
                                                 AccountType logonMethod) {
        this.eventPublisher = eventPublisher;
        this.env = env;
        this.logonMethod = logonMethod;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        try {
            return super.authenticate(authentication);
        } catch (AuthenticationException | LicenseExpiredException e) {
            publishLogonFailedAuditEvent(authentication, e);
            throw e;
        }
    }

    private void publishLogonFailedAuditEvent(Authentication authentication, Exception e) {
        // The principal is cast to String, so this path expects it to be the submitted username.
        String username = (String) authentication.getPrincipal();
        Optional<UserFromOrganization> user = checkWhetherUserExisted(username);
        LogonFailReason logonFailReason = determineReason(e, user.isPresent());
        // A found user supplies the organization. Otherwise, when irt.deployment-type matches the
        // ON_PREMISE title ignoring case, organization.default.id is used; any other or missing
        // deployment type yields null.
        String organizationId = user
            .map(UserFromOrganization::getOrganizationId)
            .orElseGet(() -> {
                String runningEnvironment = env.getProperty("irt.deployment-type");
                if (DeploymentType.ON_PREMISE.getTitle().equalsIgnoreCase(runningEnvironment)) {
                    return env.getProperty("organization.default.id");
                } else {
                    return null;
                }
            });
        String remoteIpAddress = determineRemoteIpAddress(authentication);
        publishLogonFailedAuditEvent(authentication, logonFailReason, organizationId, remoteIpAddress);
    }

    /**
     * Falls back to the literal "unknown" when the details aren't web request details.
     */
    private String determineRemoteIpAddress(Authentication authentication) {
        Object details = authentication.getDetails();
        if (details instanceof WebAuthenticationDetails) {
            WebAuthenticationDetails webDetails = (WebAuthenticationDetails) details;
            return webDetails.getRemoteAddress();
        }
        return "unknown";
    }

    /**
     * Repeats the lookup only to tell an unknown user from a wrong password. Any failure counts as
     * absent, including UsernameNotFoundException or a result that isn't a UserFromOrganization.
     */
    private Optional<UserFromOrganization> checkWhetherUserExisted(String username) {
        try {
            UserDetailsService userDetailsService = super.getUserDetailsService();
            UserFromOrganization userDetails = (UserFromOrganization) userDetailsService.loadUserByUsername(username);
            return Optional.of(userDetails);
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    /**
     * The order matters: a LockedException is matched first. A BadCredentialsException gives
     * BAD_CREDENTIALS when the lookup found the user and USER_NOT_FOUND when it didn't; anything
     * unmatched is OTHER.
     */
    private LogonFailReason determineReason(Exception e, boolean isUserPresent) {
        if (e instanceof LockedException) {
            return LogonFailReason.ACCOUNT_LOCKED;
        }
        if (e instanceof BadCredentialsException) {
            if (isUserPresent) {
                return LogonFailReason.BAD_CREDENTIALS;
            } else {
                return LogonFailReason.USER_NOT_FOUND;
            }
        }
        if (e instanceof LicenseExpiredException) {
            return LogonFailReason.LICENSE_EXPIRATION;
        }
        // The contains check is case-sensitive, so a message holding "License" but not "license"
        // ends as OTHER.
        if (e instanceof InternalAuthenticationServiceException) {
            // a wrapped failure is recognized as a license problem only by its message
            if (e.getMessage() != null && e.getMessage().contains("license")) {
                return LogonFailReason.LICENSE_EXPIRATION;
            }
        }
        return LogonFailReason.OTHER;
    }

    /**
     * Uses this provider as the event source; the username and the possibly null organization id
     * go to the constructor, the rest through the fluent with-methods.
     */
    private void publishLogonFailedAuditEvent(Authentication authentication, LogonFailReason logonFailReason, String organizationId, String remoteIpAddress) {
        String username = (String) authentication.getPrincipal();
        LogonFailedEvent logonFailedEvent =
            new LogonFailedEvent(this, username, organizationId)
                .withLogonType(logonMethod)
                .withReason(logonFailReason)
                .withRemoteIdAddress(remoteIpAddress);
        eventPublisher.publishEvent(logonFailedEvent);
    }
}
