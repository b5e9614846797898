/*
 * Adapts the application's user records to Spring Security by looking up the username as an email
 * through UserServiceFacade. The record's email, password, organization, active flag and
 * password-change flag are copied into the auth-model User, and its roles become authorities. An
 * unknown email is logged and ends in UsernameNotFoundException.
 */
package com.garravan.irt.shared.auth;

import com.garravan.irt.common.facade.UserServiceFacade;
import com.garravan.irt.common.model.auth.User;
import com.garravan.irt.common.model.auth.UserAuthority;
import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class GarravanUserDetailsService implements UserDetailsService {

    private static final Logger log = LoggerFactory.getLogger(GarravanUserDetailsService.class);

    private final UserServiceFacade userServiceFacade;

    public GarravanUserDetailsService(UserServiceFacade userServiceFacade) {
        this.userServiceFacade = userServiceFacade;
    }

    @Override
    public User loadUserByUsername(String username) throws UsernameNotFoundException {
        // Fully qualified because the imported User is the auth model; this is the domain record
        // that carries role names.
        com.garravan.irt.common.model.User user = userServiceFacade.getUserWithRolesByEmail(username);

        if (user == null) {
            log.error("User with name {} wasn't found", username);
            throw new UsernameNotFoundException(String.format("User with name %s wasn't found", username));
        }

        User userDetails = new User();
        userDetails.setUsername(user.getEmail());
        userDetails.setPassword(user.getPassword());
        userDetails.setOrganizationId(user.getOrganizationId());
        userDetails.setActive(user.isActive());
        userDetails.setCredentialsChangeRequired(user.isPasswordChangeRequired());
        Set<UserAuthority> roles = new HashSet<>();
        // Each role name is resolved through UserRole.valueOfName and wrapped as an authority;
        // collecting into a HashSet drops entries that compare equal.
        user.getUserRoles()
        .forEach(userRole -> roles.add(UserAuthority.userRoleAsAuthority(UserRole.valueOfName(userRole))));
        userDetails.setAuthorities(roles);
        return userDetails;
    }
}
