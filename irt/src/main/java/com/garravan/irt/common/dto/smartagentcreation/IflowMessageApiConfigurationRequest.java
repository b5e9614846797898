/*
 * Carries an agent id with API URL, client id and secret, token URL and user credentials; it
 * declares getters only.
 */
package com.garravan.irt.common.dto.smartagentcreation;

import lombok.Getter;
import lombok.ToString;

@ToString
@Getter
public class IflowMessageApiConfigurationRequest {

    private String agentId;

    private String apiUrl;
    private String apiClientId;
    private String apiClientSecret;
    private String apiTokenUrl;

    private String username;
    private String password;

}
