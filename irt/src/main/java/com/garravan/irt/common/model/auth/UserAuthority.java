/*
 * Wraps one role string as a Spring Security authority and converts between it and UserRole.
 * userRoleAsAuthority prefixes a role name with "ROLE_", and asUserRole maps sixteen fixed strings
 * back to UserRole constants. Equality and hashing use only the authority string, which lets sets
 * in User find and remove entries by role.
 */
package com.garravan.irt.common.model.auth;

import com.garravan.irt.common.model.enumeration.UserRole;

import lombok.Data;
import org.springframework.security.core.GrantedAuthority;

/**
 * Lombok leaves out the equals, hashCode and toString it would generate, because they are written
 * below.
 */
@Data
public class UserAuthority implements GrantedAuthority {

    private String authority;

    /**
     * For a role whose name is "X", this yields "ROLE_X".
     */
    public static UserAuthority userRoleAsAuthority(UserRole userRole) {
        UserAuthority authority = new UserAuthority();
        authority.setAuthority("ROLE_" + userRole.getName());

        return authority;
    }

    public UserRole asUserRole() {
        // A null authority makes the string switch throw NullPointerException.
        switch (this.authority) {
            case "ROLE_IRTUser":
                return UserRole.IRT_USER;
            case "ROLE_IRTAdmin":
                return UserRole.IRT_ADMIN;
            case "ROLE_IRTConfigurator":
                return UserRole.IRT_CONFIGURATOR;
            case "ROLE_IRTOperator":
                return UserRole.IRT_OPERATOR;
            case "ROLE_IRTManager":
                return UserRole.IRT_MANAGER;
            case "ROLE_IRTSuperUser":
                return UserRole.IRT_SUPER_USER;
            case "ROLE_IRTSensitivePayloadViewer":
                return UserRole.IRT_SENSITIVE_PAYLOAD_VIEWER;
            case "ROLE_IRTDevOpsOperator":
                return UserRole.IRT_DEV_OPS_OPERATOR;
            case "ROLE_IRTDevOpsConfigurator":
                return UserRole.IRT_DEV_OPS_CONFIGURATOR;
            case "ROLE_IRTDevOpsManager":
                return UserRole.IRT_DEV_OPS_MANAGER;
            case "ROLE_IRTLandscapeManager":
                return UserRole.IRT_LANDSCAPE_MANAGER;
            case "ROLE_IRTLicenseRequester":
                return UserRole.IRT_LICENSE_REQUESTER;
            case "ROLE_IRTApplicationManager":
                return UserRole.IRT_APPLICATION_MANAGER;
            case "ROLE_IRTAgentManager":
                return UserRole.IRT_AGENT_MANAGER;
            case "ROLE_IRTUserManager":
                return UserRole.IRT_USER_MANAGER;
            case "ROLE_IRTOAuthClientsManager":
                return UserRole.IRT_OAUTH_CLIENTS_MANAGER;
            // Any string not listed, including differently cased ones, is rejected instead of
            // being mapped to a default role.
            default:
                throw new IllegalArgumentException("No role defined for authority: " + this.authority);
        }
    }

    public boolean equals(Object obj) {
        if (!(obj instanceof UserAuthority)) {
            return false;
        } else {
            UserAuthority ua = (UserAuthority) obj;
            // The identity check makes two null authorities equal; otherwise String.equals is
            // called on the other object's value.
            return ua.getAuthority() == this.getAuthority() || ua.getAuthority().equals(this.getAuthority());
        }
    }

    public int hashCode() {
        // A null authority hashes to 0, which keeps two null-authority objects consistent with
        // equals.
        return this.getAuthority() == null ? 0 : this.getAuthority().hashCode();
    }

    public String toString() {
        // For example, "UserAuthority: ROLE_IRTAdmin".
        return this.getClass().getSimpleName() + ": " + this.getAuthority();
    }

}
