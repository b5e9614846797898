package com.garravan.irt.audit.events;

/**
 * Why a logon failed, with the text shown in the audit entry.
 */
public enum LogonFailReason {

    ACCOUNT_LOCKED("account is locked"),
    BAD_CREDENTIALS("bad credentials"),
    USER_NOT_FOUND("user not found"),
    LICENSE_EXPIRATION("license has expired"),
    OTHER("other");

    private final String displayMessage;

    LogonFailReason(String displayMessage) {
        this.displayMessage = displayMessage;
    }

    public String getDisplayMessage() {
        return displayMessage;
    }
}
