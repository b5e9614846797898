/*
 * Records the deletion of an account as an audit event, with the target account and account type
 * set through chainable with* methods after construction. The header and body share one display
 * label chosen from the account type, and both are built by filling format templates.
 */
package com.garravan.irt.audit.events;

import com.garravan.irt.common.model.enumeration.AccountType;
import lombok.EqualsAndHashCode;
import lombok.Getter;

import static java.lang.String.format;

@EqualsAndHashCode(callSuper = true)
public class AccountDeletionEvent extends AuditEvent {

    /**
     * The first placeholder takes the type label and the second the target account; the body adds
     * the acting username as a third.
     */
    private static final String ACCOUNT_DELETION_HEADER = "%s %s has been deleted";
    private static final String ACCOUNT_DELETION_BODY = "%s %s has been deleted by user: '%s'.";

    @Getter
    private String targetUserAccount;
    @Getter
    private AccountType accountType;

    public AccountDeletionEvent(Object object, String username, String organizationId) {
        super(object, username, organizationId);
    }

    public AccountDeletionEvent withTargetUserAccount(String username) {
        this.targetUserAccount = username;
        return this;
    }

    public AccountDeletionEvent withAccountType(AccountType accountType) {
        this.accountType = accountType;
        return this;
    }

    @Override
    public String createMessageBody() {
        return format(ACCOUNT_DELETION_BODY, determineDisplayMessageForAccountType(), targetUserAccount, getUsername());
    }

    @Override
    public String createMessageHeader() {
        return format(ACCOUNT_DELETION_HEADER, determineDisplayMessageForAccountType(), targetUserAccount);
    }

    /**
     * IRT_USER and SSO_USER share one label. A null type, as when withAccountType was never
     * called, or any other type falls through to the unknown-type text.
     */
    private String determineDisplayMessageForAccountType() {
        if (accountType == AccountType.API_KEY) {
            return "Api key account";
        }
        if (accountType == AccountType.IRT_USER || accountType == AccountType.SSO_USER) {
            return "User account";
        }
        return "Account with unknown type";
    }

}
