/*
 * Binds SSO settings under the irt.sso prefix: logout URLs, free-form custom properties, and a
 * claims-mapping map. Its username, display-name and roles entries tell
 * AuthenticationTokenExtractor which claims to read.
 */
package com.garravan.irt.shared.auth.sso;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "irt.sso")
public class CustomOAuthParameters {

    public static final String USERNAME_KEY = "username";
    public static final String DISPLAY_NAME_KEY = "display-name";
    public static final String ROLES_KEY = "roles";

    private LogoutSettings logout;

    private Map<String, String> customProperties = new HashMap<>();

    private Map<String, String> claimsMapping = new HashMap<>();

    /**
     * A single custom property is enough to make this true; an empty map returns false.
     */
    public boolean isCustomDeploymentFlowEnabled() {
        return !customProperties.isEmpty();
    }

    public String getUsernameClaimsMapping() {
        // Returns null when the entry is absent, which AuthenticationTokenExtractor treats as
        // unset.
        return claimsMapping.get(USERNAME_KEY);
    }
    
    public String getDisplayNameClaimMapping() {
        return claimsMapping.get(DISPLAY_NAME_KEY);
    }
    
    public String getRolesMapping() {
        return claimsMapping.get(ROLES_KEY);
    }
}
