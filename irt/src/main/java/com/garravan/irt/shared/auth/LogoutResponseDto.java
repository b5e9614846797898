/*
 * Carries a logout reply: the account type fixed at construction and a logout URL that stays null
 * until setLogoutUrl is called.
 */
package com.garravan.irt.shared.auth;

public class LogoutResponseDto {

    private final String accountType;

    private String logoutUrl;

    public LogoutResponseDto(String accountType) {
        this.accountType = accountType;
    }

    public void setLogoutUrl(String logoutUrl) {
        this.logoutUrl = logoutUrl;
    }

    public String getAccountType() {
        return accountType;
    }

    public String getLogoutUrl() {
        return logoutUrl;
    }
}
