/*
 * Builds the logout response for SSO users and, when a logout URL is configured, sets it on the
 * response. If both a callback parameter name and a callback URL are non-empty, the callback is
 * added to the logout URL as a query parameter; otherwise the bare logout URL is used.
 */
package com.garravan.irt.shared.auth.sso;

import com.garravan.irt.common.model.enumeration.AccountType;
import com.garravan.irt.shared.auth.LogoutResponseDto;

import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponentsBuilder;

public class SloLogoutHandler {

    public LogoutResponseDto prepareLogoutResponse(LogoutSettings logoutSettings) {
        String logoutUrl = logoutSettings.getUrl();
        LogoutResponseDto response = new LogoutResponseDto(AccountType.SSO_USER.name());
        // With no logout URL the response carries only the account type.
        if (null != logoutUrl) {
            String callbackUrlParamName = logoutSettings.getCallbackUrlParamName();
            String callbackUrl = logoutSettings.getCallbackUrl();
            // Both values must be non-empty; if either is missing, the bare logout URL is used.
            if (!StringUtils.isEmpty(callbackUrlParamName) && !StringUtils.isEmpty(callbackUrl)) {
                String fullLogoutUrl = UriComponentsBuilder
                        .fromUriString(logoutUrl)
                        .queryParam(callbackUrlParamName, callbackUrl)
                        .toUriString();
                response.setLogoutUrl(fullLogoutUrl);
            } else {
                response.setLogoutUrl(logoutUrl);
            }
        }
        return response;
    }
}
