/*
 * Maps a user authenticated by an external identity provider, arriving as an OIDC user or a JWT
 * token, onto a local User account. Both public createOrUpdate entry points convert their input
 * into a username/password token and share one private path: look the user up by principal name,
 * then either insert a new account with roles and publish an AccountCreatedEvent, or resynchronize
 * roles and publish a RolesUpdatedEvent. The logon mode from AppConfigService decides whether
 * roles follow the token's authorities (SSO_USERS, BTP_MODE) or a fixed IRT_USER role is granted
 * at creation and later left alone.
 */
package com.garravan.irt.service;

import com.garravan.irt.audit.events.AccountCreatedEvent;
import com.garravan.irt.audit.events.RolesUpdatedEvent;
import com.garravan.irt.common.model.User;
import com.garravan.irt.common.model.UserRole;
import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.config.LogonMode;
import com.garravan.irt.dao.UserMapper;
import com.garravan.irt.dao.UserRoleMapper;
import com.garravan.irt.framework.util.AuthorizationUtils;
import com.garravan.irt.rest.dto.AppConfigDto;
import com.garravan.irt.service.configuration.AppConfigService;
import com.garravan.irt.shared.auth.sso.AuthenticationTokenExtractor;
import com.garravan.irt.shared.auth.sso.ExternalUserInfoProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;

public class SsoUserService implements ExternalUserInfoProcessor {

    private static final Logger log = LoggerFactory.getLogger(SsoUserService.class);

    /**
     * Recorded as the acting user in both kinds of audit event this class publishes.
     */
    public static final String SSO_SYSTEM_USER_IN_AUDIT_LOGS = "system user";

    private final UserMapper userMapper;
    private final UserRoleMapper userRoleMapper;
    private final PasswordEncoder passwordEncoder;
    /**
     * Stamped on each newly created user; the lookup of existing users is by email only.
     */
    private final String organizationId;
    private final AuthenticationTokenExtractor authenticationTokenExtractor;
    private final AppConfigService appConfigService;
    private final ApplicationEventPublisher eventPublisher;

    public SsoUserService(
        UserMapper userMapper,
        UserRoleMapper userRoleMapper,
        PasswordEncoder passwordEncoder,
        String organizationId,
        AuthenticationTokenExtractor authenticationTokenExtractor,
        AppConfigService appConfigService,
        ApplicationEventPublisher eventPublisher
    ) {
        this.userMapper = userMapper;
        this.userRoleMapper = userRoleMapper;
        this.passwordEncoder = passwordEncoder;
        this.organizationId = organizationId;
        this.authenticationTokenExtractor = authenticationTokenExtractor;
        this.appConfigService = appConfigService;
        this.eventPublisher = eventPublisher;
    }

    @Override
    public User createOrUpdate(OidcUser receivedUserInfo) {
        UsernamePasswordAuthenticationToken irtRegularAuthToken = this.authenticationTokenExtractor.extract(receivedUserInfo);
        return createOrUpdate(irtRegularAuthToken);
    }

    @Override
    public User createOrUpdate(JwtAuthenticationToken jwtAuthenticationToken) {
        UsernamePasswordAuthenticationToken irtRegularAuthToken = this.authenticationTokenExtractor.extract(jwtAuthenticationToken);
        return createOrUpdate(irtRegularAuthToken);
    }

    private User createOrUpdate(UsernamePasswordAuthenticationToken irtRegularAuthToken) {
        // The feature state is read once, before taking the lock, and the same snapshot drives
        // both the registration and the role-update branch.
        AppConfigDto appConfig = appConfigService.getFeaturesState();
        String principalName = AuthorizationUtils.getPrincipalName(irtRegularAuthToken);
        // Locking on the interned principal name serializes concurrent logins of the same name
        // within this JVM, so two first logins cannot both miss the lookup and insert two
        // accounts; different names do not block each other.
        synchronized (principalName.intern()) {
            // createExternalUser stores the principal name as the email, which is how later logins
            // of the same principal find this account.
            User user = retrieveUserByEmail(principalName);
            if (null == user) {
                user = registerExternalUsers(irtRegularAuthToken, appConfig);
                // Published only for new accounts; it carries the role names set on the user just
                // before.
                publishAccountCreatedEvent(user);
            } else {
                processUserRolesUpdates(user, irtRegularAuthToken, appConfig);
            }
            return user;
        }
    }

    private void publishAccountCreatedEvent(User user) {
        AccountCreatedEvent accountCreatedEvent = new AccountCreatedEvent(this, SSO_SYSTEM_USER_IN_AUDIT_LOGS, user.getOrganizationId())
            .withAccountType(AccountType.SSO_USER)
            .withTargetUserAccount(user.getEmail())
            .withRolesGranted(user.getUserRoles());
        eventPublisher.publishEvent(accountCreatedEvent);
    }

    private User registerExternalUsers(UsernamePasswordAuthenticationToken irtRegularAuthToken, AppConfigDto appConfig) {
        final User user = createExternalUser(irtRegularAuthToken);
        List<String> addedRoles;
        // In SSO_USERS and BTP_MODE the token's authorities become the roles; in any other mode
        // the user gets only the default IRT_USER role.
        if (appConfig.getLogonMode().equals(LogonMode.SSO_USERS) ||
            appConfig.getLogonMode().equals(LogonMode.BTP_MODE)) {
            addedRoles = processUserRoles(irtRegularAuthToken, user.getId());
        } else {
            addedRoles = assignDefaultRoleToSsoUser(user);
        }
        user.setUserRoles(addedRoles);
        log.info("New user was created: {}", user);
        return user;
    }

    /**
     * Finds IRT_USER by name among all stored roles and links it; if no such role exists the login
     * fails with a RuntimeException.
     */
    private List<String> assignDefaultRoleToSsoUser(User user) {
        UserRole defaultSsoRole = userRoleMapper.getAll()
            .stream()
            .filter(userRole -> userRole.getName().equals(com.garravan.irt.common.model.enumeration.UserRole.IRT_USER.getName()))
            .findFirst()
            .orElseThrow(() -> new RuntimeException("Invalid configuration: Missing default role in the db"));
        userMapper.addLinkToUserRole(user.getId(), defaultSsoRole.getId());
        return Collections.singletonList(defaultSsoRole.getName());
    }

    private User retrieveUserByEmail(String email) {
        return userMapper.getWithRolesByEmail(email);
    }

    private List<String> processUserRoles(UsernamePasswordAuthenticationToken irtRegularAuthToken, String externalUserId) {
        Map<String, String> rolesNamesToRoleId = buildRolesToRoleIdMap();
        List<String> addedRoleNames = new ArrayList<>();
        // Only authorities with the ROLE_ prefix count: "ROLE_ADMIN" becomes "ADMIN" and is linked
        // only if a local role of that name exists, while an authority such as "SCOPE_read" is
        // skipped.
        irtRegularAuthToken.getAuthorities().forEach(grantedAuthority -> {
            if (grantedAuthority.getAuthority().startsWith("ROLE_")) {
                String irtName = grantedAuthority.getAuthority().substring("ROLE_".length());
                String roleId = rolesNamesToRoleId.get(irtName);
                // Ignore the roles which were provided by the identity provider, but they don't exist locally
                if (null != roleId) {
                    userMapper.addLinkToUserRole(externalUserId, roleId);
                    addedRoleNames.add(irtName);
                }
            }
        });
        return addedRoleNames;
    }

    private Map<String, String> buildRolesToRoleIdMap() {
        Map<String, String> rolesNamesToRoleId = new HashMap<>();
        userRoleMapper.getAll().forEach(role -> rolesNamesToRoleId.put(role.getName(), role.getId()));
        return rolesNamesToRoleId;
    }

    private User createExternalUser(UsernamePasswordAuthenticationToken irtRegularAuthToken) {
        User user = new User();
        // The id is a fresh random UUID, and the password is another random UUID whose plain value
        // is discarded after encoding, so the account gets a stored hash whose plain value the
        // code never keeps.
        user.setId(UUID.randomUUID().toString());
        user.setEmail(AuthorizationUtils.getPrincipalName(irtRegularAuthToken));
        user.setOrganizationId(organizationId);
        String randomPassword = UUID.randomUUID().toString();
        user.setPassword(passwordEncoder.encode(randomPassword));
        user.setPasswordChangeRequired(false);
        // Unchecked cast of the token details; when details exist but lack a "name" key the name
        // is null, and only absent details give an empty string.
        Map<String, String> details = (Map<String, String>) irtRegularAuthToken.getDetails();
        if (null != details) {
            user.setName(details.get("name"));
        } else {
            user.setName("");
        }
        user.setActive(true);
        // The user row is inserted before any role links are added, because the links reference
        // this user's id.
        userMapper.insert(user);
        return user;
    }

    private void processUserRolesUpdates(User existingUser, UsernamePasswordAuthenticationToken irtRegularAuthToken, AppConfigDto appConfig) {
        if (appConfig.getLogonMode().equals(LogonMode.SSO_USERS) ||
            appConfig.getLogonMode().equals(LogonMode.BTP_MODE)) {

            // Unlike processUserRoles, authority names without the ROLE_ prefix are kept unchanged
            // here, so they also take part in the diff below.
            List<String> receivedRoleNames = getGrantedRolesAsString(irtRegularAuthToken);
            if (appConfig.getLogonMode().equals(LogonMode.SSO_USERS)) {
                // Same message at debug level in SSO_USERS and at trace level in BTP_MODE.
                log.debug("receivedRoleNames = {}", receivedRoleNames);
            } else {
                log.trace("receivedRoleNames = {}", receivedRoleNames);
            }
            Map<String, String> rolesNamesToRoleIdMap = buildRolesToRoleIdMap();

            // Example: existing roles [A, B] and received [B, C] give revoked [A] here and granted
            // [C] in the next step.
            List<String> revokedRoleNames = revokeUserRoles(existingUser, receivedRoleNames, rolesNamesToRoleIdMap);

            List<String> grantedRoleNames = grantNewRolesToUser(existingUser, receivedRoleNames, rolesNamesToRoleIdMap);

            publishRolesUpdatedEvent(existingUser, revokedRoleNames, grantedRoleNames);
        } else {
            // In other logon modes user roles are managed locally, so received roles are not synchronized
            log.debug("skipping processing received roles information since logon mode is: {}", appConfig.getLogonMode());
        }

    }

    private void publishRolesUpdatedEvent(User existingUser, List<String> revokedRoleNames, List<String> grantedRoleNames) {
        // No audit event is published when the received roles match the stored ones.
        if (!revokedRoleNames.isEmpty() || !grantedRoleNames.isEmpty()) {
            RolesUpdatedEvent rolesUpdatedEvent = new RolesUpdatedEvent(this, SSO_SYSTEM_USER_IN_AUDIT_LOGS, existingUser.getOrganizationId())
                .withTargetUserAccount(existingUser.getEmail())
                .withRolesRevoked(revokedRoleNames)
                .withRolesGranted(grantedRoleNames);
            this.eventPublisher.publishEvent(rolesUpdatedEvent);
        }
    }

    private List<String> revokeUserRoles(User existingUser, List<String> receivedRoleNames, Map<String, String> rolesNamesToRoleIdMap) {
        // Works on a copy, so existingUser's list can be edited while iterating; the returned list
        // still includes names with no local role id even though no link was deleted for them.
        List<String> rolesThatWereRevoked = new ArrayList<>(existingUser.getUserRoles());
        rolesThatWereRevoked.removeAll(receivedRoleNames);
        rolesThatWereRevoked.forEach(revokedRole -> {
            String roleUUID = rolesNamesToRoleIdMap.get(revokedRole);
            if (roleUUID == null) {
                log.warn("Unexpected role: {}", revokedRole);

            } else {
                userMapper.deleteLinkToUserRole(existingUser.getId(), roleUUID);
                // Keeping the in-memory role list in step with the database makes the grant step
                // diff against the roles that remain.
                existingUser.getUserRoles().remove(revokedRole);
            }
        });
        return rolesThatWereRevoked;
    }

    private List<String> grantNewRolesToUser(User existingUser, List<String> receivedRoleNames, Map<String, String> rolesNamesToRoleId) {
        List<String> rolesThatWereAdded = new ArrayList<>(receivedRoleNames);
        // removeAll drops every occurrence, so a role the user already has is never linked twice
        // by this step.
        rolesThatWereAdded.removeAll(existingUser.getUserRoles());
        rolesThatWereAdded.forEach(addedRole -> {
            String roleUUID = rolesNamesToRoleId.get(addedRole);
            if (roleUUID == null) {
                log.warn("Unexpected role: {}", addedRole);
            } else {
                userMapper.addLinkToUserRole(existingUser.getId(), roleUUID);
                // The added name updates the returned User, so callers see the roles as
                // synchronized.
                existingUser.getUserRoles().add(addedRole);
            }
        });
        return rolesThatWereAdded;
    }

    private List<String> getGrantedRolesAsString(UsernamePasswordAuthenticationToken irtRegularAuthToken) {
        return irtRegularAuthToken
            .getAuthorities()
            .stream()
            .map(GrantedAuthority::getAuthority)
            .map(authorityName -> {
                // Strips the ROLE_ prefix so the names compare directly with local role names,
                // e.g. "ROLE_ADMIN" matches a stored "ADMIN".
                if (authorityName.startsWith("ROLE_")) {
                    return authorityName.substring("ROLE_".length());
                } else {
                    return authorityName;
                }
            })
            .collect(Collectors.toList());
    }
}
