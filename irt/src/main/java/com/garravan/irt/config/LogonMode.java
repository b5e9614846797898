/*
 * Lists the logon modes: MIXED_MODE enables both SSO and form logon, and BTP_MODE enables neither.
 */
package com.garravan.irt.config;

public enum LogonMode {

    LOCAL_USERS,
    SSO_USERS,
    MIXED_MODE,
    BTP_MODE;

    public boolean isSsoLogonEnabled() {
        return equals(SSO_USERS) || equals(MIXED_MODE);
    }

    public boolean isFormLogonEnabled() {
        return equals(LOCAL_USERS) || equals(MIXED_MODE);
    }
}
