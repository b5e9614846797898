/*
 * Holds one account's Spring Security view (name, password, organization, active flag,
 * authorities) and adds a role API over it: grantRole, revokeRole, hasRole and setRoles turn
 * UserRole values into UserAuthority entries, and getRoles maps them back. The authorities set is
 * shared by all of these and is created on first grant. For JSON, the password is written in but
 * never out, and roles stand in for authorities.
 */
package com.garravan.irt.common.model.auth;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.garravan.irt.common.model.enumeration.UserRole;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * Lombok generates the plain accessors; the explicit ones below take precedence.
 */
@Getter
@Setter
public class User implements UserDetails, UserFromOrganization {

    /**
     * User name
     */
    private String username;

    /**
     * User password
     */
    private String password;

    /**
     * Organization id
     */
    @JsonIgnore
    private String organizationId;

    /**
     * User status is a additional property
     */
    @JsonIgnore
    private boolean active;

    /**
     * User credentials change required
     */
    @JsonIgnore
    private boolean credentialsChangeRequired;

    /**
     * User authorities
     */
    @JsonIgnore
    private Set<UserAuthority> authorities;

    /**
     * Not ignored, so it is read and written as JSON through the Lombok accessors.
     */
    private long expires;


    /**
     * Hidden from JSON output, while the setter below still accepts it on input.
     */
    @JsonIgnore
    public String getPassword() {
        return password;
    }

    @JsonProperty
    public void setPassword(String password) {
        this.password = password;
    }

    @JsonIgnore
    public boolean isAccountNonExpired() {
        return true;
    }

    /**
     * Both this and isEnabled return the same active flag.
     */
    @JsonIgnore
    @Deprecated
    public boolean isAccountNonLocked() {
        return active;
    }

    @JsonIgnore
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @JsonIgnore
    public boolean isEnabled() {
        return active;
    }


    /**
     * Returns an empty set when no authority was ever granted; an authority outside asUserRole's
     * list throws IllegalArgumentException.
     */
    @JsonProperty
    public Set<UserRole> getRoles() {
        Set<UserRole> roles = EnumSet.noneOf(UserRole.class);

        if (authorities != null) {
            for (UserAuthority authority : authorities) {
                roles.add(authority.asUserRole());
            }
        }

        return roles;
    }

    @JsonProperty
    public void setRoles(Set<UserRole> roles) {
        // Adds to the current roles without clearing them first; a null set throws
        // NullPointerException.
        for (UserRole role : roles) {
            grantRole(role);
        }
    }

    public void grantRole(UserRole role) {
        if (this.authorities == null) {
            this.authorities = new HashSet<UserAuthority>();
        }

        // Duplicates collapse because UserAuthority equality and hash depend only on the authority
        // string.
        this.authorities.add(UserAuthority.userRoleAsAuthority(role));
    }

    public void revokeRole(UserRole role) {
        if (this.authorities != null) {
            this.authorities.remove(UserAuthority.userRoleAsAuthority(role));
        }
    }

    public boolean hasRole(UserRole role) {
        return authorities != null && authorities.contains(UserAuthority.userRoleAsAuthority(role));
    }

}
