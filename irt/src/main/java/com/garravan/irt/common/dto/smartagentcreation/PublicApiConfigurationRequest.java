/*
 * Configures public API access for an agent with client credentials, token URL and user
 * credentials; the access mode is API_KEY or S_USER.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class PublicApiConfigurationRequest {

    public enum PublicApiAccessMode {
        API_KEY,
        S_USER
    }

    private String agentId;
    private String apiUrl;
    private String apiClientId;
    private String apiClientSecret;
    private String apiTokenUrl;
    private String username;
    private String password;
    private PublicApiAccessMode apiAccessMode;

}
