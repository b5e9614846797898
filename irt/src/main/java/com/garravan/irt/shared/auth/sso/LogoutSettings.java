/*
 * Holds the SSO logout and token revocation URLs, bound under irt.sso.logout.
 */
package com.garravan.irt.shared.auth.sso;

import lombok.Data;

@Data
public class LogoutSettings {

    private String url;

    private String callbackUrlParamName;

    private String callbackUrl;

    private String revokeTokenUrl;

}
