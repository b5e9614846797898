/*
 * Configures web access for an agent through an SSO URL and user credentials; the access mode is
 * CUSTOM_IDP or S_USER.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class WebApiConfigurationRequest {

    public enum WebAppAccessMode {
        CUSTOM_IDP,
        S_USER
    }

    private String agentId;
    private String ssoUrl;
    private String username;
    private String password;
    private WebAppAccessMode apiAccessMode;
}
